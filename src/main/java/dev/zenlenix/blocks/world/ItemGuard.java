/*
 * Listens for vanilla mechanics that would accept an item carrying the block mark as its plain
 * base material, and cancels the event or clears the result. An item counts as marked when
 * Items.nameOf finds a name on it, and a whole inventory counts when any slot does. Furnace paths
 * still let through items that core.cooks accepts, and crafting still lets through recipes in this
 * plugin's own namespace that ask for the exact item. register must be called once, beside normal
 * listener registration, to add handlers for event classes named by string.
 */
package dev.zenlenix.blocks.world;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Furnace;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Keeps custom block items from being used as their base item in vanilla systems
 * such as smelting, brewing, crafting, feeding and dispensing.
 */
final class ItemGuard implements Listener {

    /** Blocks that take or use the held item when right-clicked. */
    private static final Set<String> TAKERS = Set.of(
            "COMPOSTER", "JUKEBOX", "CAULDRON", "WATER_CAULDRON", "LAVA_CAULDRON",
            "POWDER_SNOW_CAULDRON", "LECTERN", "FLOWER_POT", "CHISELED_BOOKSHELF",
            "DECORATED_POT", "CAMPFIRE", "SOUL_CAMPFIRE", "BEEHIVE", "BEE_NEST", "RESPAWN_ANCHOR",
            "CAKE", "END_PORTAL_FRAME", "VAULT", "TRIAL_SPAWNER", "SPAWNER", "SHELF");
    /** Workstation inventories whose result slot is guarded. */
    private static final Set<String> MAKERS = Set.of(
            "STONECUTTER", "CARTOGRAPHY", "LOOM", "GRINDSTONE", "MERCHANT",
            "SMITHING", "SMITHING_NEW", "CRAFTER");

    private final Core core;

    ItemGuard(Core core) {
        this.core = core;
    }

    /** Registers guards for the optional crafter and composter events. */
    void register() {
        // Cancels a crafter craft when the crafter's container holds any marked item, unless the
        // recipe is keyed in this plugin's namespace; the block and recipe are read by method name
        // from the event.
        Compat.listen(core.plugin, this, EventPriority.HIGH, true, "org.bukkit.event.block.CrafterCraftEvent", (event, type) -> {
            Object block = Compat.call(Compat.method(type, "getBlock"), event);
            Object recipe = Compat.call(Compat.method(type, "getRecipe"), event);
            if (block instanceof Block b && b.getState() instanceof Container box && marked(box.getInventory()) && !ours(recipe))
                ((Cancellable) event).setCancelled(true);
        });
        // The composted stack is likewise read by method name; a marked stack is never composted.
        Compat.listen(core.plugin, this, EventPriority.HIGH, true, "io.papermc.paper.event.entity.EntityCompostItemEvent", (event, type) -> {
            if (marked((ItemStack) Compat.call(Compat.method(type, "getItem"), event)))
                ((Cancellable) event).setCancelled(true);
        });
    }

    /**
     * nameOf already yields null for null, air and meta-less stacks, so empty slots count as
     * unmarked.
     */
    private static boolean marked(ItemStack s) {
        return Items.nameOf(s) != null;
    }

    /**
     * True as soon as any slot, in any position, holds a marked item.
     */
    private static boolean marked(Inventory inv) {
        for (ItemStack s : inv.getContents()) if (marked(s)) return true;
        return false;
    }

    private boolean ours(Object recipe) {
        // The "x" key only serves to learn the plugin's namespace; a recipe that is not Keyed,
        // null included, is never counted as ours.
        return recipe instanceof Keyed k && k.getKey().getNamespace().equals(new org.bukkit.NamespacedKey(core.plugin, "x").getNamespace());
    }

    /**
     * The smelted source passes only when core.cooks accepts it.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSmelt(FurnaceSmeltEvent e) { if (marked(e.getSource()) && !core.cooks(e.getSource())) e.setCancelled(true); }

    /**
     * Same rule as onSmelt, for the cook event.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCook(BlockCookEvent e) { if (marked(e.getSource()) && !core.cooks(e.getSource())) e.setCancelled(true); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(FurnaceBurnEvent e) {
        // Marked fuel is always refused, whatever core.cooks would say.
        if (marked(e.getFuel())) { e.setCancelled(true); return; }
        // A furnace whose smelting slot holds a refused item also does not light, so fuel is not
        // burnt for a smelt that onSmelt would cancel.
        if (e.getBlock().getState() instanceof Furnace f && marked(f.getInventory().getSmelting()) && !core.cooks(f.getInventory().getSmelting()))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent e) {
        // Inventory types are compared by name; hopper moves into any other container type are
        // left alone.
        String type = e.getDestination().getType().name();
        if ((type.equals("FURNACE") || type.equals("BLAST_FURNACE") || type.equals("SMOKER"))
                && marked(e.getItem()) && !core.cooks(e.getItem())) e.setCancelled(true);
    }

    /**
     * A marked item in any slot of the brewing stand, ingredient or bottle, stops the brew.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrew(BrewEvent e) { if (marked(e.getContents())) e.setCancelled(true); }

    /**
     * Crafting is blocked by clearing the result rather than by cancelling, and only when a recipe
     * matched.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onCraft(PrepareItemCraftEvent e) {
        if (e.getRecipe() == null) return;
        // Recipes outside our namespace get no allowed choices, so any marked ingredient clears
        // the result; our shaped or shapeless recipes offer their own choices.
        Collection<RecipeChoice> asked = !ours(e.getRecipe()) ? java.util.List.of()
                : e.getRecipe() instanceof ShapedRecipe r ? r.getChoiceMap().values()
                : e.getRecipe() instanceof ShapelessRecipe shapeless ? shapeless.getChoiceList() : java.util.List.of();
        // Every marked matrix item needs an ExactChoice that accepts it; a MaterialChoice of the
        // base material does not count, so an ours recipe asking only for STONE still loses its
        // result.
        for (ItemStack s : e.getInventory().getMatrix())
            if (marked(s) && asked.stream().noneMatch(c -> c instanceof RecipeChoice.ExactChoice x && x.test(s))) {
                e.getInventory().setResult(null); return;
            }
    }

    /**
     * Any marked item anywhere in the smithing inventory clears the result.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onSmith(PrepareSmithingEvent e) { if (marked(e.getInventory())) e.setResult(null); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTake(InventoryClickEvent e) {
        // Covers taking a result from the top inventory of the listed workstations, unless the
        // result is itself marked or the selected trade asks for a marked ingredient.
        Inventory top = e.getView().getTopInventory();
        if (e.getSlotType() == InventoryType.SlotType.RESULT
                && e.getClickedInventory() == top && MAKERS.contains(top.getType().name())
                && !marked(e.getCurrentItem()) && !exactTrade(top)) {
            // The clicked result slot is skipped; a marked item in any other top slot cancels the
            // take.
            ItemStack[] all = top.getContents();
            for (int i = 0; i < all.length; i++) if (i != e.getSlot() && marked(all[i])) { e.setCancelled(true); break; }
        }
        // Marked items may neither be placed into nor taken out of a beacon's slot.
        if (top.getType() == InventoryType.BEACON && (marked(e.getCursor()) || marked(e.getCurrentItem())))
            e.setCancelled(true);
    }

    /**
     * True when the selected trade lists a marked item as an ingredient, so that trade was set up
     * to want it.
     */
    private static boolean exactTrade(Inventory top) {
        if (top instanceof MerchantInventory m && m.getSelectedRecipe() != null)
            for (ItemStack s : m.getSelectedRecipe().getIngredients()) if (marked(s)) return true;
        return false;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEat(PlayerItemConsumeEvent e) { if (marked(e.getItem())) e.setCancelled(true); }

    /**
     * Has no ignoreCancelled, so it also runs for events another handler has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent e) {
        Action a = e.getAction();
        if ((a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) || !marked(e.getItem())) return;
        // Air clicks deny the item's own use; block clicks deny only the clicked TAKERS block, and
        // the item-use result is left as it is.
        if (a == Action.RIGHT_CLICK_AIR) e.setUseItemInHand(Event.Result.DENY);
        else if (e.getClickedBlock() != null && TAKERS.contains(e.getClickedBlock().getType().name()))
            e.setUseInteractedBlock(Event.Result.DENY);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntity(PlayerInteractEntityEvent e) {
        // Reads the stack from the hand that raised the event.
        Player p = e.getPlayer();
        ItemStack held = e.getHand() == EquipmentSlot.OFF_HAND
                ? p.getInventory().getItemInOffHand() : p.getInventory().getItemInMainHand();
        // Entities known to core.furniture are exempt.
        if (marked(held) && core.furniture.byEntity(e.getRightClicked()) == null && takes(e.getRightClicked(), held))
            e.setCancelled(true);
    }

    /** Whether the entity would take or consume the held item when right-clicked. */
    private static boolean takes(org.bukkit.entity.Entity target, ItemStack held) {
        // Item frames and allays always take a held item.
        if (target instanceof ItemFrame || target instanceof Allay) return true;
        // Name tags, saddles and leads apply to any living entity.
        if (held.getType() == Material.NAME_TAG || held.getType() == Material.SADDLE || held.getType() == Material.LEAD)
            return target instanceof LivingEntity;
        if (target instanceof Animals animal) {
            // isBreedItem is called by name; when that call gives null, edibility of the material
            // decides.
            Object food = Compat.call(Compat.method(Animals.class, "isBreedItem", ItemStack.class), animal, held);
            return food != null ? Boolean.TRUE.equals(food) : held.getType().isEdible();
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent e) { if (marked(e.getItem())) e.setCancelled(true); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        // Only non-player entities are stopped; players still pick up marked items.
        if (!(e.getEntity() instanceof Player) && marked(e.getItem().getItemStack())) e.setCancelled(true);
    }

    /** Null- and air-safe check for a custom block item. */
    static boolean isMarked(ItemStack s) {
        // Gives the same answer as marked, with the null and air cases checked first.
        return s != null && s.getType() != Material.AIR && marked(s);
    }
}

/*
 * Recipes of custom blocks in the crafting grid and the furnace, and ItemGuard keeping custom
 * items from being used as their base item: through the stand-in's crafting and smelting, and one
 * event for each of ItemGuard's rules.
 */
package dev.zenlenix.blocks.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.blocks.TestServer;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.UUID;

import io.papermc.paper.event.entity.EntityCompostItemEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.InventoryImpl;

/**
 * Each test starts its own server from a temporary folder holding the sample models and one block
 * file, so recipes and guard rules are checked through commands and events the server runs.
 */
class RecipesAndItemGuardTest {

    /**
     * JUnit gives every test a fresh folder, so files written in one test never reach the next.
     */
    @TempDir Path dir;
    TestServer s;

    @BeforeEach void start() {
        TestServer.sampleModels(dir);
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/r.yml"), """
            ruby_block:
              type: block
              model: ruby_ore
              recipe: {shape: ["RR", "RR"], key: {R: redstone}, amount: 2}
            ruby_slab:
              type: block
              model: ruby_ore
              recipe: {type: shapeless, ingredients: [block:ruby_block, stick]}
            iron_ruby:
              type: block
              model: ruby_ore
              item: {material: iron ore}
              recipe: {type: smelting, input: block:ruby_block}
            apple_ruby: {type: block, model: ruby_ore, item: {material: apple}}
            broken:
              type: block
              model: ruby_ore
              recipe: {type: shapeless, ingredients: [block:nothing_here]}
            """);
        // The server starts only after the block file is written, because the tests expect the
        // warning and recipes from that file to be there from the start.
        s = TestServer.start(dir);
    }

    @AfterEach void stop() { s.close(); }

    /**
     * Gives the player one item of the block by command, then returns a copy of the first
     * inventory stack whose custom name matches. The player must have joined first. The copy keeps
     * later changes to the inventory from reaching the stack the test holds. It throws if no stack
     * matches.
     */
    private ItemStack custom(String block) {
        s.run("hyperblocks give Steve " + block);
        Player p = s.server.playerExact("Steve");
        for (ItemStack i : p.getInventory().getContents()) if (block.equals(Items.nameOf(i))) return i.clone();
        throw new AssertionError("no " + block);
    }

    @Test void recipesMakeTheBlocksItems() {
        // Only broken's recipe is dropped, with a warning. The join line then lists three recipes:
        // apple_ruby has none, and broken's was left out.
        assertTrue(s.log().contains("[WARN] [HyperBlocks] blocks/r.yml: broken: the recipe is left out: there is no block nothing_here"));
        assertEquals("Steve discovered 3 recipes: [hyperblocks:ruby_block, hyperblocks:ruby_slab, hyperblocks:iron_ruby]\n"
            + "Steve joined the game\n", s.text("join Steve"));
        for (int slot : new int[] {0, 1, 3, 4}) s.run("item Steve " + slot + " redstone");
        // A block with no item material comes out as paper, and amount 2 gives two.
        assertTrue(s.text("craft Steve").startsWith("Steve crafted 2 paper \"Ruby Block\""));
        s.run("item Steve 1 stick");
        // The slab needs a ruby_block, and the only one comes from the craft before, so these two
        // crafts must run in this order.
        assertTrue(s.text("craft Steve").startsWith("Steve crafted 1 paper \"Ruby Slab\""));
        s.run("setblock 0 64 3 furnace");
        s.run("look Steve 0 64 3");
        // The player looks at the furnace placed just before, and the ruby_block is smelted into
        // the iron_ore-based Iron Ruby.
        assertTrue(s.text("smelt Steve").contains(" into 1 iron_ore \"Iron Ruby\""));
        s.run("hyperblocks reload");
        s.run("item Steve 8 air");
        // The condition puts redstone in slots 0, 1, 3 and 4 and air in all others. For example,
        // slot 2 gives 2 % 3 = 2, which is air, and slot 6 fails slot < 6, which is also air.
        for (int slot = 0; slot < 9; slot++) s.run("item Steve " + slot + (slot % 3 < 2 && slot < 6 ? " redstone" : " air"));
        assertTrue(s.text("craft Steve").startsWith("Steve crafted 2 paper \"Ruby Block\""), "registered again on reload");
    }

    /**
     * A custom item must not stand in for its base item. Each pair of steps first shows the plain
     * item working, then the custom one with the same base being refused.
     */
    @Test void customItemsAreNotTheirBaseItem() {
        s.run("join Steve");
        s.text("item Steve 0 paper", "item Steve 1 paper", "item Steve 2 paper", "item Steve 3 leather");
        assertTrue(s.text("craft Steve").startsWith("Steve crafted 1 book"));
        // Slot 2 is emptied before the slab is given. The slab's base is paper, yet the book
        // recipe must not take it.
        s.text("item Steve 0 paper", "item Steve 1 paper", "item Steve 2 air", "item Steve 3 leather", "hyperblocks give Steve ruby_slab");
        assertEquals("Steve crafts nothing\n", s.text("craft Steve"));
        s.text("item Steve 0 iron_ore", "setblock 0 64 3 furnace", "look Steve 0 64 3");
        assertTrue(s.text("smelt Steve").startsWith("Steve smelted 1 iron_ore into 1 iron_ingot"));
        s.text("item Steve 0 air", "item Steve 1 air", "item Steve 2 air", "item Steve 3 air", "hyperblocks give Steve iron_ruby");
        // The furnace stays unlit with iron_ruby, although plain iron_ore smelted just before.
        assertEquals("The furnace does not light\n", s.text("smelt Steve"));
        s.text("item Steve 0 apple");
        assertEquals("Steve eats apple\n", s.text("use Steve"));
        s.text("item Steve 0 air", "hyperblocks give Steve apple_ruby");
        assertEquals("Steve uses nothing\n", s.text("use Steve"));
    }

    private boolean cancelled(Event e) {
        s.server.getPluginManager().callEvent(e);
        return ((Cancellable) e).isCancelled();
    }

    /**
     * Builds each event directly rather than through commands, one or two per guard rule, with
     * custom items given by custom().
     */
    @Test void eachGuardRule() {
        s.run("join Steve");
        Player steve = s.server.playerExact("Steve");
        ItemStack ruby = custom("ruby_block"), iron = custom("iron_ruby"), apple = custom("apple_ruby");
        Block furnace = s.server.world().getBlockAt(0, 64, 3);
        furnace.setType(Material.FURNACE);

        assertTrue(cancelled(new FurnaceBurnEvent(furnace, ruby, 200)), "marked fuel");
        assertFalse(cancelled(new FurnaceBurnEvent(furnace, new ItemStack(Material.COAL), 200)));
        ((org.bukkit.block.Furnace) furnace.getState()).getInventory().setSmelting(iron);
        // With iron_ruby in the smelting slot, even coal is refused as fuel. No recipe from the
        // block file takes iron_ruby as input; the smelting recipe takes ruby_block.
        assertTrue(cancelled(new FurnaceBurnEvent(furnace, new ItemStack(Material.COAL), 200)), "a smelting slot no recipe of ours takes");
        assertTrue(cancelled(new FurnaceSmeltEvent(furnace, iron, new ItemStack(Material.IRON_INGOT))));
        assertFalse(cancelled(new FurnaceSmeltEvent(furnace, ruby, iron)), "our recipe takes ruby_block");
        // FurnaceSmeltEvent extends BlockCookEvent in Bukkit, so the rule is also checked on the
        // parent event.
        assertTrue(cancelled(new BlockCookEvent(furnace, iron, new ItemStack(Material.IRON_INGOT))));
        assertTrue(cancelled(new CrafterCraftEvent(furnace, Bukkit.getRecipe(NamespacedKey.minecraft("book")))),
            "a crafter (any container) holding a custom item");
        assertFalse(cancelled(new CrafterCraftEvent(furnace, Bukkit.getRecipe(new NamespacedKey("hyperblocks", "ruby_slab")))));

        InventoryImpl chest = new InventoryImpl(InventoryType.CHEST, 27);
        assertTrue(cancelled(new InventoryMoveItemEvent(chest, iron, new InventoryImpl(InventoryType.FURNACE, 3))));
        // A hopper may carry the custom item on; a furnace may not receive it.
        assertFalse(cancelled(new InventoryMoveItemEvent(chest, iron, new InventoryImpl(InventoryType.HOPPER, 5))));

        InventoryImpl.Brewer brewer = new InventoryImpl.Brewer();
        // In Bukkit's brewer inventory, slot 3 is the ingredient slot.
        brewer.setItem(3, ruby);
        assertTrue(cancelled(new BrewEvent(furnace, brewer)));

        InventoryImpl.Smithing smithing = new InventoryImpl.Smithing();
        smithing.setItem(1, ruby);
        PrepareSmithingEvent smith = new PrepareSmithingEvent(smithing, new ItemStack(Material.IRON_INGOT));
        s.server.getPluginManager().callEvent(smith);
        // Smithing is not cancelled. Instead the result the event carries is cleared to null.
        assertNull(smith.getResult());

        InventoryImpl cutter = new InventoryImpl(InventoryType.STONECUTTER, 2);
        cutter.setItem(0, ruby);
        cutter.setItem(1, new ItemStack(Material.STONE));
        InventoryView view = new InventoryView(cutter, steve.getInventory());
        // The stonecutter's input slot 0 holds a ruby_block, so taking from its result slot 1 is
        // refused.
        assertTrue(cancelled(new InventoryClickEvent(view, InventoryType.SlotType.RESULT, cutter, 1, null)), "a result made of a custom item");
        InventoryImpl beacon = new InventoryImpl(InventoryType.BEACON, 1);
        assertTrue(cancelled(new InventoryClickEvent(new InventoryView(beacon, steve.getInventory()), InventoryType.SlotType.CONTAINER,
            beacon, 0, ruby)), "into a beacon");

        assertTrue(cancelled(new PlayerItemConsumeEvent(steve, apple, EquipmentSlot.HAND)));
        PlayerInteractEvent compost = new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, ruby,
            s.server.world().getBlockAt(0, 63, 0), org.bukkit.block.BlockFace.UP, EquipmentSlot.HAND);
        // The clicked block is made a composter before the event is fired, so the listeners see a
        // composter. The event itself is not cancelled; only the use of the block is denied.
        compost.getClickedBlock().setType(Material.COMPOSTER);
        s.server.getPluginManager().callEvent(compost);
        assertEquals(Event.Result.DENY, compost.useInteractedBlock());
        // The same composting rule applies to a non-player entity.
        assertTrue(cancelled(new EntityCompostItemEvent(entity(LivingEntity.class), ruby)));

        // PlayerInteractEntityEvent carries no item, so the item is placed in the main hand, where
        // the rule on item frames reads it.
        steve.getInventory().setItemInMainHand(apple);
        assertTrue(cancelled(new PlayerInteractEntityEvent(steve, entity(ItemFrame.class), EquipmentSlot.HAND)));
        assertTrue(cancelled(new BlockDispenseEvent(furnace, ruby, new Vector(0, 0, 0))));
        var dropped = s.server.world().dropItemNaturally(new Location(s.server.world(), 0, 64, 0), ruby);
        assertTrue(cancelled(new EntityPickupItemEvent(entity(LivingEntity.class), dropped, 0)));
        assertFalse(cancelled(new EntityPickupItemEvent(steve, dropped, 0)), "players pick them up");
    }

    /** An entity of the given kind, answering only its id. */
    private static <T extends Entity> T entity(Class<T> type) {
        // The proxy answers getUniqueId with one fixed random id, hashCode from that id, and
        // equals by identity. Every other method returns null, which throws a NullPointerException
        // on a method with a primitive return type. Listeners given such an entity may therefore
        // only call those methods or ones returning objects.
        UUID id = UUID.randomUUID();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, m, args) -> m.getName().equals("getUniqueId") ? id : m.getName().equals("hashCode") ? id.hashCode()
                : m.getName().equals("equals") ? proxy == args[0] : null));
    }
}

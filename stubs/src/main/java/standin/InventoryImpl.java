// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// inventories: a player's, a furnace's, a crafting grid's, and plain ones of other kinds.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmithingInventory;

/** Slots of items; an empty slot is null. */
public class InventoryImpl implements Inventory {
    private final InventoryType type;
    final ItemStack[] slots;

    public InventoryImpl(InventoryType type, int size) {
        this.type = type;
        this.slots = new ItemStack[size];
    }

    static boolean empty(ItemStack s) { return s == null || s.getType().isAir() || s.getAmount() <= 0; }

    @Override public InventoryType getType() { return type; }

    @Override public int getSize() { return slots.length; }

    @Override public ItemStack getItem(int slot) { return slots[slot]; }

    /**
     * The caller's own stack is stored without copying, so later changes to that object show in
     * the slot; Bukkit stores a copy.
     */
    @Override public void setItem(int slot, ItemStack item) { slots[slot] = empty(item) ? null : item; }

    @Override public ItemStack[] getContents() { return slots.clone(); }

    /** The slots addItem may fill, in order. */
    int storage() { return slots.length; }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack add = items[i].clone();
            int max = add.getMaxStackSize();
            for (int s = 0; s < storage() && add.getAmount() > 0; s++) {
                ItemStack have = slots[s];
                if (have != null && have.isSimilar(add) && have.getAmount() < max) {
                    int n = Math.min(max - have.getAmount(), add.getAmount());
                    have.setAmount(have.getAmount() + n);
                    add.setAmount(add.getAmount() - n);
                }
            }
            for (int s = 0; s < storage() && add.getAmount() > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = add.clone();
                    put.setAmount(Math.min(max, add.getAmount()));
                    slots[s] = put;
                    add.setAmount(add.getAmount() - put.getAmount());
                }
            }
            if (add.getAmount() > 0) left.put(i, add);
        }
        return left;
    }

    @Override public int firstEmpty() {
        for (int s = 0; s < storage(); s++) if (slots[s] == null) return s;
        return -1;
    }

    /** A player's 36 slots (0 to 8 the hotbar), then off hand and helmet. */
    public static final class Player extends InventoryImpl implements PlayerInventory {
        /**
         * Bukkit's player inventory has 41 slots, with armour in 36 to 39 and the off hand in 40.
         * Here there are 38, with the off hand at 36, the helmet at 37 and no other armour slots.
         */
        static final int OFF_HAND = 36, HELMET = 37;
        int held;

        Player() { super(InventoryType.PLAYER, 38); }

        @Override int storage() { return 36; }

        /**
         * Only the 36 storage slots are given, where Bukkit's getContents also includes armour and
         * off hand.
         */
        @Override public ItemStack[] getContents() { return java.util.Arrays.copyOf(slots, 36); }

        private static ItemStack orAir(ItemStack s) { return s == null ? new ItemStack(Material.AIR, 0) : s; }

        @Override public ItemStack getItemInMainHand() { return orAir(slots[held]); }

        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }

        @Override public ItemStack getItemInOffHand() { return orAir(slots[OFF_HAND]); }

        @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

        @Override public ItemStack getHelmet() { return slots[HELMET]; }

        @Override public void setHelmet(ItemStack item) { setItem(HELMET, item); }

        @Override public int getHeldItemSlot() { return held; }

        @Override public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            held = slot;
        }
    }

    /** A furnace: smelting, fuel, result. */
    public static final class Furnace extends InventoryImpl implements FurnaceInventory {
        public Furnace() { super(InventoryType.FURNACE, 3); }

        @Override public ItemStack getSmelting() { return slots[0]; }

        @Override public void setSmelting(ItemStack item) { setItem(0, item); }

        @Override public ItemStack getFuel() { return slots[1]; }

        @Override public void setFuel(ItemStack item) { setItem(1, item); }
    }

    /** A crafting table: the result in slot 0, the grid in 1 to 9. */
    public static final class Crafting extends InventoryImpl implements CraftingInventory {
        private final Recipe recipe;

        public Crafting(ItemStack[] matrix, Recipe recipe) {
            super(InventoryType.WORKBENCH, 10);
            for (int i = 0; i < 9 && i < matrix.length; i++) setItem(i + 1, matrix[i]);
            this.recipe = recipe;
            slots[0] = recipe == null ? null : recipe.getResult();
        }

        @Override public ItemStack[] getMatrix() { return java.util.Arrays.copyOfRange(slots, 1, 10); }

        @Override public ItemStack getResult() { return slots[0]; }

        @Override public void setResult(ItemStack result) { setItem(0, result); }

        @Override public Recipe getRecipe() { return recipe; }
    }

    /** A brewing stand: three bottles, the ingredient and fuel. */
    public static final class Brewer extends InventoryImpl implements BrewerInventory {
        public Brewer() { super(InventoryType.BREWING, 5); }
    }

    /** A smithing table: template, base, addition and result. */
    public static final class Smithing extends InventoryImpl implements SmithingInventory {
        public Smithing() { super(InventoryType.SMITHING, 4); }
    }
}

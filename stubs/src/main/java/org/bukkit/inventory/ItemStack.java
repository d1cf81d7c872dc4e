// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.ItemMetaImpl;

/** A number of one item, with its meta. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMetaImpl meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta, to change and set back. */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMetaImpl() : meta.clone(); }

    /**
     * Always returns true and keeps any meta whatever the material, while Bukkit returns false
     * when the meta does not suit the item's type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : ((ItemMetaImpl) meta).clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) { return meta == null ? 0 : meta.getEnchantLevel(enchantment); }

    /** The same item, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(meta(this), meta(o));
    }

    private static ItemMetaImpl meta(ItemStack s) { return s.hasItemMeta() ? s.meta : null; }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, meta(this)); }

    /**
     * Gives the amount and lower-case type, as "3 stone", not Bukkit's form of ItemStack{STONE x
     * 3}.
     */
    @Override public String toString() {
        return amount + " " + type.name().toLowerCase(java.util.Locale.ROOT) + (hasItemMeta() ? " " + meta : "");
    }
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

/** A furnace's slots: smelting, fuel and result. */
public interface FurnaceInventory extends Inventory {
    ItemStack getSmelting();

    void setSmelting(ItemStack item);

    ItemStack getFuel();

    void setFuel(ItemStack item);
}

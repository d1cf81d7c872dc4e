// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

/** A villager's trading slots. */
public interface MerchantInventory extends Inventory {
    MerchantRecipe getSelectedRecipe();
}

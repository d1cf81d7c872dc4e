// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

/** A crafting grid with its result. */
public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();

    ItemStack getResult();

    void setResult(ItemStack result);

    Recipe getRecipe();
}

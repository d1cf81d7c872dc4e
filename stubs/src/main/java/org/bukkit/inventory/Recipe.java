// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

/** A recipe: something made from something else. */
public interface Recipe {
    ItemStack getResult();
}

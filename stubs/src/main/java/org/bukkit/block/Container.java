// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A block holding an inventory. */
public interface Container extends BlockState {
    Inventory getInventory();
}

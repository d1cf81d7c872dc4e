// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

/** A furnace block's state. */
public interface Furnace extends Container {
    @Override FurnaceInventory getInventory();
}

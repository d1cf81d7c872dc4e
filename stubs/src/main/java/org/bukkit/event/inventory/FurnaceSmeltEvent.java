// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.inventory.ItemStack;

/** A furnace smelts an item. */
public class FurnaceSmeltEvent extends BlockCookEvent {

    public FurnaceSmeltEvent(Block furnace, ItemStack source, ItemStack result) {
        super(furnace, source, result);
    }
}

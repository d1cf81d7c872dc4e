// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

/** A block's state taken at one moment, to be put back with update. */
public interface BlockState {
    Block getBlock();

    BlockData getBlockData();

    boolean update(boolean force, boolean applyPhysics);
}

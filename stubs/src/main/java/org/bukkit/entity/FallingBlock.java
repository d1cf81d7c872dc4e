// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** A block falling as an entity. */
public interface FallingBlock extends Entity {
    BlockData getBlockData();
}

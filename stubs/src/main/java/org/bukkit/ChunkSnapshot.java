// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** A chunk's blocks as they were when it was taken, safe to read off the main thread. */
public interface ChunkSnapshot {
    int getX();

    int getZ();

    boolean isSectionEmpty(int section);

    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);
}

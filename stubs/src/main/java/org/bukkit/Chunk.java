// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataHolder;

/** A 16 by 16 column of a world. */
public interface Chunk extends PersistentDataHolder {
    int getX();

    int getZ();

    World getWorld();

    /** The block at chunk-local x and z (0 to 15) and world y. */
    Block getBlock(int x, int y, int z);

    Entity[] getEntities();

    boolean isEntitiesLoaded();

    ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean biomeTemp);

    boolean contains(BlockData data);
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One cell of a world; equal when it is the same place. */
public interface Block {
    Material getType();

    BlockData getBlockData();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Chunk getChunk();

    Location getLocation();

    Block getRelative(BlockFace face);

    Block getRelative(int dx, int dy, int dz);

    BlockState getState();

    boolean isPassable();

    boolean isReplaceable();

    boolean isBlockPowered();

    boolean isBlockIndirectlyPowered();
}

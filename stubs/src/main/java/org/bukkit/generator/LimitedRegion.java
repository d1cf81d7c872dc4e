// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.generator;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

/** The part of a world a populator may read and change while a chunk is generated. */
public interface LimitedRegion {
    boolean isInRegion(int x, int y, int z);

    Material getType(int x, int y, int z);

    Biome getBiome(int x, int y, int z);

    void setBlockData(int x, int y, int z, BlockData data);
}

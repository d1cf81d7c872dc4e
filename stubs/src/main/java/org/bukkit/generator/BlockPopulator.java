// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.generator;

import java.util.Random;

/** Adds to a chunk as it is generated. */
public abstract class BlockPopulator {
    public void populate(WorldInfo world, Random random, int chunkX, int chunkZ, LimitedRegion region) {}
}

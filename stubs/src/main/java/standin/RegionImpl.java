// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// the region a populator may change while its chunk is made.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.LimitedRegion;

/** The chunk being made, from the bottom of the world to its top. */
final class RegionImpl implements LimitedRegion {
    private final ChunkImpl chunk;

    RegionImpl(ChunkImpl chunk) { this.chunk = chunk; }

    @Override public boolean isInRegion(int x, int y, int z) {
        return x >> 4 == chunk.getX() && z >> 4 == chunk.getZ() && y >= WorldImpl.MIN && y < WorldImpl.MAX;
    }

    private void check(int x, int y, int z) {
        if (!isInRegion(x, y, z)) throw new IllegalArgumentException("Coordinates " + x + " " + y + " " + z + " are not in the region");
    }

    @Override public Material getType(int x, int y, int z) {
        check(x, y, z);
        return chunk.data(x & 15, y, z & 15).material;
    }

    @Override public Biome getBiome(int x, int y, int z) {
        check(x, y, z);
        return Biome.PLAINS;
    }

    @Override public void setBlockData(int x, int y, int z, BlockData data) {
        check(x, y, z);
        chunk.set(x & 15, y, z & 15, ((BlockDataImpl) data).clone());
    }
}

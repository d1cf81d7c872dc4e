// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// a chunk: the blocks that differ from the flat ground, persistent data, entities while unloaded.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

/** A 16 by 16 column; blocks are kept only where they differ from the ground. */
public final class ChunkImpl implements org.bukkit.Chunk {
    final WorldImpl world;
    private final int x, z;
    final Map<Integer, BlockDataImpl> changes = new HashMap<>();
    final PdcImpl pdc = new PdcImpl();
    final List<EntityImpl> stored = new ArrayList<>();
    boolean loaded;

    ChunkImpl(WorldImpl world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    static int pack(int lx, int y, int lz) { return ((y + 2048) << 8) | (lz << 4) | lx; }

    BlockDataImpl data(int lx, int y, int lz) {
        BlockDataImpl d = changes.get(pack(lx, y, lz));
        return d != null ? d : WorldImpl.base(y);
    }

    void set(int lx, int y, int lz, BlockDataImpl d) {
        if (d.equals(WorldImpl.base(y))) changes.remove(pack(lx, y, lz));
        else changes.put(pack(lx, y, lz), d);
    }

    public boolean loaded() { return loaded; }

    @Override public int getX() { return x; }

    @Override public int getZ() { return z; }

    @Override public WorldImpl getWorld() { return world; }

    @Override public PdcImpl getPersistentDataContainer() { return pdc; }

    @Override public Block getBlock(int lx, int y, int lz) { return world.getBlockAt((x << 4) + lx, y, (z << 4) + lz); }

    @Override public Entity[] getEntities() {
        return (loaded ? world.in(this) : stored).toArray(new Entity[0]);
    }

    @Override public boolean isEntitiesLoaded() { return loaded; }

    @Override public boolean contains(BlockData data) {
        if (changes.containsValue(data)) return true;
        for (int y = WorldImpl.MIN; y < 64; y++) if (WorldImpl.base(y).equals(data)) return true;
        return false;
    }

    /**
     * All three flags are ignored: the snapshot copies only block data, taken now, while a real
     * snapshot can also carry height maps and biome data when they are asked for.
     */
    @Override public ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean biomeTemp) {
        Map<Integer, BlockDataImpl> copy = new HashMap<>();
        changes.forEach((k, v) -> copy.put(k, v.clone()));
        return new ChunkSnapshot() {
            BlockDataImpl at(int lx, int y, int lz) {
                BlockDataImpl d = copy.get(pack(lx, y, lz));
                return d != null ? d : WorldImpl.base(y);
            }

            @Override public int getX() { return x; }

            @Override public int getZ() { return z; }

            @Override public boolean isSectionEmpty(int section) {
                int from = WorldImpl.MIN + section * 16;
                for (int y = from; y < from + 16; y++) if (!WorldImpl.base(y).material.isAir()) return false;
                return copy.entrySet().stream().noneMatch(e -> (e.getKey() >> 8) - 2048 >= from
                    && (e.getKey() >> 8) - 2048 < from + 16 && !e.getValue().material.isAir());
            }

            @Override public Material getBlockType(int lx, int y, int lz) { return at(lx, y, lz).material; }

            @Override public BlockData getBlockData(int lx, int y, int lz) { return at(lx, y, lz).clone(); }
        };
    }

    @Override public boolean equals(Object o) { return o instanceof ChunkImpl c && c.world == world && c.x == x && c.z == z; }

    @Override public int hashCode() { return 31 * x + z; }
}

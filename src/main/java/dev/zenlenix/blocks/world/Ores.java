/*
 * Generates custom-block ores during world population and, on demand, into chunks that already
 * exist. set() builds one immutable entry list from all block definitions, which the populator
 * reads from generation threads. Each entry's veins come from Veins.fill with a random seeded by
 * the world seed, chunk, block name and ore index, so generate() repeats the same veins for a
 * given chunk. The populator's Ground reads only inside the LimitedRegion, while generate() reads
 * and writes the live world and clears note data at each position it sets.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.Ore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Keyed;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;

/**
 * Generates the configured ores of custom blocks through a block populator in every world, and into
 * already generated chunks on request.
 */
public final class Ores implements Listener {

    /**
     * `which` is the ore's index in its block's list and is part of the vein random's seed.
     */
    private record Entry(String name, Ore ore, int which, BlockData data) {}

    /** Replaced by one atomic assignment: the generator threads read this and never see half of a set. */
    private volatile List<Entry> entries = List.of();
    private final Core core;

    private final BlockPopulator populator = new BlockPopulator() {
        @Override
        public void populate(WorldInfo world, Random random, int chunkX, int chunkZ, LimitedRegion region) {
            // The volatile field is read once for the iterator, so a set() during population does
            // not change the loop's list.
            for (Entry e : entries) {
                if (!inWorld(e.ore(), world.getName())) continue;
                Veins.fill(e.ore(), Veins.random(world.getSeed(), chunkX, chunkZ, e.name(), e.which()),
                        chunkX, chunkZ, world.getMinHeight(), world.getMaxHeight(), new Veins.Ground() {
                    public String type(int x, int y, int z) {
                        // Positions outside the region report null as their type and an empty
                        // string as their biome.
                        return region.isInRegion(x, y, z) ? region.getType(x, y, z).name() : null;
                    }
                    public String biome(int x, int y, int z) {
                        return region.isInRegion(x, y, z) ? key(region.getBiome(x, y, z)) : "";
                    }
                    public void set(int x, int y, int z) {
                        region.setBlockData(x, y, z, e.data());
                    }
                });
            }
        }
    };

    Ores(Core core) {
        this.core = core;
    }

    private static boolean inWorld(Ore ore, String world) {
        // An empty worlds list means every world; otherwise the lower-cased world name must be in
        // it.
        return ore.worlds().isEmpty() || ore.worlds().contains(world.toLowerCase(Locale.ROOT));
    }

    /** The biome's namespaced key. */
    private static String key(Object biome) {
        return ((Keyed) biome).getKey().toString();
    }

    /** Takes the ores of all defined blocks. */
    void set(Blocks blocks) {
        List<Entry> out = new ArrayList<>();
        for (BlockDef d : blocks.all()) {
            // The index i is stored so the populator seeds each ore just as generate() does.
            for (int i = 0; i < d.ores.size(); i++) out.add(new Entry(d.name, d.ores.get(i), i, blocks.dataOf(d.name)));
        }
        entries = List.copyOf(out);
    }

    void attachAll() {
        Bukkit.getPluginManager().registerEvents(this, core.plugin);
        Bukkit.getWorlds().forEach(w -> w.getPopulators().add(populator));
    }

    void detachAll() {
        // Emptying the entries first makes a populator that is still running place nothing.
        entries = List.of();
        Bukkit.getWorlds().forEach(w -> w.getPopulators().remove(populator));
    }

    @EventHandler
    public void onWorld(WorldInitEvent e) {
        // The check stops a world from getting the populator twice, for example after attachAll()
        // already added it.
        if (!e.getWorld().getPopulators().contains(populator)) e.getWorld().getPopulators().add(populator);
    }

    /** Places a block's configured ore into an already generated chunk; -1 if the block has no ore. */
    public int generate(BlockDef d, Chunk chunk) {
        // -1 tells the caller the block has no ore, as opposed to 0 blocks placed.
        if (d.ores.isEmpty()) return -1;
        World w = chunk.getWorld();
        BlockData data = core.blocks.dataOf(d.name);
        int placed = 0;
        for (int i = 0; i < d.ores.size(); i++) {
            // Uses the same world filter and seed parts as the populator, so the veins match those
            // that world generation would have made.
            if (!inWorld(d.ores.get(i), w.getName())) continue;
            placed += Veins.fill(d.ores.get(i), Veins.random(w.getSeed(), chunk.getX(), chunk.getZ(), d.name, i),
                    chunk.getX(), chunk.getZ(), w.getMinHeight(), w.getMaxHeight(), new Veins.Ground() {
                public String type(int x, int y, int z) { return w.getBlockAt(x, y, z).getType().name(); }
                public String biome(int x, int y, int z) { return key(w.getBiome(x, y, z)); }
                public void set(int x, int y, int z) {
                    Block b = w.getBlockAt(x, y, z);
                    // Drops any kept state or stored note at the position before the ore replaces
                    // the block.
                    core.notes.forget(b);
                    b.setBlockData(data, false);
                }
            });
        }
        // Sum of the counts that Veins.fill returned for each of the block's ores.
        return placed;
    }
}

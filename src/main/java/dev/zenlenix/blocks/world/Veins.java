/*
 * Places ore veins in a chunk so the result depends only on the world seed, chunk coordinates, ore
 * block name and index. random mixes those into one seed, fill decides how many veins the chunk
 * gets and calls vein for each, and vein grows a connected blob from a random start, writing ore
 * through Ground where the existing block is replaceable. All randomness comes from the one Random
 * passed in, so the same call order gives the same output.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.Ore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Deterministic ore vein placement: the same world seed, chunk and ore give the same veins.
 */
public final class Veins {
    private static final int[][] SIDES = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private Veins() {}

    /** A stable random source for one ore in one chunk. */
    public static Random random(long worldSeed, int chunkX, int chunkZ, String block, int which) {
        long h = worldSeed;
        // Each input is folded in and mixed in turn, so changing any of them changes the seed;
        // which separates several ores that share one block name.
        h = mix(h ^ (chunkX * 341873128712L));
        h = mix(h ^ (chunkZ * 132897987541L));
        h = mix(h ^ (block.hashCode() * 31L + which));
        return new Random(h);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    /**
     * Place one ore into a chunk. Returns how many blocks it replaced.
     *
     * @param minY the lowest height of the world
     */
    public static int fill(Ore ore, Random random, int chunkX, int chunkZ, int minY, int maxY, Ground ground) {
        // The ore's height range clipped to the world, with maxY exclusive.
        int low = Math.max(minY, ore.y().min());
        int high = Math.min(maxY - 1, ore.y().max());
        // A fractional count becomes an extra vein by chance: 2.3 per chunk gives 2 veins, plus a
        // third when the draw is below 0.3.
        int veins = (int) ore.perChunk();
        if (random.nextDouble() < ore.perChunk() - veins) {
            veins++;
        }
        int placed = 0;
        for (int i = 0; i < veins; i++) {
            // An empty height range places nothing, though the count draw above has already been
            // taken.
            if (low > high) {
                break;
            }
            // Shifting by 4 multiplies by 16, giving the world block origin of the chunk.
            placed += vein(ore, random, chunkX << 4, chunkZ << 4, low, high, ground);
        }
        return placed;
    }

    private static int vein(Ore ore, Random random, int baseX, int baseZ, int low, int high, Ground ground) {
        int x = random.nextInt(16);
        int y = low + random.nextInt(high - low + 1);
        int z = random.nextInt(16);
        int size = ore.size().pick(random);
        // Growth draws come from a separate Random seeded once, so however many draws growth
        // takes, the outer Random advances the same way for each vein.
        Random steps = new Random(random.nextLong());

        // The biome test comes after the draws, so a skipped vein still consumes them and later
        // veins are unchanged.
        if (!ore.biomes().isEmpty() && !ore.biomes().contains(ground.biome(baseX + x, y, baseZ + z))) {
            return 0;
        }

        List<int[]> vein = new ArrayList<>();
        Set<Integer> taken = new HashSet<>();
        vein.add(new int[] {x, y, z});
        taken.add(key(x, y, z));
        // Grows by stepping from a random vein cell to one of its six neighbours, with at most
        // size times 12 tries (size 8 allows 96), so a vein may end smaller when steps leave the
        // range or hit taken cells.
        for (int tries = size * 12; vein.size() < size && tries > 0; tries--) {
            int[] from = vein.get(steps.nextInt(vein.size()));
            int[] side = SIDES[steps.nextInt(6)];
            int nx = from[0] + side[0];
            int ny = from[1] + side[1];
            int nz = from[2] + side[2];
            // A vein that reaches a chunk edge or the height range is cut off there.
            if (nx < 0 || nx >= 16 || nz < 0 || nz >= 16 || ny < low || ny > high) {
                continue;
            }
            if (taken.add(key(nx, ny, nz))) {
                vein.add(new int[] {nx, ny, nz});
            }
        }

        int placed = 0;
        for (int[] p : vein) {
            // Only cells whose current type is listed in replaces become ore and null types are
            // skipped, so the count is of blocks actually changed.
            String type = ground.type(baseX + p[0], p[1], baseZ + p[2]);
            if (type != null && ore.replaces().contains(type)) {
                ground.set(baseX + p[0], p[1], baseZ + p[2]);
                placed++;
            }
        }
        return placed;
    }

    private static int key(int x, int y, int z) {
        // x and z, each 0 to 15, fill the low 8 bits, and y is offset by 8192 so that negative
        // heights stay non-negative.
        return ((y + 8192) << 8) | (z << 4) | x;
    }

    /** What the chunk already contains, and the way to put ore into it. */
    public interface Ground {
        /** The material at a block, or null. */
        String type(int x, int y, int z);

        String biome(int x, int y, int z);

        void set(int x, int y, int z);
    }
}

/*
 * Ore veins (the same seed gives the same veins, and they keep to the chunk, the heights and what
 * they may replace) and turning furniture about the vertical axis.
 */
package dev.zenlenix.blocks.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.IntRange;
import dev.zenlenix.blocks.def.Ore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VeinsAndTurnTest {

    /** Ground of stone above y 0 and dirt below, recording what is set. */
    private static final class Ground implements Veins.Ground {
        /**
         * Each set call is recorded as "x y z" in order, so veins() can compare its count with
         * fill's result and lists of cells can be compared in order.
         */
        final List<String> set = new ArrayList<>();
        final String biome;

        Ground(String biome) { this.biome = biome; }

        /**
         * Only blocks at y 0 and above are stone. With STONE as the only block the ore may
         * replace, no cell below 0 can be set.
         */
        public String type(int x, int y, int z) { return y >= 0 ? "STONE" : "DIRT"; }

        public String biome(int x, int y, int z) { return biome; }

        public void set(int x, int y, int z) { set.add(x + " " + y + " " + z); }
    }

    /**
     * Its heights run from -8 to 8, it has no biome lists, and it replaces only STONE.
     */
    private static final Ore ORE = new Ore(Set.of(), Set.of(), new IntRange(-8, 8), new IntRange(4, 8), 6, Set.of("STONE"));

    private static List<String> veins(Ore ore, long seed, int cx, int cz, String biome) {
        Ground g = new Ground(biome);
        // The random depends on the seed, the chunk, the name "gem" and 0. The world runs from -64
        // to 320, and fill must report exactly as many cells as it set.
        int n = Veins.fill(ore, Veins.random(seed, cx, cz, "gem", 0), cx, cz, -64, 320, g);
        assertEquals(n, g.set.size());
        return g.set;
    }

    @Test void theSameSeedGivesTheSameVeinsWithinTheirBounds() {
        List<String> a = veins(ORE, 42, 3, -2, "minecraft:plains");
        assertFalse(a.isEmpty());
        assertEquals(a, veins(ORE, 42, 3, -2, "minecraft:plains"));
        assertTrue(!a.equals(veins(ORE, 43, 3, -2, "minecraft:plains")), "another seed, other veins");
        for (String c : a) {
            int[] p = java.util.Arrays.stream(c.split(" ")).mapToInt(Integer::parseInt).toArray();
            // Chunk 3 starts at x 3 * 16 = 48, and chunk -2 at z -2 * 16 = -32. Each chunk spans
            // 16 blocks, so x runs 48 to 63 and z runs -32 to -17.
            assertTrue(p[0] >= 48 && p[0] < 64 && p[2] >= -32 && p[2] < -16, "in chunk 3 -2: " + c);
            // The ore's heights run from -8, but the dirt below 0 keeps cells at 0 and above.
            assertTrue(p[1] >= 0 && p[1] <= 8, "stone only, up to y 8: " + c);
        }
        Ore desert = new Ore(Set.of(), Set.of("minecraft:desert"), new IntRange(-8, 8), new IntRange(4, 8), 6, Set.of("STONE"));
        // The ore's second set names only the desert, so a plains chunk gets no veins.
        assertTrue(veins(desert, 42, 3, -2, "minecraft:plains").isEmpty());
        Ore above = new Ore(Set.of(), Set.of(), new IntRange(400, 500), new IntRange(4, 8), 6, Set.of("STONE"));
        // Heights 400 to 500 lie above the top of 320 passed to fill.
        assertTrue(veins(above, 42, 3, -2, "minecraft:plains").isEmpty(), "above the world");
    }

    @Test void turning() {
        // Four steps give 90° each, and 100 goes to the nearest, 90. The next case, -100, goes to
        // -90, turned into 270, which shows rounding to the nearest step. Then -350 goes to -360,
        // which is 0. Eight steps of 45° take 50 to 45, and one step of 360° takes 123 to 0.
        assertEquals(90f, Turn.snap(100, 4));
        assertEquals(270f, Turn.snap(-100, 4));
        assertEquals(0f, Turn.snap(-350, 4));
        assertEquals(45f, Turn.snap(50, 8));
        assertEquals(0f, Turn.snap(123, 1));
        // The point (1, 0) turned by 90° comes out as (0, 1), within 1e-9 for rounding error.
        double[] p = Turn.point(1, 0, 90);
        assertEquals(0, p[0], 1e-9);
        assertEquals(1, p[1], 1e-9);
    }

    @Test void cellsOfATurnedHitbox() {
        BlockDef.Hitbox wide = new BlockDef.Hitbox(BlockDef.HitboxKind.BARRIER, 0, 0, 3, 2, 1);
        // Three across and two up, the cells run x -1 to 1 and y 0 to 1, listed x first within
        // each layer. A yaw of 100 moves the row onto z. Hanging grows the box down to y -1. A
        // width of 2 gives cells 0 and 1, with the extra cell on the positive side.
        assertEquals(List.of("-1 0 0", "0 0 0", "1 0 0", "-1 1 0", "0 1 0", "1 1 0"), cells(wide, 0, false));
        assertEquals(List.of("0 0 -1", "0 0 0", "0 0 1", "0 1 -1", "0 1 0", "0 1 1"), cells(wide, 100, false));
        assertEquals(List.of("-1 0 0", "0 0 0", "1 0 0", "-1 -1 0", "0 -1 0", "1 -1 0"), cells(wide, 0, true));
        assertEquals(List.of("0 0 0", "1 0 0"), cells(new BlockDef.Hitbox(BlockDef.HitboxKind.BARRIER, 0, 0, 2, 1, 1), 0, false));
    }

    /**
     * Keeps the order Turn.cells gives, so the assertions check the order as well as the cells.
     */
    private static List<String> cells(BlockDef.Hitbox box, float yaw, boolean hanging) {
        List<String> out = new ArrayList<>();
        for (int[] c : Turn.cells(box, yaw, hanging)) out.add(c[0] + " " + c[1] + " " + c[2]);
        return out;
    }
}

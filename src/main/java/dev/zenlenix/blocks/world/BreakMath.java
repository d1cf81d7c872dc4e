/*
 * Pure arithmetic for digging and blasts, reading only BlockDef fields and Tool lookups. perTick
 * builds a speed from tool, efficiency, haste, mining fatigue, the extra multiplier and the water
 * and air penalties. It then divides by hardness and by 30 or 100, depending on whether the tool
 * harvests the block. ticks and hits turn that rate into counts, and blastBreaks decides a single
 * explosion roll.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.Tool;

/**
 * Bukkit-free model of how long breaking a block takes, and whether a blast breaks it.
 */
public final class BreakMath {

    /** The digger's state -- everything the break speed depends on besides the block. */
    public record Digger(
            String tool,
            int efficiency,
            int haste,
            int fatigue,
            double speed,
            boolean slowedByWater,
            boolean inAir
    ) {
        /**
         * A digger with no enchantment, no effects, normal speed, on the ground and dry.
         */
        public static Digger with(String tool) {
            return new Digger(tool, 0, 0, 0, 1.0, false, false);
        }
    }

    private BreakMath() {}

    /** Whether this tool is the right kind for the block. */
    public static boolean rightTool(BlockDef d, String tool) {
        // A block whose tool kind is NONE has no right tool, even for a tool whose kind is also
        // NONE.
        return d.tool != Tool.Kind.NONE && Tool.Kind.of(tool) == d.tool;
    }

    /** Whether the tool <em>harvests</em> the block -- right kind, high enough level. */
    public static boolean harvests(BlockDef d, String tool) {
        // Blocks that do not require a tool are harvested by anything, including a null or empty
        // tool name.
        return !d.requiresTool || (rightTool(d, tool) && Tool.level(tool) >= d.toolLevel);
    }

    /** Break progress added per tick (broken at 1.0). */
    public static double perTick(BlockDef d, Digger p) {
        if (d.hardness < 0) return 0;   // unbreakable
        if (d.hardness == 0) return 1;  // instant
        double speed = 1;
        if (rightTool(d, p.tool())) {
            speed = Tool.speed(p.tool());
            // Efficiency adds level squared plus one, so level 3 adds 10 to the tool's base speed.
            if (p.efficiency() > 0) speed += p.efficiency() * p.efficiency() + 1.0;
        }
        if (p.haste() > 0) speed *= 1 + 0.2 * p.haste();
        if (p.fatigue() > 0) {
            // Fatigue levels above 3 all use the level-4 factor.
            speed *= switch (p.fatigue()) {
                case 1 -> 0.3;
                case 2 -> 0.09;
                case 3 -> 0.0027;
                default -> 0.00081;
            };
        }
        speed *= p.speed();
        if (p.slowedByWater()) speed /= 5;
        if (p.inAir()) speed /= 5;
        // Example: hardness 1.5, bare hand, a tool required and not harvested gives 1 / 1.5 / 100,
        // about 0.00667 per tick. Math.max keeps a negative speed multiplier from producing
        // negative progress.
        return Math.max(0, speed / d.hardness / (harvests(d, p.tool()) ? 30 : 100));
    }

    /** Ticks to break, 0 when instant, or {@code -1} when it never breaks. */
    public static int ticks(BlockDef d, Digger p) {
        double pt = perTick(d, p);
        if (pt <= 0) return -1;
        if (pt >= 1) return 0;
        // The epsilon absorbs rounding: 1/pt for the rate above can come out a hair over 150, and
        // without it ceil would give 151 instead of 150.
        return (int) Math.ceil(1 / pt - 1e-9);
    }

    /** Hits to break, at least one, counting ten ticks per hit -- {@code -1} when it never breaks. */
    public static int hits(BlockDef d, Digger p) {
        int ticks = ticks(d, p);
        if (ticks < 0) return -1;
        // Example: 150 ticks gives 15 hits, and an instant break (0 ticks) still counts as one
        // hit.
        return Math.max(1, (int) Math.ceil(ticks / 10.0));
    }

    /**
     * Whether a blast of this power breaks a block of this resistance at this distance from its
     * centre; {@code random} is a draw in {@code [0,1)}.
     */
    public static boolean blastBreaks(double resistance, double power, double distance, double random) {
        // The roll scales power into [0.7, 1.3) of its value.
        double rolled = power * (0.7 + 0.6 * random);
        // Linear falloff with distance beyond half a block.
        double falloff = 0.75 * Math.max(0.0, distance - 0.5);
        // Example: resistance 3 needs rolled minus falloff above 0.99, so a TNT roll of at least
        // 2.8 at the centre always clears it.
        return rolled - falloff - (resistance + 0.3) * 0.3 > 0.0;
    }
}

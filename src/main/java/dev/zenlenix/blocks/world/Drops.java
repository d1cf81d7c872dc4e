/*
 * Turns a broken block into dropped items and experience. drop serves a normal break and checks
 * harvesting, silk touch and fortune; dropBlasted serves a blast, with no fortune and a yield
 * chance. Both go through all(), which rolls each entry of the drop table; when a block has no
 * table, it drops itself once. The private drop splits each amount into stacks.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.Drop;
import dev.zenlenix.blocks.def.IntRange;
import dev.zenlenix.blocks.def.ItemRef;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.inventory.ItemStack;

/**
 * What a broken block becomes: its drop table, its silk-touch twin, its
 * experience.
 */
final class Drops {

    private final Core core;
    private final Random random = new Random();

    Drops(Core core) {
        this.core = core;
    }

    // ---- drops ----------------------------------------------------- //

    /**
     * Silk touch: the block itself, never what it would split into. Only for
     * blocks with a drop table that allow silk touch.
     */
    static boolean silk(BlockDef d, ItemStack tool) {
        // Blocks with no drop table already drop themselves, so silk touch only matters where a
        // table exists.
        return d.drops != null && d.silkTouch
                && Compat.enchantment(tool, "silk_touch") > 0;
    }

    /**
     * What a stack is made of: what breaking looks for in its tables. Air
     * where there is no stack.
     */
    static String material(ItemStack tool) {
        return tool == null ? "AIR" : tool.getType().name();
    }

    void drop(BlockDef d, Location at, ItemStack tool) {
        // A tool that cannot harvest the block drops nothing.
        if (!BreakMath.harvests(d, material(tool))) return;
        if (silk(d, tool)) {
            drop(at, new ItemRef(ItemRef.Kind.BLOCK, d.name, null), 1);
            return;
        }
        // The fortune level goes to every roll, with a full yield.
        all(d, at, Compat.enchantment(tool, "fortune"), 1.0);
    }

    void dropBlasted(BlockDef d, Location at, double yield) {
        all(d, at, 0, yield);
    }

    private void all(BlockDef d, Location at, int fortune, double yield) {
        List<Drop> drops = d.drops != null
                ? d.drops
                : List.of(new Drop(new ItemRef(ItemRef.Kind.BLOCK, d.name, null), new IntRange(1, 1), 1.0, false));
        for (var drop : drops) {
            // Yield is drawn once per table entry: at 0.3, the whole rolled amount of an entry
            // drops with a 30% chance, or none of it does.
            int n = drop.roll(random, fortune);
            // ≥ 1.0 is certain, whatever nextDouble can or cannot return.
            if (n > 0 && (yield >= 1.0 || random.nextDouble() < yield)) {
                drop(at, drop.item(), n);
            }
        }
    }

    /**
     * Drops the amount in stacks of at most the item's max stack size, rather
     * than one entity per item.
     */
    private void drop(Location at, ItemRef ref, int amount) {
        int left = amount;
        while (left > 0) {
            // A null item drops nothing and stops the loop.
            var stack = core.items.item(ref, 1);
            if (stack == null) {
                return;
            }
            // For 100 items and a max stack size of 64, this drops 64 and then 36; the floor of 1
            // keeps the loop ending even for a max stack size of 0.
            int n = Math.min(left, Math.max(1, stack.getMaxStackSize()));
            stack.setAmount(n);
            left -= n;
            at.getWorld().dropItemNaturally(at, stack);
        }
    }

    /** Experience a break gives; none with silk touch or a tool that cannot harvest. */
    int experience(BlockDef d, ItemStack tool) {
        // Harvesting is checked before silk touch; the amount is picked from the block's
        // experience range.
        return BreakMath.harvests(d, material(tool)) && !silk(d, tool) ? d.experience.pick(random) : 0;
    }

    /** Spawns an experience orb with this amount, if there is any. */
    void dropExperience(Location at, int amount) {
        if (amount > 0) {
            at.getWorld().spawn(at, ExperienceOrb.class).setExperience(amount);
        }
    }
}

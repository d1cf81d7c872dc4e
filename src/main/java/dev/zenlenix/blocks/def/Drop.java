/*
 * Holds one possible yield of a broken block, and roll turns it into an item count using the given
 * Random.
 */
package dev.zenlenix.blocks.def;

import java.util.Random;

/**
 * One thing a block gives when broken: {@code item}, between {@code amount.min()} and {@code amount.max()} of it,
 * with the probability {@code chance}; with {@code fortune} the amount is multiplied by a roll on the Fortune level
 * of the tool that broke it.
 */
public record Drop(ItemRef item, IntRange amount, double chance, boolean fortune) {

    /** How many of this item one break of the block yields ({@code fortuneLevel} is 0 without Fortune). */
    public int roll(Random random, int fortuneLevel) {
        // With a chance of 1 or more, no random draw happens; with 0.25, the drop survives only
        // when nextDouble is below 0.25.
        if (chance < 1 && random.nextDouble() >= chance)
            return 0;
        int count = amount.pick(random);
        if (fortune && fortuneLevel > 0)
            count *= Math.max(1, random.nextInt(fortuneLevel + 2));
        return Math.max(0, count);
    }
}

/*
 * Helps the messages about names: didYouMean finds the known name nearest to a mistyped one by
 * edit distance and words it as the suggestion the callers append, isMaterial tells whether an
 * upper-case name is one of the server's materials, and hint suggests a material.
 */
package dev.zenlenix.blocks.def;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.bukkit.Material;

/** Names of options, blocks, models and materials, and suggestions for mistyped ones. */
public final class Names {

    private Names() {}

    /**
     * {@code "; did you mean 'x'?"} for the known name nearest to {@code name}, or "" when none is
     * close: at most one edit for short names and one per three letters for longer ones.
     */
    public static String didYouMean(String name, Collection<String> known) {
        String typed = name.toLowerCase(Locale.ROOT);
        String best = null;
        int least = Math.max(1, typed.length() / 3) + 1;
        for (String k : known) {
            int d = distance(typed, k.toLowerCase(Locale.ROOT));
            // An exact match suggests nothing; a tie keeps the earlier name.
            if (d > 0 && d < least) {
                least = d;
                best = k;
            }
        }
        return best == null ? "" : "; did you mean '" + best + "'?";
    }

    /** Whether an upper-case name such as {@code OAK_LOG} is a material of this server. */
    public static boolean isMaterial(String name) {
        try {
            Material.valueOf(name);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The suggestion for a mistyped material name, written as definitions write them. */
    public static String hint(String name) {
        return didYouMean(name.toLowerCase(Locale.ROOT).replace('_', ' '), Arrays.stream(Material.values())
                .map(m -> m.name().toLowerCase(Locale.ROOT).replace('_', ' ')).toList());
    }

    /** The Levenshtein distance: the fewest letters to add, drop or change to turn a into b. */
    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }
}

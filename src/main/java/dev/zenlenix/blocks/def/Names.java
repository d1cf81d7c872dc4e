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

    /** The edit distance: the fewest letters to add, drop or change, or pairs to swap, to turn a into b. */
    private static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int change = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + change);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}

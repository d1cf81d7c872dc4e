/*
 * Parses option text into an inclusive whole-number range and picks random values from it;
 * DefReader uses it for experience, drop amounts, and ore heights and sizes.
 */
package dev.zenlenix.blocks.def;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A whole-number range a block option can be: {@code 3} (always 3), or {@code 1-3}, {@code 1..3} or
 * {@code 3 to 5}.
 */
public record IntRange(int min, int max) {

    /**
     * Each end is limited to nine digits, so Integer.parseInt can never overflow; the dotted form
     * is tried first, then the dash form.
     */
    private static final Pattern DOTS = Pattern.compile("(-?\\d{1,9})\\s*(?:\\.\\.|\\bto\\b)\\s*(-?\\d{1,9})");
    private static final Pattern DASH = Pattern.compile("(-?\\d{1,9})\\s*-\\s*(-?\\d{1,9})");

    /** Reads "3", "1-3", "1..3" or "1 to 3" as a range; throws naming {@code what} when it is none of these. */
    public static IntRange parse(Object raw, String what) {
        var text = String.valueOf(raw).trim();
        int min, max;
        Matcher m = DOTS.matcher(text);
        if (!m.matches())
            m = DASH.matcher(text);
        if (m.matches()) {
            min = Integer.parseInt(m.group(1));
            max = Integer.parseInt(m.group(2));
        } else if (text.matches("-?\\d{1,9}")) {
            min = max = Integer.parseInt(text);
        } else
            throw new DefException(what + " must be a whole number or a range such as 1-3, not '" + text + "'");
        // "5-1" is refused rather than swapped.
        if (min > max)
            throw new DefException(what + " goes from " + min + " down to " + max + "; write the smaller number first");
        return new IntRange(min, max);
    }

    /** A value between min and max, inclusive. */
    public int pick(Random random) {
        // With at most nine digits at each end, max - min + 1 stays at most 1,999,999,999, so a
        // parsed range always gives nextInt a positive bound.
        return min == max ? min : min + random.nextInt(max - min + 1);
    }

    @Override
    public String toString() {
        // Prints the dotted form, which parse reads back into the same range.
        return min == max ? String.valueOf(min) : min + ".." + max;
    }
}

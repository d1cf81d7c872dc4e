// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.lang;

import java.util.Collection;
import java.util.stream.Collectors;

/** Script values as text and numbers. */
public final class Values {
    private Values() {}

    /** The value as text, "" for nothing. */
    public static String text(Object value) { return value == null ? "" : str(value); }

    /** The value as shown to people: numbers without needless decimals, lists joined by commas. */
    public static String str(Object value) {
        if (value == null) return "none";
        if (value instanceof Number n) return formatNumber(n.doubleValue());
        if (value instanceof Collection<?> c) return c.stream().map(Values::str).collect(Collectors.joining(", "));
        return String.valueOf(value);
    }

    /** A number, or null when the value is none. */
    public static Double numberOrNull(Object value) {
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static String formatNumber(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
        return String.format(java.util.Locale.ROOT, "%.2f", d).replaceAll("0+$", "");
    }
}

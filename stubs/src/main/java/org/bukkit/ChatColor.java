// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

/** Chat colours, written as the section sign and a code. */
public enum ChatColor {
    WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) { this.code = code; }

    /** Turns {@code alt} followed by a colour or format code (0-9, a-f, k-o, r, x) into the section sign. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == alt && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    @Override public String toString() { return "" + COLOR_CHAR + code; }
}

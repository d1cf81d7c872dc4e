/*
 * Turns one raw definition value into an ItemRef. 'self' and 'block:' give a custom block,
 * 'model:' gives a model with an optional base material after ' as ', and anything else must name
 * a known material. Bad input throws DefException, with what naming the field in the message.
 */
package dev.zenlenix.blocks.def;

import java.util.Locale;

/** An item, a custom block or a model, as a definition names it. */
public record ItemRef(Kind kind, String name, String base) {

    public enum Kind { ITEM, BLOCK, MODEL }

    public static ItemRef parse(Object raw, String self, String what) {
        // Null becomes empty and everything is lower-cased, so block and model names come back in
        // lower case whatever the definition wrote.
        String v = raw == null ? "" : String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) {
            throw new DefException(what + " names no item");
        }
        if (v.equals("self")) {
            if (self == null) {
                throw new DefException(what + " can't be 'self'");
            }
            return new ItemRef(Kind.BLOCK, self, null);
        }
        if (v.startsWith("block:")) {
            return new ItemRef(Kind.BLOCK, v.substring("block:".length()).trim(), null);
        }
        if (v.startsWith("model:")) {
            String rest = v.substring("model:".length()).trim();
            int as = rest.indexOf(" as ");
            if (as < 0) {
                return new ItemRef(Kind.MODEL, rest, null);
            }
            // Adding 4 skips the ' as ' separator, so 'model:lamp as oak log' gives the model
            // 'lamp' on the base OAK_LOG.
            return new ItemRef(Kind.MODEL, rest.substring(0, as).trim(),
                    material(rest.substring(as + 4), what));
        }
        return new ItemRef(Kind.ITEM, material(v, what), null);
    }

    static String material(Object raw, String what) {
        String name = String.valueOf(raw).trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (name.startsWith("MINECRAFT:")) {
            name = name.substring("MINECRAFT:".length());
        }
        if (Names.isMaterial(name)) {
            return name;
        }
        throw new DefException(what + ": there is no item or block '" + String.valueOf(raw).trim() + "'"
                + Names.hint(name));
    }
}

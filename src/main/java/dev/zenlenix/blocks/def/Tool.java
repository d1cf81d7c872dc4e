/*
 * Reads tool facts off material names: which kind of tool a name is, its tier on a 0 to 4 ladder,
 * the tier a definition's floor value spells, and its mining speed. Everything works on name
 * prefixes and suffixes, with no registry lookup.
 */
package dev.zenlenix.blocks.def;

import java.util.Locale;

/** The tool vocabulary the definition language speaks. */
public final class Tool {

    public enum Kind {
        NONE, PICKAXE, AXE, SHOVEL, HOE, SWORD, SHEARS;

        /** What kind of tool a material is, by its name's ending; anything else is no tool at all. */
        public static Kind of(String material) {
            if (material.equals("SHEARS")) {
                return SHEARS;
            }
            // Only the part after the last underscore counts, so DIAMOND_PICKAXE gives PICKAXE,
            // and STICK has no underscore and gives NONE. The match is case-sensitive, so callers
            // pass upper-case names.
            int cut = material.lastIndexOf('_');
            return switch (cut < 0 ? "" : material.substring(cut + 1)) {
                case "PICKAXE" -> PICKAXE;
                case "AXE" -> AXE;
                case "SHOVEL" -> SHOVEL;
                case "HOE" -> HOE;
                case "SWORD" -> SWORD;
                default -> NONE;
            };
        }
    }

    private Tool() {}

    /** Where a tool tier sits on the ladder a block sets its floor on: wood and gold at the bottom. */
    public static int level(String material) {
        String m = material.toUpperCase(Locale.ROOT);
        if (m.startsWith("STONE") || m.startsWith("COPPER")) {
            return 1;
        }
        if (m.startsWith("IRON")) {
            return 2;
        }
        if (m.startsWith("DIAMOND")) {
            return 3;
        }
        if (m.startsWith("NETHERITE")) {
            return 4;
        }
        // Wooden and golden tools land here, as does any name with no known tier prefix.
        return 0;
    }

    /** What a floor value spells: 0..4 or a tier's name, -1 for anything else. */
    public static int levelNamed(String name) {
        // Unrecognized text returns -1, so a caller can tell a bad floor apart from wood, which is
        // 0.
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "wood", "wooden", "gold", "golden", "0" -> 0;
            case "stone", "copper", "1" -> 1;
            case "iron", "2" -> 2;
            case "diamond", "3" -> 3;
            case "netherite", "4" -> 4;
            default -> -1;
        };
    }

    /**
     * Mining speed by tool: a hand is 1, a sword 1.5, shears 5, and by tier wood 2, stone 4,
     * copper 5, iron 6, diamond 8, netherite 9, gold 12.
     */
    public static double speed(String material) {
        String m = material.toUpperCase(Locale.ROOT);
        if (Kind.of(m) == Kind.SWORD) {
            return 1.5;
        }
        if (Kind.of(m) == Kind.SHEARS) {
            return 5.0;
        }
        // The kind is checked before any tier, so a non-tool such as IRON_INGOT gets the hand's
        // 1.0 rather than iron's 6.
        if (Kind.of(m) == Kind.NONE) {
            return 1.0;
        }
        if (m.startsWith("WOODEN")) {
            return 2.0;
        }
        if (m.startsWith("STONE")) {
            return 4.0;
        }
        if (m.startsWith("COPPER")) {
            return 5.0;
        }
        if (m.startsWith("IRON")) {
            return 6.0;
        }
        if (m.startsWith("DIAMOND")) {
            return 8.0;
        }
        if (m.startsWith("NETHERITE")) {
            return 9.0;
        }
        if (m.startsWith("GOLDEN")) {
            return 12.0;
        }
        return 1.0;
    }
}

/*
 * Maps the material under a note block to the instrument it plays, and instrument names to sound
 * names and, for five of them, to differently named Bukkit constants. SOUND maps every instrument
 * to a sound name of the same text. below settles exact material names first, then falls back to
 * ordered suffix and substring rules and ends in harp.
 */
package dev.zenlenix.blocks.world;

import java.util.Map;

/**
 * Note block instruments.
 */
final class Sounds {
    /** Instrument names to their sound names. */
    static final Map<String, String> SOUND = Map.ofEntries(
            Map.entry("harp", "harp"),
            Map.entry("basedrum", "basedrum"),
            Map.entry("snare", "snare"),
            Map.entry("hat", "hat"),
            Map.entry("bass", "bass"),
            Map.entry("flute", "flute"),
            Map.entry("bell", "bell"),
            Map.entry("guitar", "guitar"),
            Map.entry("chime", "chime"),
            Map.entry("xylophone", "xylophone"),
            Map.entry("iron_xylophone", "iron_xylophone"),
            Map.entry("cow_bell", "cow_bell"),
            Map.entry("didgeridoo", "didgeridoo"),
            Map.entry("bit", "bit"),
            Map.entry("banjo", "banjo"),
            Map.entry("pling", "pling"),
            Map.entry("trumpet", "trumpet"),
            Map.entry("trumpet_exposed", "trumpet_exposed"),
            Map.entry("trumpet_weathered", "trumpet_weathered"),
            Map.entry("trumpet_oxidized", "trumpet_oxidized"));

    // Instrument names whose Bukkit constant has a different name.
    static final Map<String, String> BUKKIT = Map.of(
            "harp", "PIANO",
            "basedrum", "BASS_DRUM",
            "snare", "SNARE_DRUM",
            "hat", "STICKS",
            "bass", "BASS_GUITAR");

    private Sounds() {}

    /** The instrument a note block plays when placed on a block of the given material name. */
    static String below(String m) {
        // Expects upper-case material names, as Bukkit's Material constants are; a null name
        // throws from the switch. Exact names win over the pattern rules, so MUSHROOM_STEM and
        // BAMBOO_BLOCK, for example, are settled here.
        switch (m) {
            case "CLAY":
                return "flute";
            case "GOLD_BLOCK":
                return "bell";
            case "PACKED_ICE":
                return "chime";
            case "BONE_BLOCK":
                return "xylophone";
            case "IRON_BLOCK":
                return "iron_xylophone";
            case "SOUL_SAND":
                return "cow_bell";
            case "PUMPKIN":
                return "didgeridoo";
            case "EMERALD_BLOCK":
                return "bit";
            case "HAY_BLOCK":
                return "banjo";
            case "GLOWSTONE":
                return "pling";
            case "SAND":
            case "RED_SAND":
            case "GRAVEL":
            case "SUSPICIOUS_SAND":
            case "SUSPICIOUS_GRAVEL":
                return "snare";
            case "SEA_LANTERN":
            case "BEACON":
            case "CONDUIT":
                return "hat";
            case "JUKEBOX":
            case "NOTE_BLOCK":
            case "BOOKSHELF":
            case "CHISELED_BOOKSHELF":
            case "CRAFTING_TABLE":
            case "CHEST":
            case "TRAPPED_CHEST":
            case "BARREL":
            case "LECTERN":
            case "LOOM":
            case "COMPOSTER":
            case "CARTOGRAPHY_TABLE":
            case "FLETCHING_TABLE":
            case "SMITHING_TABLE":
            case "BEEHIVE":
            case "BEE_NEST":
            case "MUSHROOM_STEM":
            case "RED_MUSHROOM_BLOCK":
            case "BROWN_MUSHROOM_BLOCK":
            case "DAYLIGHT_DETECTOR":
            case "BAMBOO_BLOCK":
            case "BAMBOO_MOSAIC":
                return "bass";
            case "DISPENSER":
            case "DROPPER":
            case "FURNACE":
            case "BLAST_FURNACE":
            case "SMOKER":
            case "OBSERVER":
            case "STONECUTTER":
            case "BEDROCK":
            case "OBSIDIAN":
            case "CRYING_OBSIDIAN":
            case "RESPAWN_ANCHOR":
            case "NETHERRACK":
            case "CRIMSON_NYLIUM":
            case "WARPED_NYLIUM":
            case "COAL_BLOCK":
            case "ENCHANTING_TABLE":
            case "ENDER_CHEST":
            case "SPAWNER":
            case "MAGMA_BLOCK":
            case "CALCITE":
            case "DRIPSTONE_BLOCK":
            case "SMOOTH_STONE":
            case "ANCIENT_DEBRIS":
                return "basedrum";
            default:
                // The pattern rules run in order and the first match wins; any wool colour, e.g.
                // WHITE_WOOL, plays guitar.
                if (m.endsWith("WOOL")) {
                    return "guitar";
                }
                // Checked before the stone rule; WHITE_CONCRETE_POWDER plays snare, while
                // WHITE_CONCRETE falls through to basedrum.
                if (m.endsWith("CONCRETE_POWDER")) {
                    return "snare";
                }
                // Any name containing GLASS, panes and tinted glass included, plays hat.
                if (m.contains("GLASS")) {
                    return "hat";
                }
                // Wooden blocks
                if (m.endsWith("_PLANKS") || m.endsWith("_LOG") || m.endsWith("_WOOD") || m.endsWith("_STEM")
                        || m.endsWith("_HYPHAE") || m.endsWith("_SIGN") || m.endsWith("_BANNER")) {
                    return "bass";
                }
                // Slabs, stairs, fences, gates, doors and trapdoors count as wood only when the
                // name starts with a wood type, so OAK_SLAB is bass while STONE_SLAB falls through
                // to the stone rule.
                for (String wood : new String[] {"OAK", "DARK_OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "CHERRY", "MANGROVE",
                        "BAMBOO", "CRIMSON", "WARPED"}) {
                    if (m.startsWith(wood) && (m.endsWith("_SLAB") || m.endsWith("_STAIRS") || m.endsWith("_FENCE")
                            || m.endsWith("_FENCE_GATE") || m.endsWith("_DOOR") || m.endsWith("_TRAPDOOR"))) {
                        return "bass";
                    }
                }
                // Stone-like blocks
                if (m.contains("STONE") && !m.equals("GLOWSTONE") || m.endsWith("_ORE") || m.contains("DEEPSLATE")
                        || m.contains("GRANITE") || m.contains("DIORITE") || m.contains("ANDESITE")
                        || m.contains("BRICK") || m.contains("TERRACOTTA") || m.endsWith("CONCRETE")
                        || m.contains("QUARTZ_") || m.contains("PRISMARINE") || m.contains("PURPUR")
                        || m.contains("BASALT") || m.contains("TUFF") || m.startsWith("RAW_")
                        || m.contains("CORAL_BLOCK") || m.contains("MUD_BRICK")) {
                    return "basedrum";
                }
                // Everything else, e.g. DIRT or AIR, plays harp.
                return "harp";
        }
    }
}

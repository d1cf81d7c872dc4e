// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

/** What a note block plays; each has the name its block state writes. */
public enum Instrument {
    PIANO("harp"), BASS_DRUM("basedrum"), SNARE_DRUM("snare"), STICKS("hat"), BASS_GUITAR("bass"),
    FLUTE("flute"), BELL("bell"), GUITAR("guitar"), CHIME("chime"), XYLOPHONE("xylophone"),
    IRON_XYLOPHONE("iron_xylophone"), COW_BELL("cow_bell"), DIDGERIDOO("didgeridoo"), BIT("bit"),
    BANJO("banjo"), PLING("pling"), ZOMBIE("zombie"), SKELETON("skeleton"), CREEPER("creeper"),
    DRAGON("dragon"), WITHER_SKELETON("wither_skeleton"), PIGLIN("piglin"), CUSTOM_HEAD("custom_head");

    private final String state;

    Instrument(String state) { this.state = state; }

    /** The name in the note block's state, such as harp. */
    public String stateName() { return state; }

    public static Instrument ofState(String name) {
        for (Instrument i : values()) if (i.state.equals(name)) return i;
        return null;
    }
}

/*
 * Numbers every note block state except the plain one, so that one int can turn back into an
 * instrument, a note and a power value. of does the arithmetic, and the static block builds INDEX
 * from it so that id works as its inverse.
 */
package dev.zenlenix.blocks.pack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Numbers the note block states a custom block can take. */
public final class States {

    /** One note block state, told by what makes it up instead of by the number it has. */
    public record State(String instrument, int note, boolean powered) {
        /** The blockstates file key this state has, in the format Minecraft reads. */
        public String key() {
            return "instrument=" + instrument + ",note=" + note + ",powered=" + powered;
        }
    }

    /** The state a plain note block has; no id maps to it. */
    public static final State VANILLA = new State("harp", 0, false);

    static final List<String> INSTRUMENTS = List.of(
            "custom_head", "piglin", "wither_skeleton", "dragon", "creeper", "zombie", "skeleton",
            "pling", "banjo", "bit", "didgeridoo", "cow_bell", "iron_xylophone", "xylophone",
            "chime", "guitar", "bell", "flute", "bass", "hat", "snare", "basedrum", "harp");

    private static final int EACH = INSTRUMENTS.size() * 24;

    /**
     * 23 instruments times 25 notes times 2 power values make 1150 states; the minus 1 leaves out
     * VANILLA, giving ids 0 to 1148.
     */
    public static final int COUNT = INSTRUMENTS.size() * 25 * 2 - 1;

    private static final Map<State, Integer> INDEX = new HashMap<>();

    static {
        for (int i = 0; i < COUNT; i++) {
            INDEX.put(of(i), i);
        }
    }

    private States() {}

    public static State of(int id) {
        if (id < 0 || id >= COUNT) {
            throw new IllegalArgumentException("no state " + id);
        }
        int i = id;
        // Ids 0 to 551 are powered notes 1 to 24 and ids 552 to 1103 are unpowered ones; for
        // example, id 25 is piglin note 2, powered.
        for (boolean powered : new boolean[]{true, false}) {
            if (i < EACH) {
                return new State(INSTRUMENTS.get(i / 24), i % 24 + 1, powered);
            }
            i -= EACH;
        }
        int n = INSTRUMENTS.size();
        // The last 45 ids are note 0, first all powered and then unpowered up to basedrum, so harp
        // at note 0 unpowered never gets an id.
        return i < n ? new State(INSTRUMENTS.get(i), 0, true) : new State(INSTRUMENTS.get(i - n), 0, false);
    }

    public static int id(State state) {
        return INDEX.getOrDefault(state, -1);
    }
}

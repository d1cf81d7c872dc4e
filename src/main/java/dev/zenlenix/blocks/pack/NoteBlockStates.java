/*
 * Writes the JSON for the note_block blockstates file from a map of state ids to model names;
 * States.of throws on any id outside 0 to COUNT-1. Every instrument gets a variant for both
 * powered values, taking the 23 built-in instruments first and then any extra ones passed in, so
 * each state resolves to a model.
 */
package dev.zenlenix.blocks.pack;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The note_block blockstates file, with a variant for every state the pack defines. */
public final class NoteBlockStates {

    public static final String PATH = "assets/minecraft/blockstates/note_block.json";

    static final String VANILLA_MODEL = "minecraft:block/note_block";

    private NoteBlockStates() {}

    public static String json(Map<Integer, String> models, Collection<String> serverInstruments) {
        Set<String> instruments = new LinkedHashSet<>(States.INSTRUMENTS);
        instruments.addAll(serverInstruments);
        Map<States.State, String> custom = new HashMap<>();
        models.forEach((id, model) -> custom.put(States.of(id), model));
        StringBuilder out = new StringBuilder("{\"variants\":{");
        for (String instrument : instruments) {
            for (boolean powered : new boolean[]{false, true}) {
                boolean any = custom.keySet().stream()
                        .anyMatch(st -> st.instrument().equals(instrument) && st.powered() == powered);
                // When no custom block uses this instrument and power, a single variant without a
                // note covers all 25 notes with the vanilla model; otherwise every note from 0 to
                // 24 is listed.
                if (!any) {
                    variant(out, "instrument=" + instrument + ",powered=" + powered, VANILLA_MODEL);
                    continue;
                }
                for (int note = 0; note <= 24; note++) {
                    States.State s = new States.State(instrument, note, powered);
                    variant(out, s.key(), custom.getOrDefault(s, VANILLA_MODEL));
                }
            }
        }
        return out.append("}}").toString();
    }

    private static void variant(StringBuilder out, String key, String model) {
        // A comma goes before every variant except the first, which directly follows the opening
        // brace.
        out.append(out.charAt(out.length() - 1) == '{' ? "" : ",");
        out.append('"').append(key).append("\":{\"model\":\"").append(model).append("\"}");
    }
}

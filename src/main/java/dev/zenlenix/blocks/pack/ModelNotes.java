/*
 * Builds the one-sentence warning shown when a block model can't be kept whole. It groups the
 * problem cubes by reason and ends by saying whether anything of the model is left to show.
 */
package dev.zenlenix.blocks.pack;

import dev.zenlenix.bench.api.BlockModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What HyperBlocks says about a model when it must leave part of it out. */
public final class ModelNotes {

    private ModelNotes() {}

    /**
     * The sentence laying out what left the model and what shows instead, or null when
     * everything fits.
     */
    public static String describe(String model, List<BlockModel.Problem> problems, int elements) {
        // A model with no problems but zero elements still gets a sentence, since the block would
        // be invisible.
        if (problems.isEmpty() && elements > 0) {
            return null;
        }
        Map<BlockModel.Reason, List<String>> byReason = new LinkedHashMap<>();
        for (BlockModel.Problem p : problems) {
            List<String> cubes = byReason.computeIfAbsent(p.reason(), r -> new ArrayList<>());
            // Each cube name is listed once per reason, in first-seen order, and blank names show
            // as '(no name)'.
            String name = p.cube() == null || p.cube().isBlank() ? "(no name)" : p.cube();
            if (!cubes.contains(name)) {
                cubes.add(name);
            }
        }
        List<String> parts = new ArrayList<>();
        byReason.forEach((reason, cubeNames) -> parts.add(switch (reason) {
            case OUTSIDE -> "cube" + plural(cubeNames) + " reach" + (cubeNames.size() == 1 ? "es" : "")
                    + " further than a block model may (-16 to 32) and " + (cubeNames.size() == 1 ? "is" : "are")
                    + " left out";
            case ROTATION -> "cube" + plural(cubeNames) + " turned in a way a block model can't hold "
                    + (cubeNames.size() == 1 ? "is" : "are") + " shown at the nearest angle";
            case MESH -> "mesh" + (cubeNames.size() == 1 ? " " : "es ") + String.join(", ", cubeNames) + " that "
                    + (cubeNames.size() == 1 ? "was" : "were") + " not turned into cubes "
                    + (cubeNames.size() == 1 ? "is" : "are") + " left out";
        }));
        String outcome = elements == 0
                ? "nothing of it is left to show, so the block is invisible; make the model fit in a block"
                : "the block shows the rest of the model";
        // For two OUTSIDE cubes a and b this gives: model 'm': cubes a, b reach further than a
        // block model may (-16 to 32) and are left out. the block shows the rest of the model
        return "model '" + model + "': " + String.join("; ", parts) + (parts.isEmpty() ? "" : ". ") + outcome;
    }

    /**
     * Returns the plural ending followed by the names, such as ' a' for one cube or 's a, b' for
     * two.
     */
    private static String plural(List<String> cubes) {
        return (cubes.size() == 1 ? " " : "s ") + String.join(", ", cubes);
    }
}

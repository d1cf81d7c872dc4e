// Stand-in for HyperBench's API (dev.zenlenix.bench.api), the model and resource-pack plug-in, for
// running HyperBlocks here: only what HyperBlocks calls, served by the HyperBench stand-in plug-in.
package dev.zenlenix.bench.api;

import java.util.List;
import java.util.Map;

/**
 * A model made into a block model: its id, how many cubes are kept, what could not be kept, whether
 * its textures are opaque and it fills the block, and the pack files (model JSON, textures).
 */
public record BlockModel(String id, int elements, List<Problem> problems, boolean opaque, boolean fullCube,
                         Map<String, byte[]> files) {
    /** Why a cube could not be kept as it is. */
    public enum Reason { OUTSIDE, ROTATION, MESH }

    /** One cube, by name, and why. */
    public record Problem(Reason reason, String cube) {}
}

// Stand-in for HyperBench's API (dev.zenlenix.bench.api), the model and resource-pack plug-in, for
// running HyperBlocks here: only what HyperBlocks calls, served by the HyperBench stand-in plug-in.
package dev.zenlenix.bench.api;

/** How a block model is made: the namespace its files go under. */
public record BlockModelOptions(String namespace) {
    public static BlockModelOptions of(String namespace) { return new BlockModelOptions(namespace); }
}

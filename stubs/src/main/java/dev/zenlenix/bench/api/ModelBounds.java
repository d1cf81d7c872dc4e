// Stand-in for HyperBench's API (dev.zenlenix.bench.api), the model and resource-pack plug-in, for
// running HyperBlocks here: only what HyperBlocks calls, served by the HyperBench stand-in plug-in.
package dev.zenlenix.bench.api;

/** A model's extent in blocks: x and z from its centre, y from its bottom. */
public record ModelBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}

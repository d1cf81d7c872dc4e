package dev.zenlenix.blocks.def;

import java.util.Set;

/** Where and how often a block is generated. */
public record Ore(Set<String> worlds, Set<String> biomes, IntRange y, IntRange size,
                  double perChunk, Set<String> replaces) {
}

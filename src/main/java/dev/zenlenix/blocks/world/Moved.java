package dev.zenlenix.blocks.world;

import org.bukkit.block.data.BlockData;

/**
 * A note block's data and custom state, carried over a piston move.
 */
record Moved(BlockData data, int note, boolean powered) { }

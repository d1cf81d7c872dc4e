// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Biomes, told by key. */
public enum Biome implements Keyed {
    PLAINS;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
}

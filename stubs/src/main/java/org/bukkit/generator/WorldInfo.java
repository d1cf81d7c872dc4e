// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.generator;

/** What a world is, as generation sees it. */
public interface WorldInfo {
    String getName();

    long getSeed();

    int getMinHeight();

    int getMaxHeight();
}

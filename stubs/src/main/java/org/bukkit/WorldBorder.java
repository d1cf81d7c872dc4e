// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

/** The edge of a world. */
public interface WorldBorder {
    boolean isInside(Location at);
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    String getName();
}

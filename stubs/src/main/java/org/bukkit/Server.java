// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** The server a plugin runs on. */
public interface Server {
    PluginManager getPluginManager();
}

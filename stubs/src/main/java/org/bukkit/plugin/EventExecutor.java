// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Hands an event to a listener. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}

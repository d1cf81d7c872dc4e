// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.event;

/** An event a listener can call off. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.event;

/** Something that happened, handed to the listeners registered for its class. */
public abstract class Event {
    /** The outcome of a part of an event that may be allowed, denied or left to the server. */
    public enum Result { DENY, DEFAULT, ALLOW }

    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
}

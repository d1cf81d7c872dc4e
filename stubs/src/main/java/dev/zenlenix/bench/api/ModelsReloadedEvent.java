// Stand-in for HyperBench's API (dev.zenlenix.bench.api), the model and resource-pack plug-in, for
// running HyperBlocks here: only what HyperBlocks calls, served by the HyperBench stand-in plug-in.
package dev.zenlenix.bench.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** HyperBench has read its models again. */
public class ModelsReloadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}

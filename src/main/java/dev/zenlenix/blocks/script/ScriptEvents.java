/*
 * Fires custom block events into ZenleNix, adding block, kind and location locals, and reports
 * whether a handler cancelled them. fire installs a new instance in the static current field for
 * the length of the ZenleNixAPI.fire call. The cancel statement marks that instance, and fire
 * reads its own flag afterwards. cancel works only on the server thread while current is set.
 */
package dev.zenlenix.blocks.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.LocationValue;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Fires custom block events into scripts and tracks whether a handler cancelled them.
 */
public final class ScriptEvents {

    /**
     * Must equal the event names BlocksSyntax registers.
     */
    public static final String PLACE = "custom block place";
    public static final String BREAK = "custom block break";
    public static final String CLICK = "custom block click";
    public static final String STEP = "custom block step";
    public static final String SIT = "custom block sit";

    /** The event whose handlers are running right now, for {@code cancel}. */
    private static ScriptEvents current;

    /**
     * Set only by cancel, while this instance is the current one.
     */
    private boolean cancelled;

    private ScriptEvents() {
    }

    /**
     * Fire one event: the block, its kind, the location, and the player when
     * there is one. False means a handler cancelled the event.
     */
    public static boolean fire(String event, BlockDef d, Location at, Player player, Map<String, Object> more) {
        // Copies more so the caller's map is left unchanged; the block, kind and location keys
        // overwrite any entries with the same names.
        Map<String, Object> locals = new HashMap<>(more);
        locals.put("block", d.name);
        locals.put("kind", d.isBlock() ? "block" : "furniture");
        locals.put("location", value(at));
        // The outer instance is saved so that a fire nested in a handler does not leave current
        // pointing at the inner event.
        ScriptEvents before = current;
        ScriptEvents mine = new ScriptEvents();
        current = mine;
        try {
            // The player's UUID is passed only when the event has a player.
            if (player == null) ZenleNixAPI.fire(event, d.name, locals);
            else ZenleNixAPI.fire(event, d.name, locals, player.getUniqueId());
        } finally {
            // Restore the outer event when fires are nested.
            current = before;
        }
        // True unless a handler called cancel during this fire.
        return !mine.cancelled;
    }

    /** 'cancel custom block event', standing on the server thread, inside the firing itself. */
    static void cancel(boolean serverThread) {
        // Outside the server thread, or when no fire is in progress, cancelling is a script error.
        if (!serverThread || current == null)
            throw new ScriptException("'cancel custom block event' only works right in an 'on custom block ...' event, before any wait or async");
        current.cancelled = true;
    }

    /** The script value of a place. */
    static LocationValue value(Location l) {
        // Copies the world name, coordinates, yaw and pitch into a script value.
        return new LocationValue(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }
}

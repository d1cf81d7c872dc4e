// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// plug-ins by name, enabling and disabling, and the event bus.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** Plug-ins and their listeners. A handler goes to the list of the nearest event class that has one. */
public final class PluginManagerImpl implements PluginManager {
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    PluginManagerImpl(StandInServer server) { this.server = server; }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    void enable(JavaPlugin p) {
        plugins.put(p.getName(), p);
        server.print("[INFO] [" + p.getName() + "] Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            // Only runtime exceptions and linkage errors are caught here, and no PluginEnableEvent
            // is fired. Bukkit catches any Throwable and fires that event.
            p.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            server.print("[SEVERE] Error occurred while enabling " + p.getName() + ": " + StandInServer.trace(e));
            disable(p);
        }
    }

    void disable(JavaPlugin p) {
        if (!p.isEnabled()) return;
        server.print("[INFO] [" + p.getName() + "] Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(false);
        } catch (RuntimeException | LinkageError e) {
            server.print("[SEVERE] Error occurred while disabling " + p.getName() + ": " + StandInServer.trace(e));
        }
        // Only the plug-in's tasks and listeners are dropped, and no PluginDisableEvent is fired.
        // Bukkit also unregisters the plug-in's services and messaging channels.
        server.scheduler().cancel(p);
        HandlerList.unregisterAll(p);
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled, where Bukkit throws
        // IllegalPluginAccessException for a disabled one.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            EventExecutor run = (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause() instanceof Exception c ? c : new RuntimeException(ex.getCause());
                }
            };
            registerEvent(type, listener, h.priority(), run, plugin, h.ignoreCancelled());
        }
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                                        EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The handler list of the class, or of the nearest superclass that declares getHandlerList. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName());
    }

    @Override public void callEvent(Event event) {
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable t) {
                server.print("[SEVERE] Could not pass event " + event.getEventName() + " to " + r.getPlugin().getName()
                    + ": " + StandInServer.trace(t));
            }
        }
    }
}

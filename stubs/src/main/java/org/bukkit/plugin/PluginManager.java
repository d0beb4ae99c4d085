// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers listeners and hands events to them. */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Registers each public method of the listener that carries @EventHandler and takes one event. */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit also takes the listener's non-public handlers; this stub sees public methods
        // only.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    /** Runs the handlers of enabled plugins that take this event, lowest priority first. */
    public void callEvent(Object event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(handlers);
        }
        for (Handler handler : snapshot) {
            boolean skipCancelled = handler.settings().ignoreCancelled()
                && event instanceof Cancellable cancellable && cancellable.isCancelled();
            if (!handler.plugin().isEnabled() || skipCancelled
                || !handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            // Bukkit logs a failing handler and goes on to the rest; this stub throws, so later
            // handlers never run.
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                throw new IllegalStateException("Could not pass event to " + handler.plugin().getName(), exception);
            }
        }
    }

    /** Disables the plugin: it stops getting events and commands, and its onDisable runs. */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}

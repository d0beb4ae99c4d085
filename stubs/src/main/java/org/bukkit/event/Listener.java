// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods PluginManager.registerEvents registers. */
public interface Listener {
}

// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's runTaskAsynchronously returns a BukkitTask; this one returns nothing.
 */
public interface BukkitScheduler {
    /** Runs the task on a background thread. */
    void runTaskAsynchronously(Plugin plugin, Runnable task);
}

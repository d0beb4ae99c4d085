// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Paper's runNow returns the ScheduledTask it schedules; this stub's returns nothing.
 */
public interface AsyncScheduler {
    /** Runs the task on a background thread at once. */
    void runNow(Plugin plugin, Consumer<ScheduledTask> task);
}

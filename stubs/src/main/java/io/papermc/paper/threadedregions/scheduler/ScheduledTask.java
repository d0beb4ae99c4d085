// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to an AsyncScheduler. */
public interface ScheduledTask {
}

package com.branovo.veilcollector.paper.scheduler;

import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks off the server thread and lets disable wait for tasks still in flight.
 *
 * <p>Paper's {@code AsyncScheduler} is used where available, otherwise Bukkit's async
 * scheduler. Once the plugin is disabled, tasks run directly on the calling thread.
 */
public final class PluginAsyncExecutor {
  private final Plugin plugin;
  /**
   * The party count starts at 1 for the owner, who arrives in awaitPending. Each scheduled task
   * adds one party until it finishes.
   */
  private final Phaser inFlightTasks = new Phaser(1);

  public PluginAsyncExecutor(Plugin plugin) {
    this.plugin = plugin;
  }

  public void runAsync(Runnable task) {
    // A disabled plugin can no longer schedule tasks, so work such as final saves runs inline.
    if (!plugin.isEnabled()) {
      task.run();
      return;
    }

    // The task is registered before scheduling, so it cannot finish and deregister before it has
    // been counted.
    inFlightTasks.register();
    try {
      if (!scheduleViaAsyncScheduler(task)) {
        scheduleViaBukkitScheduler(task);
      }
    } catch (RuntimeException | Error throwable) {
      inFlightTasks.arriveAndDeregister();
      throw throwable;
    }
  }

  public void awaitPending(long timeoutMillis) {
    // The owner arrives without deregistering, so the phase advances once the last task
    // deregisters.
    int phase = inFlightTasks.arrive();
    try {
      inFlightTasks.awaitAdvanceInterruptibly(phase, timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
    } catch (TimeoutException exception) {
      // Stop waiting once the timeout has passed; remaining tasks keep running.
    }
  }

  private boolean scheduleViaAsyncScheduler(Runnable task) {
    try {
      // This needs Paper's AsyncScheduler; a LinkageError means the server lacks it.
      Bukkit.getAsyncScheduler().runNow(plugin, ignored -> executeTracked(task));
      return true;
    } catch (LinkageError | UnsupportedOperationException ignored) {
      return false;
    }
  }

  private void scheduleViaBukkitScheduler(Runnable task) {
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> executeTracked(task));
  }

  private void executeTracked(Runnable task) {
    try {
      task.run();
    } finally {
      inFlightTasks.arriveAndDeregister();
    }
  }
}

// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    /** Paper's API: throws UnsupportedOperationException on a server without it. */
    String getMinecraftVersion();

    String getBukkitVersion();

    PluginManager getPluginManager();

    /** Paper's API: throws UnsupportedOperationException on a server without it. */
    AsyncScheduler getAsyncScheduler();

    BukkitScheduler getScheduler();
}

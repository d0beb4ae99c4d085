// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server, which sets itself here when it starts. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server running) {
        // Bukkit throws when a server is set twice; this stub just replaces it.
        server = running;
    }

    public static String getName() {
        return server.getName();
    }

    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}

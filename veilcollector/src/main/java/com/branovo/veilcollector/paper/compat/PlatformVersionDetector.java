package com.branovo.veilcollector.paper.compat;

import org.bukkit.Bukkit;

/** Reads the Minecraft version, falling back to the Bukkit version where the Paper API is missing. */
public final class PlatformVersionDetector {
  private PlatformVersionDetector() {}

  public static String detectMinecraftVersion() {
    // getMinecraftVersion exists only in the Paper API; on plain Bukkit the call fails to link, so
    // the fallback is used.
    try {
      return Bukkit.getMinecraftVersion();
    } catch (LinkageError | UnsupportedOperationException ignored) {
      return Bukkit.getBukkitVersion();
    }
  }
}

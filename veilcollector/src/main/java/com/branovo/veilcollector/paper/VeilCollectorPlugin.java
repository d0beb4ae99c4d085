/*
 * Bukkit plugin entry point. On enable it writes the default config and stops if the server
 * version is too old. Otherwise it loads stored player settings into one concurrent map, which it
 * hands to both the pickup listener and the vc command. The async executor also backs the
 * repository. On disable the plugin waits a bounded time for that executor's pending work.
 */
package com.branovo.veilcollector.paper;

import com.branovo.veilcollector.compat.ServerCompatibility.ServerFamily;
import com.branovo.veilcollector.compat.ServerCompatibility.VersionStatus;
import com.branovo.veilcollector.model.PlayerSettings;
import com.branovo.veilcollector.paper.command.MessageFormatter;
import com.branovo.veilcollector.paper.command.VeilCollectorCommand;
import com.branovo.veilcollector.paper.compat.PlatformVersionDetector;
import com.branovo.veilcollector.paper.listener.PickupFilterListener;
import com.branovo.veilcollector.paper.scheduler.PluginAsyncExecutor;
import com.branovo.veilcollector.paper.storage.PlayerSettingsRepository;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import static com.branovo.veilcollector.VeilCollectorConstants.MAXIMUM_TESTED_VERSION;
import static com.branovo.veilcollector.VeilCollectorConstants.MINIMUM_VERSION;
import static com.branovo.veilcollector.compat.ServerCompatibility.checkVersion;
import static com.branovo.veilcollector.compat.ServerCompatibility.serverFamily;

public final class VeilCollectorPlugin extends JavaPlugin {
    /**
     * Upper bound in milliseconds on how long onDisable blocks waiting for pending async work.
     */
    private static final long SHUTDOWN_FLUSH_TIMEOUT_MS = 3000L;
    private PluginAsyncExecutor asyncExecutor;

    @Override
    public void onEnable() {
        // Runs before the compatibility check, so the config file exists even when the plugin
        // disables itself.
        saveDefaultConfig();

        if (!checkServerCompatibility()) {
            // By this point checkServerCompatibility has already disabled the plugin, and
            // asyncExecutor stays null.
            return;
        }

        asyncExecutor = new PluginAsyncExecutor(this);
        // This single map instance is passed to both the listener and the command, so they read
        // and change the same settings.
        Map<UUID, PlayerSettings> playerSettings = new ConcurrentHashMap<>();

        PlayerSettingsRepository repository = new PlayerSettingsRepository(getDataFolder(), getLogger(), asyncExecutor);
        // load() returns its result directly, so settings are in place before the listener is
        // registered.
        playerSettings.putAll(repository.load());

        getServer().getPluginManager().registerEvents(new PickupFilterListener(playerSettings), this);

        PluginCommand command = getCommand("vc");
        if (command == null) {
            // A missing command entry is a packaging error, so enabling fails loudly here.
            throw new IllegalStateException("vc command is missing from plugin.yml");
        }

        VeilCollectorCommand executor = new VeilCollectorCommand(
            playerSettings,
            repository,
            new MessageFormatter(this)
        );
        command.setExecutor(executor);
        // The same object serves as both the executor and the tab completer.
        command.setTabCompleter(executor);
        getLogger().info("VeilCollector v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // The executor is null when enabling stopped at the compatibility check, so there is
        // nothing to wait for.
        if (asyncExecutor != null) {
            asyncExecutor.awaitPending(SHUTDOWN_FLUSH_TIMEOUT_MS);
        }
    }

    private boolean checkServerCompatibility() {
        String platformName = Bukkit.getName();
        String minecraftVersion = PlatformVersionDetector.detectMinecraftVersion();
        VersionStatus versionStatus = checkVersion(
            minecraftVersion,
            MINIMUM_VERSION,
            MAXIMUM_TESTED_VERSION
        );

        // Only TOO_OLD stops the plugin. Newer or unparseable versions log a warning and enabling
        // continues.
        if (versionStatus == VersionStatus.TOO_OLD) {
            getLogger().severe("Minecraft version " + minecraftVersion
                + " is unsupported. Minimum required version is " + MINIMUM_VERSION + ".");
            getServer().getPluginManager().disablePlugin(this);
            return false;
        }

        if (versionStatus == VersionStatus.NEWER_THAN_TESTED) {
            getLogger().warning("Minecraft version " + minecraftVersion
                + " is newer than tested maximum " + MAXIMUM_TESTED_VERSION + ".");
        } else if (versionStatus == VersionStatus.UNKNOWN) {
            getLogger().warning("Unable to determine Minecraft version '" + minecraftVersion + "'.");
        } else {
            getLogger().info("Minecraft " + minecraftVersion
                + " is within the supported range " + MINIMUM_VERSION + " to " + MAXIMUM_TESTED_VERSION + ".");
        }

        ServerFamily family = serverFamily(platformName);
        // Unrecognized platforms are still allowed, and the raw platform name is logged instead of
        // a family.
        if (family == ServerFamily.UNVERIFIED) {
            getLogger().info("Detected server software: " + platformName + ".");
        } else {
            getLogger().info("Detected " + family.displayName() + " server.");
        }
        return true;
    }
}

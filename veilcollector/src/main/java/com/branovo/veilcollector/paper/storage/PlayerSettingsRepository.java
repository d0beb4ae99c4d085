/*
 * Persists per-player filter settings in one YAML file, players.yml, keyed by player UUID. load
 * reads every entry into PlayerSettings, logging and skipping keys that are not UUIDs and items
 * that do not parse. saveSync rewrites only one player's entry, and saveAsync runs saveSync in a
 * task on the plugin's executor. Both load and saveSync hold fileLock, so a read never overlaps a
 * write and two saves cannot drop each other's entries.
 */
package com.branovo.veilcollector.paper.storage;

import com.branovo.veilcollector.model.FilterMode;
import com.branovo.veilcollector.model.PlayerSettings;
import com.branovo.veilcollector.paper.filter.MaterialFilters;
import com.branovo.veilcollector.paper.scheduler.PluginAsyncExecutor;
import com.branovo.veilcollector.storage.AtomicFileWriter;
import com.branovo.veilcollector.storage.PlayerDataRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PlayerSettingsRepository {
    private final File dataFile;

    private final Path dataPath;

    private final Path temporaryPath;

    private final Logger logger;

    private final PluginAsyncExecutor asyncExecutor;

    /**
     * Guards both the read in load and the read-modify-write in saveSync; without it, two
     * concurrent saves could each read the old file, and the later write would lose the other
     * player's change.
     */
    private final Object fileLock = new Object();

    public PlayerSettingsRepository(File dataFolder, Logger logger, PluginAsyncExecutor asyncExecutor) {
        this.dataFile = new File(dataFolder, "players.yml");
        this.dataPath = this.dataFile.toPath();
        this.temporaryPath = new File(dataFolder, "players.yml.tmp").toPath();
        this.logger = logger;
        this.asyncExecutor = asyncExecutor;
    }

    /**
     * Returns a new map on every call, and an absent file yields an empty map. The stored name key
     * is never read back.
     */
    public Map<UUID, PlayerSettings> load() {
        synchronized (this.fileLock) {
            Map<UUID, PlayerSettings> players = new HashMap<>();
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.dataFile);
            for (String key : yaml.getKeys(false)) {
                UUID id;
                try {
                    id = UUID.fromString(key);
                } catch (IllegalArgumentException exception) {
                    this.logger.warning("Ignoring invalid player data key: " + key);
                    continue;
                }
                // A key whose value is a plain value rather than a section holds no settings and
                // is dropped.
                ConfigurationSection section = yaml.getConfigurationSection(key);
                if (section == null)
                    continue;
                PlayerSettings settings = new PlayerSettings();
                settings.setEnabled(section.getBoolean("enabled", false));
                // A missing or unrecognised mode falls back to WHITELIST, and a missing enabled
                // flag means false.
                settings.setMode(FilterMode.fromString(section.getString("mode"), FilterMode.WHITELIST));
                for (String itemName : section.getStringList("items")) {
                    Material material = MaterialFilters.parseItem(itemName);
                    if (material == null) {
                        this.logger.warning("Ignoring invalid item '" + itemName + "' for player " + key);
                        continue;
                    }
                    // What is kept is the id of the parsed material, not the raw string from the
                    // file.
                    settings.addItem(MaterialFilters.toItemId(material));
                }
                players.put(id, settings);
            }
            return players;
        }
    }

    /**
     * The callback, if not null, receives saveSync's result in the same task once the write has
     * finished or failed.
     */
    public void saveAsync(PlayerDataRecord record, Consumer<Boolean> callback) {
        this.asyncExecutor.runAsync(() -> {
            boolean saved = saveSync(record);
            if (callback != null)
                callback.accept(saved);
        });
    }

    public boolean saveSync(PlayerDataRecord record) {
        synchronized (this.fileLock) {
            String path = record.playerId().toString();
            // Re-reading the file under the lock keeps every other player's entry. Only this
            // player's four keys are replaced. A file that cannot be read is left as it is.
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                // With no file yet, saving starts from an empty configuration, so the first save
                // creates players.yml holding just this player.
                if (this.dataFile.isFile())
                    yaml.load(this.dataFile);
            } catch (IOException | InvalidConfigurationException exception) {
                this.logger.severe("Could not save player filters: " + exception.getMessage());
                return false;
            }
            yaml.set(path + ".name", record.playerName());
            yaml.set(path + ".enabled", record.enabled());
            // The mode is written by its id so that FilterMode.fromString in load can read it
            // back.
            yaml.set(path + ".mode", record.mode().id());
            yaml.set(path + ".items", record.items());
            try {
                // The whole document is serialised and passed to the writer along with the target
                // path and the players.yml.tmp path.
                AtomicFileWriter.writeUtf8(this.dataPath, this.temporaryPath, yaml.saveToString());
                return true;
            } catch (IOException exception) {
                this.logger.severe("Could not save player filters: " + exception.getMessage());
                return false;
            }
        }
    }
}

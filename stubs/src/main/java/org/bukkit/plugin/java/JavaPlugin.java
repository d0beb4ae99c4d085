// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The base class of a plugin's main class; the server hands it its parts through init. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private URLClassLoader jar;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private YamlConfiguration config;
    private volatile boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger,
            URLClassLoader jar) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.jar = jar;
        description.getCommands().forEach(name -> commands.put(name, new PluginCommand(name, this)));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the server: switches the plugin and runs onEnable or onDisable on a change. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final Server getServer() {
        return server;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** A command that plugin.yml declares, or null. */
    public final PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        // Bukkit's saveResource throws IllegalArgumentException when the jar has no config.yml;
        // here jarConfig throws NullPointerException.
        try (InputStream in = jarConfig().openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The data folder's config.yml, with the jar's copy filling in missing keys. */
    public YamlConfiguration getConfig() {
        if (config == null) {
            YamlConfiguration defaults = new YamlConfiguration();
            // Bukkit's getConfig works without defaults when the jar has no config.yml; this stub
            // throws from jarConfig instead.
            try (InputStream in = jarConfig().openStream()) {
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            config.setDefaults(defaults);
        }
        return config;
    }

    private URL jarConfig() {
        return Objects.requireNonNull(jar.findResource("config.yml"), "config.yml is missing from the plugin jar");
    }
}

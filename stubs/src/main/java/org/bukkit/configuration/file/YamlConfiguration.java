// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written to YAML text, through SnakeYAML. */
public class YamlConfiguration extends ConfigurationSection {
    /** A missing, unreadable or malformed file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            // Bukkit logs the failure at SEVERE; this stub drops it silently.
            configuration.values.clear();
        }
        return configuration;
    }

    /** Reads the file; a missing or unreadable file throws IOException, malformed YAML the other. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try {
            loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
    }

    /**
     * Bukkit's loadFromString throws the checked InvalidConfigurationException; here bad text or a
     * non-map top level throws an unchecked YAMLException, which only load converts.
     */
    public void loadFromString(String text) {
        Object loaded = new Yaml().load(text);
        if (loaded instanceof Map<?, ?> map) {
            copy(map, this);
        } else if (loaded != null) {
            throw new YAMLException("Top level is not a map.");
        }
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(plain(this));
    }

    public void save(File file) throws IOException {
        // Bukkit creates the file's missing parent folders first; this stub does not, so writing
        // into a missing folder fails.
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static void copy(Map<?, ?> map, ConfigurationSection section) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                ConfigurationSection childSection = new ConfigurationSection();
                copy(child, childSection);
                section.set(String.valueOf(key), childSection);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection child ? plain(child)
                : value instanceof List<?> list ? new ArrayList<>(list) : value);
        }
        return map;
    }
}

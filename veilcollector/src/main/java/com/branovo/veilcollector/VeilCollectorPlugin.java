/*
 * A Bukkit plugin that lets each player filter which item pickups go through, based on a personal
 * list of item types used as a whitelist or a blacklist. Settings live in an in-memory map keyed
 * by player UUID. That map is filled from players.yml when the plugin is enabled, and each /vc
 * subcommand that changes it rewrites only that player's section on disk. If the save fails, the
 * in-memory change is undone, so memory and file stay in step. The pickup listener and tab
 * completion only read the map; entries are created only by command handling or by loading.
 */
package com.branovo.veilcollector;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as the plugin, the pickup listener, the /vc executor and its tab completer,
 * so all handlers share the same fields.
 */
public final class VeilCollectorPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * WHITELIST lets through only listed types; BLACKLIST blocks listed types and lets everything
     * else through.
     */
    private enum FilterMode { WHITELIST, BLACKLIST }

    /**
     * Preset behind the words "ore" and "ores": 32 ore blocks, raw drops, ingots and gems. preset
     * returns this shared set itself, and callers only iterate it.
     */
    private static final Set<Material> ORES = EnumSet.of(
            Material.COAL, Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.RAW_IRON, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE, Material.IRON_INGOT,
            Material.RAW_COPPER, Material.COPPER_INGOT, Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.RAW_GOLD, Material.GOLD_INGOT, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.GOLD_NUGGET, Material.NETHER_GOLD_ORE,
            Material.REDSTONE, Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
            Material.LAPIS_LAZULI, Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.DIAMOND, Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD, Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.QUARTZ, Material.NETHER_QUARTZ_ORE, Material.ANCIENT_DEBRIS
    );

    /**
     * Preset behind the word "stones", handled the same way as ORES.
     */
    private static final Set<Material> STONES = EnumSet.of(
            Material.STONE, Material.COBBLESTONE, Material.DEEPSLATE, Material.COBBLED_DEEPSLATE,
            Material.ANDESITE, Material.GRANITE, Material.DIORITE
    );

    /**
     * Per-player filter state. Entries come from loadPlayerData or from settingsFor, and nothing
     * removes them.
     */
    private final Map<UUID, PlayerSettings> playerSettings = new HashMap<>();
    /**
     * Assigned in loadPlayerData; savePlayerSettings needs it to be non-null.
     */
    private File dataFile;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml if none exists, so msg can read messages.prefix; msg falls
        // back to a built-in prefix when the key is absent.
        saveDefaultConfig();
        // Loading runs before the listener and command are registered, so handlers see stored
        // settings and dataFile is set before any save.
        loadPlayerData();
        getServer().getPluginManager().registerEvents(this, this);
        // Stops enabling with a clear message instead of a NullPointerException on the calls
        // below.
        if (getCommand("vc") == null) throw new IllegalStateException("vc command is missing from plugin.yml");
        getCommand("vc").setExecutor(this);
        getCommand("vc").setTabCompleter(this);
        getLogger().info("VeilCollector v" + getDescription().getVersion() + " enabled.");
    }

    /**
     * HIGHEST priority runs this after lower-priority listeners, and ignoreCancelled skips pickups
     * already cancelled. The handler only ever cancels and never un-cancels.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        // Pickups by mobs and other non-player entities are not touched.
        if (!(event.getEntity() instanceof Player player)) return;
        PlayerSettings settings = playerSettings.get(player.getUniqueId());
        // Without this guard, an empty whitelist would block every pickup; an empty list, a
        // disabled filter or a player with no entry all mean normal pickups.
        if (settings == null || !settings.enabled || settings.materials.isEmpty()) return;
        boolean listed = settings.materials.contains(event.getItem().getItemStack().getType());
        // Example: whitelist {DIAMOND} and picking up COBBLESTONE gives listed=false, so the
        // pickup is cancelled. Blacklist {COBBLESTONE} with the same item gives listed=true, so it
        // is also cancelled.
        boolean shouldPickup = settings.mode == FilterMode.WHITELIST ? listed : !listed;
        if (!shouldPickup) event.setCancelled(true);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg("&cThis command can only be used by a player."));
            return true;
        }
        if (!player.hasPermission("veilcollector.use")) {
            player.sendMessage(msg("&cYou don't have permission to use VeilCollector."));
            return true;
        }
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }
        // Creates a default in-memory entry on first use, even for list or an unknown subcommand;
        // it reaches disk only when a change is saved.
        PlayerSettings settings = settingsFor(player);
        // Locale.ROOT keeps matching independent of the server's default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> addMaterials(player, settings, args);
            case "remove" -> removeMaterials(player, settings, args);
            case "list" -> sendList(player, settings);
            case "clear" -> {
                if (args.length != 1) {
                    player.sendMessage(msg("&eUsage: /vc clear"));
                    return true;
                }
                // Snapshot for rollback. The empty case uses noneOf because
                // EnumSet.copyOf(Collection) rejects empty collections that are not EnumSets.
                Set<Material> previous = settings.materials.isEmpty()
                        ? EnumSet.noneOf(Material.class)
                        : EnumSet.copyOf(settings.materials);
                settings.materials.clear();
                if (!savePlayerSettings(player, settings)) {
                    // Restores the old list so memory keeps matching the file that failed to
                    // update.
                    settings.materials.addAll(previous);
                    player.sendMessage(msg("&cCould not save your filter. Check the server log."));
                    return true;
                }
                player.sendMessage(msg("&aYour filter list is now empty."));
            }
            case "enable" -> setEnabled(player, settings, true, args.length);
            case "disable" -> setEnabled(player, settings, false, args.length);
            case "mode" -> setMode(player, settings, args);
            default -> sendHelp(player);
        }
        // Every path returns true, so Bukkit never prints the plugin.yml usage text; usage is sent
        // by the handlers instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The first argument completes to a subcommand name, filtered by the typed prefix.
            return matching(List.of("add", "remove", "list", "clear", "enable", "disable", "mode"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
            List<String> suggestions = new ArrayList<>(List.of("ore", "ores", "stones"));
            // Suggests every item material, including the ones in neither preset, as a lowercase
            // enum name; parseItem accepts these names back.
            for (Material material : Material.values()) {
                if (material.isItem() && !material.isAir()) suggestions.add(material.name().toLowerCase(Locale.ROOT));
            }
            return matching(suggestions, args[1]);
        }
        // Suggests only types already in the player's list; non-player senders get nothing.
        if (args.length == 2 && args[0].equalsIgnoreCase("remove") && sender instanceof Player player) {
            PlayerSettings settings = playerSettings.get(player.getUniqueId());
            // Uses get rather than settingsFor, so tab completion never creates an entry.
            if (settings == null) return List.of();
            return matching(settings.materials.stream()
                    .map(material -> material.name().toLowerCase(Locale.ROOT)).toList(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("mode")) {
            return matching(List.of("whitelist", "blacklist"), args[1]);
        }
        return List.of();
    }

    /**
     * Preset names are tried first, then a single item name. Only types that were newly added are
     * recorded, so a failed save removes exactly those and keeps types that were already present.
     * Example: with DIAMOND already listed, "add ores" adds 31 of the 32 types and reports 31.
     */
    private void addMaterials(Player player, PlayerSettings settings, String[] args) {
        if (args.length != 2) {
            player.sendMessage(msg("&eUsage: /vc add <item|ore|ores|stones>"));
            return;
        }
        Set<Material> additions = preset(args[1]);
        if (additions == null) {
            Material material = parseItem(args[1]);
            if (material == null) {
                player.sendMessage(msg("&cUnknown item. Use a Minecraft item name, like diamond or ancient_debris."));
                return;
            }
            additions = EnumSet.of(material);
        }
        Set<Material> addedMaterials = EnumSet.noneOf(Material.class);
        for (Material material : additions) {
            if (settings.materials.add(material)) addedMaterials.add(material);
        }
        int added = addedMaterials.size();
        // The file is written even when added is 0.
        if (!savePlayerSettings(player, settings)) {
            settings.materials.removeAll(addedMaterials);
            player.sendMessage(msg("&cCould not save your filter. Check the server log."));
            return;
        }
        player.sendMessage(msg(added == 0 ? "&eThose items are already in your filter list."
                : "&aAdded &f" + added + " &aitem type(s) to your filter."));
    }

    /**
     * Mirrors addMaterials. It records only the types that were actually present and removed, so
     * rollback re-adds exactly those.
     */
    private void removeMaterials(Player player, PlayerSettings settings, String[] args) {
        if (args.length != 2) {
            player.sendMessage(msg("&eUsage: /vc remove <item|ore|ores|stones>"));
            return;
        }
        Set<Material> removals = preset(args[1]);
        if (removals == null) {
            Material material = parseItem(args[1]);
            if (material == null) {
                player.sendMessage(msg("&cUnknown item. Use a Minecraft item name, like diamond or ancient_debris."));
                return;
            }
            removals = EnumSet.of(material);
        }
        Set<Material> removedMaterials = EnumSet.noneOf(Material.class);
        for (Material material : removals) {
            if (settings.materials.remove(material)) removedMaterials.add(material);
        }
        int removed = removedMaterials.size();
        if (!savePlayerSettings(player, settings)) {
            settings.materials.addAll(removedMaterials);
            player.sendMessage(msg("&cCould not save your filter. Check the server log."));
            return;
        }
        player.sendMessage(msg(removed == 0 ? "&eNone of those items were in your filter list."
                : "&aRemoved &f" + removed + " &aitem type(s) from your filter."));
    }

    /**
     * Prints the status and mode line first. Items are sorted by enum name and joined with colour
     * codes; for example {STONE, DIAMOND} becomes "diamond, stone".
     */
    private void sendList(Player player, PlayerSettings settings) {
        player.sendMessage(msg("&7Status: " + (settings.enabled ? "&aEnabled" : "&cDisabled")
                + " &8| &7Mode: &f" + settings.mode.name().toLowerCase(Locale.ROOT)));
        if (settings.materials.isEmpty()) {
            player.sendMessage(msg("&7Your filter list is empty."));
            player.sendMessage(msg("&eAn empty list means normal pickups; add an item to start filtering."));
            return;
        }
        String items = settings.materials.stream()
                .sorted(Comparator.comparing(Enum::name)).map(material -> material.name().toLowerCase(Locale.ROOT))
                .reduce((first, second) -> first + "&7, &f" + second).orElse("");
        player.sendMessage(msg("&7Filter items (&f" + settings.materials.size() + "&7): &f" + items));
    }

    /**
     * argumentCount is args.length, which includes the subcommand itself, so 1 means no extra
     * words were given.
     */
    private void setEnabled(Player player, PlayerSettings settings, boolean enabled, int argumentCount) {
        if (argumentCount != 1) {
            player.sendMessage(msg("&eUsage: /vc " + (enabled ? "enable" : "disable")));
            return;
        }
        // Kept so a failed save can put the flag back.
        boolean previous = settings.enabled;
        settings.enabled = enabled;
        if (!savePlayerSettings(player, settings)) {
            settings.enabled = previous;
            player.sendMessage(msg("&cCould not save your settings. Check the server log."));
            return;
        }
        player.sendMessage(msg(enabled ? "&aVeilCollector is enabled."
                : "&eVeilCollector is disabled; pickups are back to normal."));
    }

    private void setMode(Player player, PlayerSettings settings, String[] args) {
        // Case-insensitive check, so "WhiteList" is accepted; any other word only prints usage.
        if (args.length != 2 || (!args[1].equalsIgnoreCase("whitelist") && !args[1].equalsIgnoreCase("blacklist"))) {
            player.sendMessage(msg("&eUsage: /vc mode <whitelist|blacklist>"));
            return;
        }
        FilterMode previous = settings.mode;
        // The check above guarantees args[1] is one of the two mode words.
        settings.mode = args[1].equalsIgnoreCase("whitelist") ? FilterMode.WHITELIST : FilterMode.BLACKLIST;
        if (!savePlayerSettings(player, settings)) {
            settings.mode = previous;
            player.sendMessage(msg("&cCould not save your settings. Check the server log."));
            return;
        }
        player.sendMessage(msg("&aFilter mode set to &f" + settings.mode.name().toLowerCase(Locale.ROOT) + "&a."));
    }

    private void sendHelp(Player player) {
        player.sendMessage(msg("&b&lVeilCollector &7commands"));
        player.sendMessage(msg("&f/vc add <item|ore|ores|stones> &7- add items to your filter"));
        player.sendMessage(msg("&f/vc remove <item|ore|ores|stones> &7- remove items from your filter"));
        player.sendMessage(msg("&f/vc list &7- show status, mode, and filter"));
        player.sendMessage(msg("&f/vc clear &7- empty your filter"));
        player.sendMessage(msg("&f/vc enable|disable &7- toggle filtering"));
        player.sendMessage(msg("&f/vc mode <whitelist|blacklist> &7- choose how the list is used"));
    }

    /**
     * New entries default to disabled, whitelist and an empty list, and exist only in memory until
     * a save.
     */
    private PlayerSettings settingsFor(Player player) {
        return playerSettings.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerSettings());
    }

    private boolean savePlayerSettings(Player player, PlayerSettings settings) {
        String path = player.getUniqueId().toString();
        // Reloads the whole file so other players' entries are kept; only this player's section is
        // rewritten. A missing file loads as empty; a file that cannot be read is left as it is.
        YamlConfiguration updatedData = new YamlConfiguration();
        try {
            if (dataFile.isFile()) updatedData.load(dataFile);
        } catch (IOException | InvalidConfigurationException exception) {
            getLogger().severe("Could not save player filters: " + exception.getMessage());
            return false;
        }
        // The name is stored for readability of the file; loadPlayerData does not read it back.
        updatedData.set(path + ".name", player.getName());
        updatedData.set(path + ".enabled", settings.enabled);
        updatedData.set(path + ".mode", settings.mode.name().toLowerCase(Locale.ROOT));
        // Stored as uppercase enum names sorted alphabetically, so the file content is stable;
        // loadPlayerData turns them back into materials through parseItem.
        updatedData.set(path + ".items", settings.materials.stream().map(Material::name).sorted().toList());
        // The full file is written to a temporary file in the same folder and then moved over
        // players.yml, so a failed write leaves the previous file in place.
        File temporaryFile = new File(getDataFolder(), "players.yml.tmp");
        try {
            updatedData.save(temporaryFile);
            try {
                // An atomic replace is used when the file system supports it; otherwise it falls
                // back to a plain replacing move.
                Files.move(temporaryFile.toPath(), dataFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporaryFile.toPath(), dataFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            getLogger().severe("Could not save player filters: " + exception.getMessage());
            try {
                Files.deleteIfExists(temporaryFile.toPath());
            } catch (IOException cleanupException) {
                exception.addSuppressed(cleanupException);
                getLogger().severe("Could not remove temporary player data file: "
                        + cleanupException.getMessage());
            }
            return false;
        }
    }

    /**
     * loadConfiguration yields an empty configuration when the file is missing. Each top-level key
     * must be a UUID that holds a section. Bad keys and unknown item names are skipped with a
     * warning, and the rest of that player's data is kept.
     */
    private void loadPlayerData() {
        dataFile = new File(getDataFolder(), "players.yml");
        YamlConfiguration storedData = YamlConfiguration.loadConfiguration(dataFile);
        for (String id : storedData.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Ignoring invalid player data key: " + id);
                continue;
            }
            ConfigurationSection section = storedData.getConfigurationSection(id);
            if (section == null) continue;
            PlayerSettings settings = new PlayerSettings();
            // Missing values fall back to the same defaults as a new PlayerSettings.
            settings.enabled = section.getBoolean("enabled", false);
            String mode = section.getString("mode", "whitelist");
            // Any mode other than "blacklist", in any case, including a typo, loads as whitelist.
            settings.mode = "blacklist".equalsIgnoreCase(mode) ? FilterMode.BLACKLIST : FilterMode.WHITELIST;
            for (String itemName : section.getStringList("items")) {
                Material material = parseItem(itemName);
                if (material == null) {
                    getLogger().warning("Ignoring invalid item '" + itemName + "' for player " + id);
                    continue;
                }
                settings.materials.add(material);
            }
            playerSettings.put(uuid, settings);
        }
    }

    /**
     * Returns null for anything that is not a preset word, which tells callers to try parseItem
     * instead.
     */
    private Set<Material> preset(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "ore", "ores" -> ORES;
            case "stones" -> STONES;
            default -> null;
        };
    }

    /**
     * Example: " minecraft:Ancient Debris " is trimmed and lowercased, the namespace is stripped,
     * and spaces become underscores, giving "ancient_debris" and ANCIENT_DEBRIS. Materials with no
     * item form, and air, return null.
     */
    private Material parseItem(String name) {
        String normalized = name.trim().toLowerCase(Locale.ROOT)
        .replace("minecraft:", "").replace(' ', '_').replace('-', '_');
        Material material = Material.matchMaterial(normalized);
        return material != null && material.isItem() && !material.isAir() ? material : null;
    }

    /**
     * Matching lowercases only the typed input, so candidate values must already be lowercase. For
     * example, "di" matches "disable" and "diamond", returned sorted.
     */
    private List<String> matching(List<String> values, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.startsWith(prefix)).sorted().toList();
    }

    /**
     * Reads the prefix from config on every call, then translates & colour codes in both the
     * prefix and the text.
     */
    private String msg(String text) {
        String prefix = getConfig().getString("messages.prefix", "&8[&bVeilCollector&8] &r");
        return ChatColor.translateAlternateColorCodes('&', prefix + text);
    }

    /**
     * Mutable holder that commands change in place; the enum set gives fast contains checks during
     * pickup events.
     */
    private static final class PlayerSettings {
        private boolean enabled;
        private FilterMode mode = FilterMode.WHITELIST;
        private final Set<Material> materials = EnumSet.noneOf(Material.class);
    }
}

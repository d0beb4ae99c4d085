/*
 * Handles the /vc player command and its tab completion by editing per-player filter settings kept
 * in a map keyed by UUID. onCommand rejects non-players and players without the use permission,
 * then fetches or creates the player's settings and dispatches on the first argument. Handlers
 * check their argument count first. The ones that change settings edit the object in place, queue
 * an asynchronous save of a record built from it, and report the result through the formatter.
 */
package com.branovo.veilcollector.paper.command;

import com.branovo.veilcollector.model.FilterMode;
import com.branovo.veilcollector.model.PlayerSettings;
import com.branovo.veilcollector.paper.filter.MaterialFilters;
import com.branovo.veilcollector.paper.storage.PlayerSettingsRepository;
import com.branovo.veilcollector.storage.PlayerDataRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import static com.branovo.veilcollector.VeilCollectorConstants.USE_PERMISSION;

public final class VeilCollectorCommand implements CommandExecutor, TabCompleter {
  /**
   * Entries are added here on command use but never removed by this class.
   */
  private final Map<UUID, PlayerSettings> playerSettings;
  private final PlayerSettingsRepository repository;
  private final MessageFormatter messages;

  public VeilCollectorCommand(
      Map<UUID, PlayerSettings> playerSettings,
      PlayerSettingsRepository repository,
      MessageFormatter messages) {
    this.playerSettings = playerSettings;
    this.repository = repository;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!(sender instanceof Player player)) {
      messages.send(sender, "&cThis command can only be used by a player.");
      return true;
    }
    if (!player.hasPermission(USE_PERMISSION)) {
      messages.send(player, "&cYou don't have permission to use VeilCollector.");
      return true;
    }
    if (args.length == 0) {
      sendHelp(player);
      return true;
    }

    // Runs before dispatch, so even an unknown subcommand that only shows help leaves an entry for
    // this player in the map.
    PlayerSettings settings = settingsFor(player);
    // The root locale keeps matching independent of the server locale; under a Turkish default
    // locale, "LIST" would otherwise lowercase to a dotless-i form and fall through to help.
    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "add" -> modifyMaterials(player, settings, args, true);
      case "remove" -> modifyMaterials(player, settings, args, false);
      case "list" -> sendList(player, settings);
      case "clear" -> clearMaterials(player, settings, args);
      case "enable" -> setEnabled(player, settings, true, args.length);
      case "disable" -> setEnabled(player, settings, false, args.length);
      case "mode" -> setMode(player, settings, args);
      default -> sendHelp(player);
    }
    // Returns true on every path, so Bukkit never prints its own usage text; each handler reports
    // usage errors itself.
    return true;
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String alias, String[] args) {
    if (args.length == 1) {
      return matching(List.of("add", "remove", "list", "clear", "enable", "disable", "mode"), args[0]);
    }
    if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
      // Presets are added first, but the sort in matching reorders everything alphabetically.
      // Every Material is scanned on each completion request.
      List<String> suggestions = new ArrayList<>(List.of("ore", "ores", "stones"));
      for (Material material : Material.values()) {
        if (MaterialFilters.isFilterableItem(material)) {
          suggestions.add(MaterialFilters.toItemId(material));
        }
      }
      return matching(suggestions, args[1]);
    }
    // Suggests only ids already in the player's list. It uses get rather than settingsFor, so
    // completing never creates settings.
    if (args.length == 2
        && args[0].equalsIgnoreCase("remove")
        && sender instanceof Player player) {
      PlayerSettings settings = playerSettings.get(player.getUniqueId());
      if (settings == null) {
        return List.of();
      }
      return matching(settings.snapshotItemIds(), args[1]);
    }
    if (args.length == 2 && args[0].equalsIgnoreCase("mode")) {
      return matching(List.of("whitelist", "blacklist"), args[1]);
    }
    return List.of();
  }

  private void modifyMaterials(
      Player player, PlayerSettings settings, String[] args, boolean add) {
    String usage = add ? "add" : "remove";
    // Exactly one target is allowed, so input such as "add diamond ore" gets the usage line.
    if (args.length != 2) {
      messages.send(player, "&eUsage: /vc " + usage + " <item|ore|ores|stones>");
      return;
    }
    List<String> targets = resolveItemIds(args[1]);
    // Null means the name matched neither a preset nor an item. A preset whose items are all
    // absent from this build yields an empty list instead, which ends in the "nothing changed"
    // reply below.
    if (targets == null) {
      messages.send(player,
          "&cUnknown item. Use a Minecraft item name, like diamond or ancient_debris.");
      return;
    }

    // The size of the collection returned by addItems or removeItems is what gets reported as the
    // number of changed item types.
    int changed = add ? settings.addItems(targets).size() : settings.removeItems(targets).size();
    // Nothing is saved when nothing changed.
    if (changed == 0) {
      messages.send(
          player,
          add
              ? "&eThose items are already in your filter list."
              : "&eNone of those items were in your filter list.");
      return;
    }
    persistAsync(player, settings);
    messages.send(
        player,
        add
            ? "&aAdded &f" + changed + " &aitem type(s) to your filter."
            : "&aRemoved &f" + changed + " &aitem type(s) from your filter.");
  }

  /**
   * Resolves the command argument into concrete item IDs: a built-in preset expands to every one
   * of its resolvable items in this server build, a single item resolves to its lower-case
   * material name, and null means the name matched nothing at all.
   */
  private List<String> resolveItemIds(String input) {
    // Presets are checked before single items, so a preset name always expands to the preset even
    // if an item shares the name.
    Set<Material> preset = MaterialFilters.preset(input);
    if (preset != null) {
      // The ids come out in EnumSet order, which is Material declaration order.
      return preset.stream().map(MaterialFilters::toItemId).toList();
    }
    Material material = MaterialFilters.parseItem(input);
    return material != null ? List.of(MaterialFilters.toItemId(material)) : null;
  }

  private void clearMaterials(Player player, PlayerSettings settings, String[] args) {
    if (args.length != 1) {
      messages.send(player, "&eUsage: /vc clear");
      return;
    }
    // Clears and saves even when the list is already empty.
    settings.clearItems();
    persistAsync(player, settings);
    messages.send(player, "&aYour filter list is now empty.");
  }

  private void sendList(Player player, PlayerSettings settings) {
    messages.send(
        player,
        "&7Status: "
            + (settings.isEnabled() ? "&aEnabled" : "&cDisabled")
            + " &8| &7Mode: &f"
            + settings.getMode().id());
    // Taken once, so the count and the joined text below describe the same list.
    List<String> snapshot = settings.snapshotItemIds();
    if (snapshot.isEmpty()) {
      messages.send(player, "&7Your filter list is empty.");
      messages.send(
          player,
          "&eAn empty list means normal pickups; add an item to start filtering.");
      return;
    }
    // The separator carries its own color codes, so each id shows white after a gray comma;
    // "diamond, coal" renders as "&fdiamond&7, &fcoal".
    String items = String.join("&7, &f", snapshot);
    messages.send(player, "&7Filter items (&f" + snapshot.size() + "&7): &f" + items);
  }

  private void setEnabled(Player player, PlayerSettings settings, boolean enabled, int argumentCount) {
    if (argumentCount != 1) {
      messages.send(player, "&eUsage: /vc " + (enabled ? "enable" : "disable"));
      return;
    }
    // Saves even when the flag already had this value.
    settings.setEnabled(enabled);
    persistAsync(player, settings);
    messages.send(
        player,
        enabled ? "&aVeilCollector is enabled." : "&eVeilCollector is disabled; pickups are back to normal.");
  }

  private void setMode(Player player, PlayerSettings settings, String[] args) {
    // Too few or too many arguments and an unrecognised mode name all end in the usage message.
    // Parse is only called with exactly two arguments, and null is treated as failure.
    FilterMode mode = args.length == 2 ? FilterMode.parse(args[1]) : null;
    if (mode == null) {
      messages.send(player, "&eUsage: /vc mode <whitelist|blacklist>");
      return;
    }
    settings.setMode(mode);
    persistAsync(player, settings);
    messages.send(player, "&aFilter mode set to &f" + mode.id() + "&a.");
  }

  private void sendHelp(Player player) {
    messages.send(player, "&b&lVeilCollector &7commands");
    messages.send(player, "&f/vc add <item|ore|ores|stones> &7- add items to your filter");
    messages.send(player, "&f/vc remove <item|ore|ores|stones> &7- remove items from your filter");
    messages.send(player, "&f/vc list &7- show status, mode, and filter");
    messages.send(player, "&f/vc clear &7- empty your filter");
    messages.send(player, "&f/vc enable|disable &7- toggle filtering");
    messages.send(player, "&f/vc mode <whitelist|blacklist> &7- choose how the list is used");
  }

  private PlayerSettings settingsFor(Player player) {
    // New settings start from the PlayerSettings defaults and are only written to storage when a
    // later handler saves them.
    return playerSettings.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerSettings());
  }

  private void persistAsync(Player player, PlayerSettings settings) {
    // The record is built here, on the command's thread, before the save is queued.
    PlayerDataRecord snapshot =
        PlayerDataRecord.fromSettings(player.getUniqueId(), player.getName(), settings);
    repository.saveAsync(snapshot, null);
  }

  private List<String> matching(List<String> values, String input) {
    // Only the input is lowercased, so suggestions must already be lower-case to match. For
    // example, "DIA" becomes "dia" and matches "diamond" and "diamond_ore".
    String prefix = input.toLowerCase(Locale.ROOT);
    return values.stream().filter(value -> value.startsWith(prefix)).sorted().toList();
  }
}

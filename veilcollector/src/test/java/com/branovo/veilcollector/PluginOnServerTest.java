/*
 * Starts the plugin inside a StandInServer that writes to one in-memory buffer, then drives it
 * with console lines such as "Alex /vc add dirt", "Alex pickup stick", "Alex tab /vc " and "deny
 * Bob veilcollector.use". Each helper runs in order: start loads the plugin, run dispatches lines,
 * stop shuts down. Each returns only the output printed since the last read, so assertions see
 * just the effect of that step. All servers in a test share one temporary folder. Stopping and
 * starting again therefore works as a restart that reloads the config.yml and players.yml written
 * before.
 */
package com.branovo.veilcollector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Commands and pickups through the stand-in server, which loads the plugin as built in target/classes. */
class PluginOnServerTest {
    /**
     * The first help line as a player sees it. Chat sent to a player comes back prefixed with that
     * player's name in brackets.
     */
    private static final String HELP = "[Alex] [VeilCollector] VeilCollector commands\n";

    /**
     * A fresh server folder for each test, so saved player data never leaks between tests.
     */
    @TempDir
    Path folder;
    /**
     * Every server in a test prints into this buffer, and read drains it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /**
     * Loads the plugin from target/classes, so the classes and resources must already be built
     * there.
     */
    private String start(String name, String version) throws Exception {
        return start(name, version, new File("target/classes"));
    }

    private String start(String name, String version, File plugin) throws Exception {
        // A new server on the same folder each time. Settings saved by an earlier stop in the same
        // test are read back here.
        server = new StandInServer(folder.toFile(), name, version, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(plugin);
        return read();
    }

    /** Runs console lines and returns what the server printed, colour codes removed. */
    private String run(String... lines) {
        for (String line : lines) {
            server.dispatch(line);
        }
        return read();
    }

    /**
     * Runs after every test, including failed ones, so no server is left running into the next
     * test.
     */
    @AfterEach
    void stopLeftRunning() {
        server.stop();
    }

    /**
     * Returns what shutdown printed. Save errors show up here, and an empty string means the final
     * save succeeded.
     */
    private String stop() {
        server.stop();
        return read();
    }

    private String read() {
        String text = output.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
        // The buffer is reset so the next read returns only newer output.
        output.reset();
        return text;
    }

    private Path data(String name) {
        // The path of a file in the plugin's data folder. data("") is the folder itself.
        return folder.resolve("plugins/VeilCollector/" + name);
    }

    @Test
    void enableWritesConfigChecksVersionAndRegistersAll() throws Exception {
        String log = start("Paper", "1.21.11");
        assertTrue(log.contains("[INFO] [VeilCollector] Minecraft 1.21.11 is within the supported range 1.21.11 to 26.3."));
        assertTrue(log.contains("Detected Paper server."));
        // The enable message must be the very last line of the startup log.
        assertTrue(log.matches("(?s).*VeilCollector v\\d[^ $]* enabled\\.\n"), log);
        assertTrue(Files.readString(data("config.yml")).contains("prefix: \"&8[&bVeilCollector&8] &r\""));
        // A stick is refused when only dirt is whitelisted, which proves the pickup listener was
        // registered on enable.
        assertTrue(run("Alex /vc add dirt", "Alex /vc enable", "Alex pickup stick").contains("Alex did not pick up stick"));
    }

    @Test
    void tooOldVersionDisablesThePluginAndRegistersNothing() throws Exception {
        String log = start("Paper", "1.20.4");
        assertTrue(log.contains("[SEVERE] [VeilCollector] Minecraft version 1.20.4 is unsupported. Minimum required version is 1.21.11."));
        assertFalse(log.contains("enabled."));
        // config.yml is written even when the version check then disables the plugin.
        assertTrue(Files.exists(data("config.yml")));
        // No prefix and no player name, because the server itself rejects a command that was never
        // registered.
        assertEquals("Unknown command: /vc\n", run("Alex /vc add dirt"));
    }

    @Test
    void newerOrUnparsableVersionWarnsAndRuns() throws Exception {
        assertTrue(start("Purpur", "26.4").contains("[WARNING] [VeilCollector] Minecraft version 26.4 is newer than tested maximum 26.3."));
        assertTrue(run("Alex /vc").startsWith(HELP));
        // Restarts on the same folder with another server name and a version that cannot be
        // parsed.
        stop();
        String log = start("Folia", "snapshot-26w01a");
        assertTrue(log.contains("[WARNING] [VeilCollector] Unable to determine Minecraft version 'snapshot-26w01a'."));
        assertTrue(log.contains("Detected Folia server."));
    }

    @Test
    void withoutPaperApiFallsBackToBukkitVersionAndScheduler() throws Exception {
        String log = start("CraftBukkit", "1.21.11");
        // Without the Paper API the Bukkit version string is used, suffix included. RulesTest
        // shows that the suffix still parses as 1.21.11.
        assertTrue(log.contains("Minecraft 1.21.11-R0.1-SNAPSHOT is within the supported range"));
        assertTrue(log.contains("Detected Bukkit server."));
        run("Alex /vc add diamond");
        // Nothing is printed at shutdown, so the save through the Bukkit scheduler path succeeded.
        assertEquals("", stop());
        assertTrue(Files.readString(data("players.yml")).contains("- diamond"));
    }

    @Test
    void helpForNoArgumentOrUnknownSubcommand() throws Exception {
        start("Paper", "1.21.11");
        String help = run("Alex /vc");
        // Seven lines, header included.
        assertEquals(7, help.lines().count());
        assertTrue(help.startsWith(HELP));
        assertTrue(help.contains("/vc mode <whitelist|blacklist> - choose how the list is used"));
        // An unknown subcommand prints exactly the same help as a bare /vc.
        assertEquals(help, run("Alex /vc dance"));
    }

    @Test
    void addCountsOnlyNewItemsAndReportsMistakes() throws Exception {
        start("Paper", "1.21.11");
        // "Minecraft:Diamond" is normalised to diamond, so one new type is counted.
        assertEquals("[Alex] [VeilCollector] Added 1 item type(s) to your filter.\n", run("Alex /vc add Minecraft:Diamond"));
        // The ores preset has 32 ids and includes diamond, which is already listed, so 32 - 1 = 31
        // are counted.
        assertTrue(run("Alex /vc add ores").contains("Added 31 item type(s)"));
        assertTrue(run("Alex /vc add diamond").contains("Those items are already in your filter list."));
        assertTrue(run("Alex /vc add water").contains("Unknown item. Use a Minecraft item name, like diamond or ancient_debris."));
        // Air is refused like any non-item.
        assertTrue(run("Alex /vc add air").contains("Unknown item."));
        assertTrue(run("Alex /vc add").contains("Usage: /vc add <item|ore|ores|stones>"));
        // Two arguments are a usage error, not two items.
        assertTrue(run("Alex /vc add stone dirt").contains("Usage: /vc add"));
        stop();
        // Each "  - " line is one listed item: 1 + 31 = 32 entries for Alex.
        assertEquals(32, Files.readString(data("players.yml")).lines().filter(line -> line.startsWith("  - ")).count());
    }

    @Test
    void removeCountsOnlyListedItemsAndReportsMistakes() throws Exception {
        start("Paper", "1.21.11");
        run("Alex /vc add stones", "Alex /vc add diamond");
        // Of the ores preset only diamond was listed; none of the seven stones is in it, so one is
        // removed.
        assertTrue(run("Alex /vc remove ores").contains("Removed 1 item type(s) from your filter."));
        assertTrue(run("Alex /vc remove diamond").contains("None of those items were in your filter list."));
        assertTrue(run("Alex /vc remove unobtainium").contains("Unknown item."));
        assertTrue(run("Alex /vc remove").contains("Usage: /vc remove <item|ore|ores|stones>"));
        assertTrue(run("Alex /vc remove stones").contains("Removed 7 item type(s)"));
        stop();
        // An emptied list is saved as an empty YAML list.
        assertTrue(Files.readString(data("players.yml")).contains("items: []"));
    }

    @Test
    void listShowsStatusModeAndSortedItems() throws Exception {
        start("Paper", "1.21.11");
        // A player with no settings sees the defaults: disabled, whitelist, no items.
        assertEquals("[Alex] [VeilCollector] Status: Disabled | Mode: whitelist\n"
            + "[Alex] [VeilCollector] Your filter list is empty.\n"
            + "[Alex] [VeilCollector] An empty list means normal pickups; add an item to start filtering.\n",
            run("Alex /vc list"));
        run("Alex /vc add stick", "Alex /vc add dirt", "Alex /vc enable", "Alex /vc mode blacklist");
        assertEquals("[Alex] [VeilCollector] Status: Enabled | Mode: blacklist\n"
            + "[Alex] [VeilCollector] Filter items (2): dirt, stick\n", run("Alex /vc LIST"));
    }

    @Test
    void clearEmptiesTheListAndSaves() throws Exception {
        start("Paper", "1.21.11");
        run("Alex /vc add stones");
        // A trailing argument makes clear a usage error.
        assertTrue(run("Alex /vc clear now").contains("Usage: /vc clear"));
        assertEquals("[Alex] [VeilCollector] Your filter list is now empty.\n", run("Alex /vc clear"));
        assertTrue(run("Alex /vc list").contains("Your filter list is empty."));
        stop();
        assertTrue(Files.readString(data("players.yml")).contains("items: []"));
    }

    @Test
    void enableAndDisableSwitchFilteringAndSave() throws Exception {
        start("Paper", "1.21.11");
        assertTrue(run("Alex /vc enable").contains("VeilCollector is enabled."));
        stop();
        assertTrue(Files.readString(data("players.yml")).contains("enabled: true"));
        // After the restart the saved enabled: true is loaded, and disable then overwrites it.
        start("Paper", "1.21.11");
        assertTrue(run("Alex /vc disable").contains("VeilCollector is disabled; pickups are back to normal."));
        assertTrue(run("Alex /vc enable now").contains("Usage: /vc enable"));
        stop();
        assertTrue(Files.readString(data("players.yml")).contains("enabled: false"));
    }

    @Test
    void modeSetsWhitelistOrBlacklistAndSaves() throws Exception {
        start("Paper", "1.21.11");
        // The mode argument is case-insensitive; any other word gets the usage message.
        assertTrue(run("Alex /vc mode Blacklist").contains("Filter mode set to blacklist."));
        assertTrue(run("Alex /vc mode greylist").contains("Usage: /vc mode <whitelist|blacklist>"));
        assertTrue(run("Alex /vc mode").contains("Usage: /vc mode"));
        stop();
        assertTrue(Files.readString(data("players.yml")).contains("mode: blacklist"));
    }

    @Test
    void tabCompletesSubcommandsItemsOwnListAndModes() throws Exception {
        start("Paper", "1.21.11");
        // Subcommands complete in alphabetical order.
        assertEquals("Completions for Alex: add, clear, disable, enable, list, mode, remove\n", run("Alex tab /vc "));
        // A player without settings gets no items to remove.
        assertEquals("Completions for Alex: \n", run("Alex tab /vc remove "), "no settings yet");
        String add = run("Alex tab /vc add ");
        // Item completions are sorted, and air is left out even though it is a material.
        assertTrue(add.startsWith("Completions for Alex: ancient_debris, andesite, coal"), "no air: " + add);
        // Preset names are offered next to item ids, and non-items such as water are not.
        assertTrue(add.contains("ore, ores, ") && add.contains("stones") && !add.contains("water"), add);
        // The typed prefix matches case-insensitively and narrows the list to four ids.
        assertEquals("Completions for Alex: diamond, diamond_ore, diorite, dirt\n", run("Alex tab /vc add DI"));
        run("Alex /vc add stick", "Alex /vc add coal");
        // Remove completes only the player's own listed items, sorted.
        assertEquals("Completions for Alex: coal, stick\n", run("Alex tab /vc remove "));
        assertEquals("Completions for Alex: blacklist\n", run("Alex tab /vc mode b"));
    }

    @Test
    void refusesConsoleAndPlayersWithoutPermission() throws Exception {
        start("Paper", "1.21.11");
        // A line without a player name runs from the console. The message keeps the plugin prefix
        // but has no name, and the command is refused.
        assertEquals("[VeilCollector] This command can only be used by a player.\n", run("/vc list"));
        assertEquals("[Bob] [VeilCollector] You don't have permission to use VeilCollector.\n",
            run("deny Bob veilcollector.use", "Bob /vc add dirt"));
    }

    @Test
    void pickupFilterCancelsWhatTheEnabledFilterRejects() throws Exception {
        start("Paper", "1.21.11");
        assertEquals("Alex picked up dirt\n", run("Alex pickup dirt"), "no settings");
        run("Alex /vc enable");
        assertEquals("Alex picked up dirt\n", run("Alex pickup dirt"), "empty list");
        run("Alex /vc add diamond");
        // In whitelist mode only the listed diamond passes; dirt is cancelled.
        assertEquals("Alex picked up diamond\nAlex did not pick up dirt (cancelled)\n",
            run("Alex pickup diamond", "Alex pickup dirt"));
        run("Alex /vc mode blacklist");
        // Blacklist reverses the same list: diamond is cancelled and dirt passes.
        assertEquals("Alex did not pick up diamond (cancelled)\nAlex picked up dirt\n",
            run("Alex pickup diamond", "Alex pickup dirt"));

        // An entity that is not a player, even under a filtered player's id, picks up normally.
        UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
        Entity zombie = () -> alex;
        EntityPickupItemEvent event = new EntityPickupItemEvent(zombie, new Item() {
            @Override
            public UUID getUniqueId() {
                return UUID.randomUUID();
            }

            @Override
            public ItemStack getItemStack() {
                return new ItemStack(Material.DIAMOND);
            }
        });
        // The event goes straight to the plugin manager, bypassing the pickup console line, so the
        // listener sees an entity that is not a player.
        Bukkit.getServer().getPluginManager().callEvent(event);
        assertFalse(event.isCancelled());

        run("Alex /vc disable");
        assertEquals("Alex picked up diamond\n", run("Alex pickup diamond"), "disabled");
    }

    @Test
    void restartLoadsSavedSettingsSkippingBadEntries() throws Exception {
        start("Paper", "1.21.11");
        run("Alex /vc add diamond", "Alex /vc add stick", "Alex /vc mode blacklist", "Alex /vc enable",
            "Bob /vc add dirt");
        stop();
        // The entries are appended, so Alex's and Bob's saved data stays intact. One key is not a
        // UUID, and one player lists an unknown item next to an uppercase COAL.
        Files.writeString(data("players.yml"), "not-a-uuid:\n  enabled: true\n"
            + UUID.randomUUID() + ":\n  enabled: true\n  items:\n  - unobtainium\n  - COAL\n",
            java.nio.file.StandardOpenOption.APPEND);
        String log = start("Paper", "1.21.11");
        assertTrue(log.contains("[WARNING] [VeilCollector] Ignoring invalid player data key: not-a-uuid"));
        // An unknown item is skipped with a warning, but that player's other entries are still
        // loaded.
        assertTrue(log.contains("[WARNING] [VeilCollector] Ignoring invalid item 'unobtainium' for player "));
        assertEquals("[Alex] [VeilCollector] Status: Enabled | Mode: blacklist\n"
            + "[Alex] [VeilCollector] Filter items (2): diamond, stick\n", run("Alex /vc list"));
        // The loaded blacklist takes effect on pickups straight after the restart.
        assertEquals("Alex did not pick up stick (cancelled)\n", run("Alex pickup stick"));
        assertTrue(run("Bob /vc list").contains("Filter items (1): dirt"));
        // A successful save leaves no temporary file behind.
        assertFalse(Files.exists(data("players.yml.tmp")));
    }

    @Test
    void failedSaveIsLoggedAndLeavesNoTemporaryFile() throws Exception {
        // A non-empty directory named players.yml cannot be replaced by Files.move, so every save
        // fails.
        Files.createDirectories(data("players.yml/blocked"));
        start("Paper", "1.21.11");
        // The add still reports success in chat. The failure only reaches the log, during the add
        // or at shutdown.
        String printed = run("Alex /vc add diamond") + stop();
        assertTrue(printed.contains("Added 1"));
        assertTrue(printed.contains("[SEVERE] [VeilCollector] Could not save player filters: "), printed);
        // The temporary file is deleted after the failed move, and the blocking directory is
        // untouched.
        assertFalse(Files.exists(data("players.yml.tmp")));
        assertTrue(Files.isDirectory(data("players.yml")));
    }

    @Test
    void malformedPlayersFileIsNotOverwrittenByEitherVersion() throws Exception {
        // The tab before "mode" is not valid YAML indentation, so this file cannot be parsed.
        String broken = UUID.randomUUID() + ":\n  items:\n  - dirt\n\tmode: blacklist\n";
        Path older = Files.createDirectories(folder.resolve("older"));
        Files.copy(Path.of("target/classes/config.yml"), older.resolve("config.yml"));
        // The second plugin folder differs only in the main class named in plugin.yml:
        // .VeilCollectorPlugin instead of .paper.VeilCollectorPlugin.
        Files.writeString(older.resolve("plugin.yml"), Files.readString(Path.of("target/classes/plugin.yml"))
            .replace(".paper.VeilCollectorPlugin", ".VeilCollectorPlugin"));
        for (File plugin : new File[] {new File("target/classes"), older.toFile()}) {
            // The data folder and broken file are recreated before each load, so both main classes
            // start from the same unparseable file.
            Files.createDirectories(data(""));
            Files.writeString(data("players.yml"), broken);
            start("Paper", "1.21.11", plugin);
            String printed = run("Alex /vc add diamond") + stop();
            assertTrue(printed.contains("[SEVERE] [VeilCollector] Could not save player filters: "), printed);
            // The file stays byte-for-byte unchanged even though the add asked for a save.
            assertEquals(broken, Files.readString(data("players.yml")));
        }
    }

    @Test
    void everyMessageStartsWithTheConfiguredPrefix() throws Exception {
        Files.createDirectories(data(""));
        // Only the prefix is configured, and the other messages keep their defaults.
        Files.writeString(data("config.yml"), "messages:\n  prefix: '&a>> &r'\n");
        start("Paper", "1.21.11");
        server.dispatch("Alex /vc enable");
        // The buffer is read directly, not through read, so colour codes stay. The configured "&"
        // codes appear as section-sign codes ahead of the message's own colour.
        assertEquals("[Alex] \u00a7a>> \u00a7r\u00a7aVeilCollector is enabled.\n", output.toString(StandardCharsets.UTF_8));
    }
}

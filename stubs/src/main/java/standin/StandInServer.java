// Stand-in for a Paper server (stubs/): loads one plugin jar and plays the server's part for it.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Reads console lines: "NAME /vc ARGS", "NAME tab /vc ARGS", "NAME pickup ITEM", "/vc ARGS",
 * "deny NAME PERMISSION" and "stop". System properties server.name (Paper) and
 * minecraft.version (1.21.11) say what server it answers to be.
 */
public final class StandInServer implements Server {
    private static final Set<String> PAPER_API_SERVERS = Set.of("Paper", "Purpur", "Folia");

    private final File folder;
    private final String name;
    private final String minecraftVersion;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, ConsolePlayer> players = new LinkedHashMap<>();
    /** Both async schedulers run their tasks here, one at a time in the order they were handed in. */
    private final ExecutorService backgroundThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInServer(File folder, String name, String minecraftVersion, PrintStream out) {
        this.folder = folder;
        this.name = name;
        this.minecraftVersion = minecraftVersion;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("server"), System.getProperty("server.name", "Paper"),
            System.getProperty("minecraft.version", "1.21.11"), System.out);
        server.load(new File(args[0]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.strip().equals("stop"); line = console.readLine()) {
            server.dispatch(line);
        }
        server.stop();
    }

    /** Loads the plugin from a jar or a classes folder holding plugin.yml, then enables it. */
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()),
            logger(description.getName()), loader);
        plugins.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().severe("Error enabling " + description.getName() + ": " + exception);
            pluginManager.disablePlugin(plugin);
        }
        return plugin;
    }

    /** Runs one console line. */
    public void dispatch(String line) {
        String[] words = line.strip().split(" +");
        if (words[0].isEmpty()) {
            return;
        }
        if (words[0].startsWith("/")) {
            runCommand(console, words);
        } else if (words.length == 3 && words[0].equals("deny")) {
            player(words[1]).denied.add(words[2]);
        } else if (words.length > 1 && words[1].startsWith("/")) {
            runCommand(player(words[0]), Arrays.copyOfRange(words, 1, words.length));
        } else if (words.length > 2 && words[1].equals("tab") && words[2].startsWith("/")) {
            tabComplete(player(words[0]), line.substring(line.indexOf('/') + 1).split(" ", -1));
        } else if (words.length == 3 && words[1].equals("pickup")) {
            pickup(player(words[0]), words[2]);
        } else {
            out.println("Unknown console line: " + line);
        }
    }

    /** Disables every plugin, which lets each finish its pending work. */
    public void stop() {
        // Paper disables plugins in reverse load order; this stub goes in load order.
        plugins.forEach(pluginManager::disablePlugin);
        backgroundThread.shutdown();
    }

    /** Runs "/LABEL ARGS...", already split into words. */
    private void runCommand(CommandSender sender, String[] words) {
        String label = words[0].substring(1);
        PluginCommand command = command(label);
        if (command != null) {
            // Paper first checks the permission plugin.yml gives the command and shows its usage
            // when onCommand returns false; this stub does neither.
            command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void tabComplete(Player player, String[] words) {
        PluginCommand command = command(words[0]);
        if (command != null) {
            List<String> completions = command.getTabCompleter()
                .onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            out.println("Completions for " + player.getName() + ": " + String.join(", ", completions));
        }
    }

    private void pickup(Player player, String itemName) {
        Material material = Material.matchMaterial(itemName);
        if (material == null) {
            out.println("Unknown item: " + itemName);
            return;
        }
        UUID itemId = UUID.randomUUID();
        ItemStack stack = new ItemStack(material);
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, new Item() {
            @Override
            public UUID getUniqueId() {
                return itemId;
            }

            @Override
            public ItemStack getItemStack() {
                return stack;
            }
        });
        pluginManager.callEvent(event);
        String item = material.name().toLowerCase(Locale.ROOT);
        out.println(event.isCancelled() ? player.getName() + " did not pick up " + item + " (cancelled)"
            : player.getName() + " picked up " + item);
    }

    /** The enabled plugin command with that name, else prints the unknown-command line. */
    private PluginCommand command(String label) {
        // Only plugin.yml names match: aliases and the "plugin:name" form Paper accepts give the
        // unknown-command line here.
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getCommand(label) != null) {
                return plugin.getCommand(label);
            }
        }
        out.println("Unknown command: /" + label);
        return null;
    }

    /** A player joins at first mention, under the offline-mode UUID made from the name. */
    private ConsolePlayer player(String playerName) {
        return players.computeIfAbsent(playerName, ConsolePlayer::new);
    }

    private Logger logger(String pluginName) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + pluginName + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMinecraftVersion() {
        requirePaperApi();
        return minecraftVersion;
    }

    @Override
    public String getBukkitVersion() {
        return minecraftVersion + "-R0.1-SNAPSHOT";
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        requirePaperApi();
        // Paper throws for a disabled plugin; here the plugin argument is ignored and the task
        // runs anyway.
        return (plugin, task) -> backgroundThread.execute(() -> task.accept(new ScheduledTask() { }));
    }

    @Override
    public BukkitScheduler getScheduler() {
        // As above, the plugin argument is ignored, where Paper rejects a disabled plugin.
        return (plugin, task) -> backgroundThread.execute(task);
    }

    private void requirePaperApi() {
        if (!PAPER_API_SERVERS.contains(name)) {
            throw new UnsupportedOperationException(name + " has no Paper API");
        }
    }

    private final class ConsolePlayer implements Player {
        private final String playerName;
        private final UUID uniqueId;
        private final Set<String> denied = new HashSet<>();

        ConsolePlayer(String playerName) {
            this.playerName = playerName;
            this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public String getName() {
            return playerName;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + playerName + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted unless denied from the console, whereas Paper applies
            // each permission's default, such as op-only.
            return !denied.contains(permission);
        }
    }
}

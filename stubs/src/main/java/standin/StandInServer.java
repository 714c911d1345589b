// Stand-in for a Paper server: loads plugins from their plugin.yml, keeps the command map,
// services, event handlers, scheduler and players, and prints what a player or the console would
// see. Each console line is one tick; tasks scheduled during a tick run at its end.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private record Registered(Listener listener, Method method, Class<?> type, EventHandler info, Plugin plugin) {}

    private final File folder;
    private final PrintStream out;
    private final CommandMap commandMap = new CommandMap();
    private final ServicesManager services = new ServicesManager();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[console] " + ChatColor.stripColor(message)); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private int tick;

    /** A server whose plugins live under folder/plugins; all it prints goes to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public void print(String line) {
        out.println(line);
        out.flush();
    }

    static String plain(Component c) {
        return ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(c));
    }

    // ---- plugins -------------------------------------------------------------------------

    /** Loads a plugin jar (or classes folder) through its plugin.yml: creates its main class and registers its commands. */
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        // Read as plain YAML: command and permission names are keys, and permission names hold dots.
        Map<?, ?> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new org.yaml.snakeyaml.Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> c) c.forEach((name, v) -> commands.put(String.valueOf(name),
                v instanceof Map<?, ?> m ? m : Map.of()));
        Map<String, String> perms = new HashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> nodes) {
            nodes.forEach((node, p) -> perms.put(String.valueOf(node).toLowerCase(Locale.ROOT),
                    p instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
        }
        // Depend, softdepend and api-version keys are not read; plugins load in the order load is
        // called.
        PluginMeta meta = new PluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")), commands, perms);
        JavaPlugin plugin = (JavaPlugin) Class.forName(meta.main(), true, loader).getDeclaredConstructor().newInstance();
        return add(plugin, meta, file);
    }

    /** Adds a plugin that is already built (the stand-in plugins), with the given description. */
    public JavaPlugin add(JavaPlugin plugin, PluginMeta meta, File file) {
        Logger logger = Logger.getLogger(meta.getName() + "@" + System.identityHashCode(plugin));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + meta.getName() + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(this, meta, new File(folder, "plugins/" + meta.getName()), file, logger);
        // Defaults from every plugin share one map, so a node declared by two plugins takes the
        // later plugin's default.
        permissionDefaults.putAll(meta.permissionDefaults());
        meta.commands().forEach((name, c) -> {
            Object aliases = c.get("aliases");
            List<String> list = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases));
            // Only name, aliases and usage are passed on; the permission and description keys of
            // the plugin.yml entry are not.
            commandMap.register(new PluginCommand(name, list, c.get("usage") == null ? "" : String.valueOf(c.get("usage")), plugin));
        });
        plugins.put(meta.getName(), plugin);
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disable(plugin);
        }
    }

    public void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        services.unregisterAll(plugin);
        // Queued tasks of the plugin stay in the list; the enabled check that runTask wraps around
        // them skips them.
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Disables every plugin, the last enabled first. */
    public void stop() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).isEnabled()) disable(all.get(i));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** The plugin.yml default of a declared permission ("true", "false", "op", "not op"), or null. */
    String permissionDefault(String node) {
        return permissionDefaults.get(node.toLowerCase(Locale.ROOT));
    }

    // ---- events --------------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            // Only public methods are seen, and a plugin that is not enabled may still register,
            // where Bukkit also takes non-public handler methods declared on the listener and
            // rejects a disabled plugin.
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlers.add(new Registered(listener, m, m.getParameterTypes()[0], info, plugin));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /** Runs the handlers for the event, LOWEST to MONITOR, skipping ignoreCancelled ones once it is cancelled. */
    @Override
    public void callEvent(Event event) {
        for (Registered h : new ArrayList<>(handlers)) {
            if (!h.type().isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- commands ------------------------------------------------------------------------

    @Override
    public CommandMap getCommandMap() { return commandMap; }

    @Override
    public CommandSender getConsoleSender() { return console; }

    /** Runs a command line as the sender; the result is the command's own. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = commandMap.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", t);
            print("[SEVERE] Unhandled exception executing '" + commandLine + "': " + t);
            t.printStackTrace(out);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** What tab completion offers for the last word of the line; online players' names when the command offers nothing. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commandMap.getCommand(words[0]);
        if (command == null || words.length == 1) return List.of();
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        List<String> offered = command.tabComplete(sender, words[0], args);
        if (offered != null) return offered;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    // ---- scheduler and ticks -------------------------------------------------------------

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        // Queues the task for the end of the current tick rather than the next tick, and gives no
        // task handle; where Bukkit refuses a task from a disabled plugin when it is scheduled,
        // here it is queued and skipped when it runs.
        tasks.add(() -> {
            if (plugin.isEnabled()) task.run();
        });
    }

    /** Ends the current tick: runs the tasks scheduled in it (and any they schedule), then counts on. */
    public void endTick() {
        // Tasks queued by a running task run in this same call, not in a later tick as in Bukkit.
        while (!tasks.isEmpty()) {
            Runnable task = tasks.remove(0);
            try {
                task.run();
            } catch (Throwable t) {
                print("[WARNING] A scheduled task threw " + t);
                t.printStackTrace(out);
            }
        }
        tick++;
    }

    @Override
    public int getCurrentTick() { return tick; }

    @Override
    public ServicesManager getServicesManager() { return services; }

    @Override
    public PluginManager getPluginManager() { return this; }

    // ---- players -------------------------------------------------------------------------

    /** The player of that name, created on first join and kept (with their inventory) after they quit. */
    public StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    /** An online player whose name is the given one, or else starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Takes the first online player in join order whose name starts with the text, where
        // Bukkit picks the one whose name is closest in length.
        String lower = name.toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new StandInPlayer(this, null, id);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        // Takes any size and keeps the title as plain text, where Paper requires a multiple of 9
        // from 9 to 54 and keeps the formatted title.
        return new Slots(holder, size, plain(title));
    }
}

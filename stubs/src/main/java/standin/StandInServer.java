// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// one in-memory server with one flat world, plug-ins loaded from plugin.yml, an event bus, a tick
// scheduler and a console. Not a game: only the host's part that HyperBlocks' jobs need.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import dev.zenlenix.bench.HyperBenchPlugin;
import dev.zenlenix.runtime.ZenleNixPlugin;

/** The server: its folder, plug-ins, world, players and console. */
public final class StandInServer implements Server {
    public static final String VERSION = "1.21.4-R0.1-SNAPSHOT";

    /** How the server starts: where, which companions are left out, whether ticks take 50 ms. */
    public static final class Options {
        public Path folder = Path.of("server");
        public Set<String> without = new HashSet<>();
        public List<Path> plugins = new ArrayList<>();
        public boolean pace = true;
        public Consumer<String> out = System.out::println;
    }

    private final Options options;
    private final PluginManagerImpl pluginManager = new PluginManagerImpl(this);
    private final Scheduler scheduler;
    private final Map<String, WorldImpl> worlds = new LinkedHashMap<>();
    private final Map<String, PlayerImpl> players = new LinkedHashMap<>();
    private final Map<String, InventoryImpl.Player> left = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final RecipeBook recipes = new RecipeBook();
    private final Thread main = Thread.currentThread();
    private final Set<String> ops = new LinkedHashSet<>();
    private boolean noteBlockUpdatesOff;
    private boolean stopped;

    private StandInServer(Options options) {
        this.options = options;
        this.scheduler = new Scheduler(this, options.pace);
    }

    /** Starts a server in the options' folder: its world, then its plug-ins, enabled in order. */
    public static StandInServer start(Options options) throws IOException {
        StandInServer server = new StandInServer(options);
        Bukkit.setServer(server);
        Files.createDirectories(options.folder.resolve("plugins"));
        // Paper's setting, read once at start as Paper does.
        Path paper = options.folder.resolve("config/paper-global.yml");
        server.noteBlockUpdatesOff = Files.isRegularFile(paper) && YamlConfiguration.loadConfiguration(paper.toFile())
            .getBoolean("block-updates.disable-noteblock-updates", false);
        // Only the one world named world is made, and it is loaded before any plug-in, whereas a
        // real server also makes a nether and an end and enables plug-ins marked load: STARTUP
        // before its worlds.
        server.worlds.put("world", Saves.loadWorld(server, "world"));
        server.loadPlugins();
        server.print("Done: " + server.plugins.size() + " plugins, world 'world'. Type a line, or stop.");
        return server;
    }

    public Path folder() { return options.folder; }

    @Override public PluginManagerImpl getPluginManager() { return pluginManager; }

    public Scheduler scheduler() { return scheduler; }

    public RecipeBook recipes() { return recipes; }

    public Collection<WorldImpl> worlds() { return worlds.values(); }

    public WorldImpl world(String name) { return worlds.get(name); }

    public WorldImpl world() { return worlds.get("world"); }

    public Collection<PlayerImpl> onlinePlayers() { return List.copyOf(players.values()); }

    public PlayerImpl playerExact(String name) { return players.get(name); }

    public PlayerImpl player(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Entity entity(UUID id) {
        for (WorldImpl w : worlds.values()) {
            Entity e = w.entity(id);
            if (e != null) return e;
        }
        return null;
    }

    public int spawnRadius() { return 16; }

    /** The players the console's op line made operators, until the server stops. */
    public Set<OfflinePlayer> operators() {
        Set<OfflinePlayer> all = new LinkedHashSet<>();
        for (String name : ops) all.add(() -> name);
        return all;
    }

    /**
     * Operators are held only in memory, whereas a real server keeps them in ops.json.
     */
    public void op(String name) { ops.add(name); }

    public boolean isOp(String name) { return ops.contains(name); }

    /** Paper's block-updates.disable-noteblock-updates: note blocks take no update from their neighbours. */
    public boolean noteBlockUpdatesOff() { return noteBlockUpdatesOff; }

    public boolean isPrimaryThread() { return Thread.currentThread() == main; }

    /** One console line of output. */
    public synchronized void print(String line) {
        options.out.accept(line.replaceAll("\u00A7.", ""));
    }

    /** A plug-in's logger, printing as [LEVEL] [Name] message. */
    public Logger logger(String name) {
        Logger logger = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String level = r.getLevel() == Level.SEVERE ? "SEVERE" : r.getLevel() == Level.WARNING ? "WARN" : "INFO";
                print("[" + level + "] [" + name + "] " + r.getMessage());
                if (r.getThrown() != null) print(trace(r.getThrown()));
            }

            @Override public void flush() {}

            @Override public void close() {}
        });
        return logger;
    }

    static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString().stripTrailing();
    }

    // ---- plug-ins -------------------------------------------------------------------------------

    private void loadPlugins() throws IOException {
        Map<String, JavaPlugin> found = new LinkedHashMap<>();
        if (!options.without.contains("ZenleNix")) {
            found.put("ZenleNix", init(new ZenleNixPlugin(), new PluginDescriptionFile("ZenleNix",
                ZenleNixPlugin.class.getName(), "1.9.3", List.of(), List.of(), Map.of()), null));
        }
        if (!options.without.contains("HyperBench")) {
            found.put("HyperBench", init(new HyperBenchPlugin(), new PluginDescriptionFile("HyperBench",
                HyperBenchPlugin.class.getName(), "1.4.0", List.of(), List.of(),
                Map.of("hyperbench", Map.of("usage", "/hyperbench reload"))), null));
        }
        List<Path> sources = new ArrayList<>(options.plugins);
        try (Stream<Path> jars = Files.list(options.folder.resolve("plugins"))) {
            jars.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(sources::add);
        }
        for (Path source : sources) {
            try {
                PluginDescriptionFile d = describe(source);
                // A second plug-in with a name already taken is skipped without a word, where a
                // real server warns about the ambiguous name.
                if (options.without.contains(d.getName()) || found.containsKey(d.getName())) continue;
                // Each jar gets a loader whose parent is the server's, so it cannot see another
                // jar's classes, unlike Bukkit's plug-in loaders, which look classes up across
                // plug-ins.
                ClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, getClass().getClassLoader());
                JavaPlugin plugin = loader.loadClass(d.getMain()).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
                found.put(d.getName(), init(plugin, d, source));
            } catch (ReflectiveOperationException | IOException | InvalidConfigurationException | RuntimeException e) {
                print("[SEVERE] Could not load " + source + ": " + e);
            }
        }
        // A plug-in comes after those it depends on, hard or soft, when they are there.
        List<String> order = new ArrayList<>();
        // A missing hard dependency is passed over rather than refused as on a real server, and a
        // dependency cycle is cut by the seen set with no error.
        for (String name : found.keySet()) place(name, found, order, new HashSet<>());
        for (String name : order) plugins.add(found.get(name));
        for (JavaPlugin p : plugins) pluginManager.enable(p);
    }

    private static void place(String name, Map<String, JavaPlugin> found, List<String> order, Set<String> seen) {
        if (order.contains(name) || !seen.add(name)) return;
        PluginDescriptionFile d = found.get(name).getDescription();
        for (String before : Stream.concat(d.getDepend().stream(), d.getSoftDepend().stream()).toList()) {
            if (found.containsKey(before)) place(before, found, order, seen);
        }
        order.add(name);
    }

    private JavaPlugin init(JavaPlugin plugin, PluginDescriptionFile d, Path source) {
        plugin.init(this, d, options.folder.resolve("plugins").resolve(d.getName()).toFile(), source);
        // Only each command's own lower-cased name is registered, with none of the aliases or
        // plugin-name prefixes a real command map adds.
        d.getCommands().forEach((name, spec) -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin)));
        return plugin;
    }

    /** What a jar's or a folder's plugin.yml says. */
    static PluginDescriptionFile describe(Path source) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = JavaPlugin.resource(source, "plugin.yml")) {
            if (in == null) throw new IOException("it has no plugin.yml");
            yaml.loadFromString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        ConfigurationSection c = yaml.getConfigurationSection("commands");
        if (c != null) {
            for (String name : c.getKeys(false)) {
                Map<String, Object> spec = new LinkedHashMap<>();
                ConfigurationSection s = c.getConfigurationSection(name);
                if (s != null) s.getKeys(false).forEach(k -> spec.put(k, s.get(k)));
                commands.put(name, spec);
            }
        }
        // A missing name, main or version becomes the string null here, where Bukkit rejects such
        // a plugin.yml.
        return new PluginDescriptionFile(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("main")),
            String.valueOf(yaml.get("version")), strings(yaml.get("depend")), strings(yaml.get("softdepend")), commands);
    }

    private static List<String> strings(Object raw) {
        return raw instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }

    public PluginCommand command(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public Collection<PluginCommand> commands() { return commands.values(); }

    // ---- players --------------------------------------------------------------------------------

    /** A player joins at the world's spawn, with the inventory they left with. */
    public PlayerImpl join(String name) {
        PlayerImpl p = new PlayerImpl(this, name, world().getSpawnLocation());
        // Inventories of players who left live only in memory and are lost when the process ends,
        // and a player always starts at spawn, whereas a real server saves player data to disk
        // with the last position.
        InventoryImpl.Player kept = left.remove(name);
        if (kept != null) System.arraycopy(kept.slots, 0, p.inventory.slots, 0, kept.slots.length);
        players.put(name, p);
        world().add(p);
        world().loadAround(p.getLocation());
        // Only the join event fires; a real server fires login events before it.
        pluginManager.callEvent(new org.bukkit.event.player.PlayerJoinEvent(p, name + " joined the game"));
        return p;
    }

    public void quit(PlayerImpl p) {
        pluginManager.callEvent(new org.bukkit.event.player.PlayerQuitEvent(p, p.getName() + " left the game"));
        p.leaveVehicle();
        p.online = false;
        players.remove(p.getName());
        left.put(p.getName(), p.inventory);
        p.world().forget(p);
    }

    // ---- time -----------------------------------------------------------------------------------

    /** One tick: scheduled tasks, then effects running out. */
    public void tick() {
        scheduler.tick();
        players.values().forEach(PlayerImpl::tick);
    }

    public long currentTick() { return scheduler.currentTick(); }

    /** Disables the plug-ins, last first, and saves the world. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disable(plugins.get(i));
        for (PlayerImpl p : List.copyOf(players.values())) quit(p);
        try {
            for (WorldImpl w : worlds.values()) Saves.saveWorld(w);
        } catch (IOException e) {
            print("[SEVERE] Could not save the world: " + e.getMessage());
        }
        scheduler.shutdown();
        print("Stopped.");
    }

    public boolean stopped() { return stopped; }
}

// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import dev.zenlenix.api.Reader;
import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;

/**
 * The ZenleNix stand-in plug-in. Scripts in plugins/ZenleNix/scripts/*.zn hold handlers: a line
 * {@code on <event>:} and the indented statements under it; # starts a comment. They are read on
 * the first tick, once every add-on has registered its events.
 */
public final class ZenleNixPlugin extends JavaPlugin implements Listener {
    /** One statement as read, with where it stands. */
    private record Line(String where, String text, Node.Statement statement) {}

    /** The statements under one {@code on <event>:}. */
    private record Handler(String event, List<Line> lines) {}

    private final List<Handler> handlers = new ArrayList<>();

    @Override public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getScheduler().runTask(this, this::readScripts);
    }

    @Override public void onDisable() { handlers.clear(); }

    private void readScripts() {
        Path folder = getDataFolder().toPath().resolve("scripts");
        List<Path> files;
        try {
            Files.createDirectories(folder);
            try (Stream<Path> all = Files.list(folder)) {
                files = all.filter(p -> p.toString().endsWith(".zn")).sorted().toList();
            }
        } catch (IOException e) {
            getLogger().severe("Could not read " + folder + ": " + e.getMessage());
            return;
        }
        for (Path file : files) {
            try {
                read(file.getFileName().toString(), Files.readAllLines(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                getLogger().severe("Could not read scripts/" + file.getFileName() + ": " + e.getMessage());
            }
        }
        getLogger().info("Loaded " + files.size() + " scripts with " + handlers.size() + " event handlers");
    }

    private void read(String file, List<String> text) {
        Handler current = null;
        for (int i = 0; i < text.size(); i++) {
            String raw = text.get(i).replaceAll("\\s+#.*$|^\\s*#.*$", "");
            if (raw.isBlank()) continue;
            String where = "scripts/" + file + " line " + (i + 1);
            if (!Character.isWhitespace(raw.charAt(0))) {
                current = null;
                String head = raw.trim();
                if (!head.startsWith("on ") || !head.endsWith(":")) {
                    getLogger().warning(where + ": expected 'on <event>:' (" + head + ")");
                    continue;
                }
                String event = head.substring(3, head.length() - 1).trim();
                if (!ZenleNixAPI.events().contains(event)) {
                    getLogger().warning(where + ": there is no event '" + event + "' (" + head + ")");
                    continue;
                }
                current = new Handler(event, new ArrayList<>());
                handlers.add(current);
            } else if (current != null) {
                try {
                    current.lines().add(new Line(where, raw.trim(), parse(raw.trim())));
                } catch (ScriptException e) {
                    getLogger().warning(where + ": " + e.getMessage() + " (" + raw.trim() + ")");
                }
            }
        }
    }

    /** Reads one statement: say <value>, or an add-on's statement. */
    public static Node.Statement parse(String line) {
        Reader r = new Reader(line);
        Node.Statement s;
        if (r.matchWord("say")) {
            Node.Expression v = r.value();
            s = ctx -> Bukkit.getServer().getPluginManager().getPlugin("ZenleNix").getLogger().info(Values.str(v.eval(ctx)));
        } else {
            ZenleNixAPI.StatementRule rule = ZenleNixAPI.statements().stream().filter(x -> x.matches(r)).findFirst()
                .orElseThrow(() -> r.error("There is no statement like this"));
            s = rule.parse(r);
        }
        if (!r.atEnd()) throw r.error("Unexpected " + r.found() + " after the statement");
        return s;
    }

    /** Runs the handlers of an event on the calling thread. */
    public void fire(String event, String subject, Map<String, Object> locals, UUID player) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.event().equals(event)) continue;
            ExecutionContext ctx = new ExecutionContext(player, locals);
            for (Line l : h.lines()) {
                try {
                    l.statement().run(ctx);
                } catch (ScriptException e) {
                    getLogger().warning(l.where() + " (" + event + ", " + subject + "): " + e.getMessage() + " (" + l.text() + ")");
                    break;
                }
            }
        }
    }

    /** Runs one statement from the console, as a player or with none. */
    public void runLine(Player player, String line) {
        try {
            parse(line).run(new ExecutionContext(player == null ? null : player.getUniqueId(), Map.of()));
        } catch (ScriptException e) {
            getLogger().warning(e.getMessage() + " (" + line + ")");
        }
    }

    /** A player's items are brought up to date by the add-ons that know them. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        for (ItemStack s : e.getPlayer().getInventory().getContents()) {
            if (s != null) ZenleNixAPI.matchers().forEach(m -> m.restore(s));
        }
    }
}

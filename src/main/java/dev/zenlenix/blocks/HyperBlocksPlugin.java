/*
 * Enables HyperBlocks only when the server and its companion plugins meet the minimum versions,
 * and otherwise leaves it in a reduced state. whyNot returns the first requirement that is not
 * met, with atLeast comparing dotted version strings number by number. On failure the reason is
 * logged, the command only repeats that reason, and InertGuard may be registered to protect blocks
 * already placed. On success Running.start wires up the working parts, and the Runnable it returns
 * is what onDisable runs.
 */
package dev.zenlenix.blocks;

import dev.zenlenix.api.ZenleNixAPI;

import java.io.File;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** HyperBlocks's plugin class: checks its requirements, then starts everything else. */
public final class HyperBlocksPlugin extends JavaPlugin {

    private Runnable stop;

    @Override public void onEnable() {
        String why = whyNot();
        if (why != null) {
            getLogger().severe(why + " HyperBlocks is off: scripts that use custom blocks don't load,"
                + " and custom blocks in the world are only kept as they are.");
            // The guard is skipped when another note-block plugin is present, because protecting
            // its blocks would interfere with it.
            if (exists("org.bukkit.entity.ItemDisplay") && OtherPlugins.noteBlockPlugin() == null) {
                getServer().getPluginManager().registerEvents(new InertGuard(this), this);
            }
            getCommand("hyperblocks").setExecutor((sender, command, label, args) -> {
                sender.sendMessage("§c" + why);
                return true;
            });
            // stop stays null on this path, so onDisable has nothing to run.
            return;
        }
        saveDefaultConfig();
        if (!new File(getDataFolder(), "blocks").exists()) {
            // The example file is copied only when no blocks folder exists yet, so a user's own
            // files are never overwritten.
            saveResource("blocks/examples.yml", false);
        }
        stop = Running.start(this);
        getLogger().info("HyperBlocks " + getDescription().getVersion() + " enabled");
    }

    /** Why HyperBlocks cannot run on this server, or {@code null} if it can. */
    private String whyNot() {
        if (!exists("org.bukkit.entity.ItemDisplay")) {
            return "HyperBlocks needs Minecraft 1.19.4 or newer.";
        }
        // Either the API's own version or the ZenleNix plugin's version is enough to pass.
        if (!(atLeast(ZenleNixAPI.version(), 1, 9, 3)
                || atLeast(versionOf("ZenleNix"), 1, 9, 3))) {
            return "HyperBlocks needs ZenleNix 1.9.3 or newer.";
        }
        if (!atLeast(versionOf("HyperBench"), 1, 4, 0) || !exists("dev.zenlenix.bench.api.HyperBenchApi")) {
            return "HyperBlocks needs HyperBench 1.4.0 or newer.";
        }
        return null;
    }

    private static boolean exists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** The version of the named plugin, or {@code null} if it is missing or not enabled. */
    private String versionOf(String plugin) {
        Plugin p = getServer().getPluginManager().getPlugin(plugin);
        return p == null || !p.isEnabled() ? null : p.getDescription().getVersion();
    }

    /** True when {@code version} is the same as or newer than the majors, minors and patches
     *  given. A missing part is 0, so {@code 1.9.3} reads as {@code 1.9.3.0}. An absent version
     *  is too old. */
    static boolean atLeast(String version, int... wanted) {
        if (version == null) {
            return false;
        }
        // "1.10.2-SNAPSHOT" splits into 1, 10, 2, and against 1, 9, 3 the second part decides: 10
        // > 9 gives true. An empty part, which split yields when the version starts with a
        // non-digit, counts as 0.
        String[] parts = version.split("[^0-9]+");
        for (int i = 0; i < wanted.length; i++) {
            int have = i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
            if (have != wanted[i]) {
                return have > wanted[i];
            }
        }
        return true;
    }

    @Override public void onDisable() {
        if (stop != null) {
            stop.run();
            stop = null;
        }
    }
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls, answered by the one in-memory server in standin.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** The server, reached statically. */
public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {}

    /**
     * This stub replaces any server already set without complaint, unlike Bukkit, which throws
     * when a server is set a second time.
     */
    public static void setServer(StandInServer s) { server = s; }

    public static Server getServer() { return server; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.scheduler(); }

    /**
     * The stub returns an unmodifiable copy, so adding to it throws, unlike the Bukkit server,
     * which hands back a modifiable copy.
     */
    public static List<World> getWorlds() { return List.copyOf(server.worlds()); }

    public static World getWorld(String name) { return server.world(name); }

    public static Player getPlayer(UUID id) { return server.player(id); }

    public static Player getPlayerExact(String name) { return server.playerExact(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.onlinePlayers(); }

    public static Entity getEntity(UUID id) { return server.entity(id); }

    public static BlockData createBlockData(String data) { return standin.BlockDataImpl.parse(data); }

    public static BlockData createBlockData(Material material) { return material.createBlockData(); }

    public static String getBukkitVersion() { return StandInServer.VERSION; }

    public static boolean addRecipe(Recipe recipe) { return server.recipes().add(recipe); }

    public static Recipe getRecipe(NamespacedKey key) { return server.recipes().get(key); }

    public static boolean removeRecipe(NamespacedKey key) { return server.recipes().remove(key); }

    public static int getSpawnRadius() { return server.spawnRadius(); }

    public static Set<OfflinePlayer> getOperators() { return server.operators(); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;

/** A player on the server. */
public interface Player extends LivingEntity, CommandSender, OfflinePlayer {
    PlayerInventory getInventory();

    GameMode getGameMode();

    boolean isOnline();

    boolean isOp();

    boolean isSneaking();

    void setSneaking(boolean sneaking);

    Block getTargetBlockExact(int range);

    RayTraceResult rayTraceBlocks(double range);

    boolean breakBlock(Block block);

    <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra, T data);

    void swingMainHand();

    void swingOffHand();

    void incrementStatistic(Statistic statistic);

    int discoverRecipes(Collection<NamespacedKey> recipes);
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;

/** A world of blocks and entities. */
public interface World extends WorldInfo, PersistentDataHolder {
    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(BoundingBox box);

    <T extends Entity> T spawn(Location at, Class<T> type);

    Item dropItemNaturally(Location at, ItemStack item);

    void playSound(Location at, String sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra);

    Biome getBiome(int x, int y, int z);

    List<BlockPopulator> getPopulators();

    WorldBorder getWorldBorder();

    Location getSpawnLocation();
}

/*
 * Keeps a text copy of the block id index under one key in the persistent data of every loaded
 * world, and reads back the longest copy it finds. write changes only worlds whose copy differs
 * and clear removes only matching copies, while used looks for a separate mark on loaded chunks.
 */
package dev.zenlenix.blocks.world;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Stores the plugin's block id index as text in every world's persistent data.
 */
final class WorldIds {
    private WorldIds() {}

    private static NamespacedKey key(Plugin plugin) {
        // write, clear and read all use this same key.
        return new NamespacedKey(plugin, "ids");
    }

    static void write(Plugin plugin, String text) {
        for (World w : Bukkit.getWorlds()) {
            // Writes only where the stored text differs, leaving worlds that already match
            // untouched.
            if (!text.equals(w.getPersistentDataContainer().get(key(plugin), PersistentDataType.STRING))) {
                w.getPersistentDataContainer().set(key(plugin), PersistentDataType.STRING, text);
            }
        }
    }

    /** Remove the stored index from every world where it equals the given text. */
    static void clear(Plugin plugin, String text) {
        for (World w : Bukkit.getWorlds()) {
            // Worlds holding a different index keep it.
            if (text.equals(w.getPersistentDataContainer().get(key(plugin), PersistentDataType.STRING))) {
                w.getPersistentDataContainer().remove(key(plugin));
            }
        }
    }

    static String read(Plugin plugin) {
        // The longest stored index wins.
        String best = null;
        for (World w : Bukkit.getWorlds()) {
            String copy = w.getPersistentDataContainer().get(key(plugin), PersistentDataType.STRING);
            // Worlds without a copy are skipped, the first world's copy stays on equal lengths,
            // and the result is null when no world has one.
            if (copy != null && (best == null || copy.length() > best.length())) {
                best = copy;
            }
        }
        return best;
    }

    /** Whether any loaded chunk carries the note block check mark. */
    static boolean used(Plugin plugin) {
        NamespacedKey looked = new NamespacedKey(plugin, "note_blocks_checked");
        for (World w : Bukkit.getWorlds()) {
            for (Chunk c : w.getLoadedChunks()) {
                // The mark counts whether it was stored as a byte or a long; only loaded chunks
                // are checked, so the result is false when none of them carries it.
                if (c.getPersistentDataContainer().has(looked, PersistentDataType.BYTE)
                        || c.getPersistentDataContainer().has(looked, PersistentDataType.LONG)) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Stores per-chunk block data in the chunk's persistent data container as flat int arrays. Note
 * entries are pairs of packed position and value, and furniture parts are nine-int records. Every
 * read copies the array out, and every change writes a whole new array back, removing the key when
 * it is empty.
 */
package dev.zenlenix.blocks.world;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class ChunkData {

    /**
     * Ints per part record: packed position, light flag, three display coordinates, and four ints
     * for the owner UUID.
     */
    private static final int PART = 9;

    private final NamespacedKey notes;
    private final NamespacedKey parts;
    private final NamespacedKey looked;

    /**
     * Value written by setLooked.
     */
    long install;

    record Part(int x, int y, int z, boolean light, UUID owner, int displayX, int displayY, int displayZ) {}

    ChunkData(Plugin plugin) {
        notes = new NamespacedKey(plugin, "notes");
        parts = new NamespacedKey(plugin, "parts");
        looked = new NamespacedKey(plugin, "note_blocks_checked");
    }

    /**
     * Packs x and z as local chunk coordinates into bits 0-3 and 4-7, and y+2048 from bit 8 up.
     * For example, x=17, y=64, z=-3 gives 1 | 13<<4 | 2112<<8 = 540881.
     */
    static int pack(int x, int y, int z) {
        return ((y + 2048) << 8) | ((z & 15) << 4) | (x & 15);
    }

    private static int[] get(Chunk chunk, NamespacedKey key) {
        int[] got = chunk.getPersistentDataContainer().get(key, PersistentDataType.INTEGER_ARRAY);
        return got == null ? new int[0] : got;
    }

    private static void set(Chunk chunk, NamespacedKey key, int[] value) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        if (value.length == 0) data.remove(key);
        else data.set(key, PersistentDataType.INTEGER_ARRAY, value);
    }

    /**
     * The note is the low 5 bits of the entry, and 0 when no entry exists.
     */
    int note(Block b) {
        return entry(b) & 31;
    }

    /**
     * Bit 32 holds the powered flag.
     */
    boolean powered(Block b) {
        return (entry(b) & 32) != 0;
    }

    private int entry(Block b) {
        int at = pack(b.getX(), b.getY(), b.getZ());
        int[] all = get(b.getChunk(), notes);
        // Scans the (position, value) pairs in order and returns the first match.
        for (int i = 0; i + 1 < all.length; i += 2) {
            if (all[i] == at) return all[i + 1];
        }
        return 0;
    }

    void setNote(Block b, int note, boolean powered) {
        // A value of 0 deletes the entry, so blocks with note 0 that are unpowered take no space.
        int value = note | (powered ? 32 : 0);
        int at = pack(b.getX(), b.getY(), b.getZ());
        int[] all = get(b.getChunk(), notes);
        for (int i = 0; i + 1 < all.length; i += 2) {
            if (all[i] != at) continue;
            if (all[i + 1] == value) return;
            if (value == 0) set(b.getChunk(), notes, without(all, i, 2));
            else { all[i + 1] = value; set(b.getChunk(), notes, all); }
            return;
        }
        if (value == 0) return;
        int[] more = Arrays.copyOf(all, all.length + 2);
        more[all.length] = at;
        more[all.length + 1] = value;
        set(b.getChunk(), notes, more);
    }

    void eachPart(Chunk chunk, Consumer<Part> to) {
        int[] all = get(chunk, parts);
        for (int i = 0; i + PART <= all.length; i += PART) to.accept(part(chunk, all, i));
    }

    private static Part part(Chunk chunk, int[] all, int i) {
        int at = all[i];
        // Rebuilds world coordinates from the chunk's position and the packed local ones. Masking
        // the low ints with 0xFFFFFFFFL keeps sign extension out of the UUID halves.
        return new Part(
                (chunk.getX() << 4) + (at & 15),
                (at >> 8) - 2048,
                (chunk.getZ() << 4) + ((at >> 4) & 15),
                all[i + 1] == 1,
                new UUID(
                        (long) all[i + 5] << 32 | all[i + 6] & 0xFFFFFFFFL,
                        (long) all[i + 7] << 32 | all[i + 8] & 0xFFFFFFFFL),
                all[i + 2],
                all[i + 3],
                all[i + 4]);
    }

    void addPart(Block b, Part p) {
        // Any part at the same block is removed first, so each position has at most one record.
        removePart(b);
        Chunk chunk = b.getChunk();
        int[] all = get(chunk, parts);
        int[] more = Arrays.copyOf(all, all.length + PART);

        long high = p.owner().getMostSignificantBits();
        long low = p.owner().getLeastSignificantBits();
        int[] one = {
                pack(p.x(), p.y(), p.z()),
                p.light() ? 1 : 0,
                p.displayX(), p.displayY(), p.displayZ(),
                (int) (high >> 32), (int) high, (int) (low >> 32), (int) low
        };
        System.arraycopy(one, 0, more, all.length, PART);
        set(chunk, parts, more);
    }

    void removePart(Block b) {
        int at = pack(b.getX(), b.getY(), b.getZ());
        int[] all = get(b.getChunk(), parts);
        for (int i = 0; i + PART <= all.length; i += PART) {
            if (all[i] != at) continue;
            set(b.getChunk(), parts, without(all, i, PART));
            return;
        }
    }

    /**
     * Returns a copy with count ints removed from index at onwards.
     */
    private static int[] without(int[] all, int at, int count) {
        int[] less = new int[all.length - count];
        System.arraycopy(all, 0, less, 0, at);
        System.arraycopy(all, at + count, less, at, all.length - at - count);
        return less;
    }

    Long looked(Chunk chunk) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        Long id = data.has(looked, PersistentDataType.LONG) ? data.get(looked, PersistentDataType.LONG) : null;
        // Gives the stored id, or 0 if only a BYTE value is under the key, or null if the chunk
        // was never marked.
        return id != null ? id
                : data.has(looked, PersistentDataType.BYTE) ? 0L : null;
    }

    void setLooked(Chunk chunk) {
        chunk.getPersistentDataContainer().set(looked, PersistentDataType.LONG, install);
    }
}

/*
 * Keeps the lasting mapping from custom block names to note block state ids, loaded from and saved
 * to one YAML file. load or parse builds it, give hands out ids on demand, and save writes back
 * only when something changed, going through a temporary file. New ids only ever come from next,
 * which never goes down, so a removed block's id is never handed to another block.
 */
package dev.zenlenix.blocks.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Which note block state each custom block has, with the identity of the install those ids
 * belong to.
 */
public final class IdFile {

    private final Path file;
    /**
     * Maps name to id, kept sorted by name; names is the reverse map, and the two are always
     * updated together.
     */
    private final Map<String, Integer> ids = new TreeMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    /**
     * The first id not yet handed out; keeping it from going down is what stops the ids of deleted
     * blocks from being reused.
     */
    private int next;
    /**
     * Or-ing in 1 makes the install id odd and so never zero; parse overwrites it when the file
     * already stores one.
     */
    private long install = new Random().nextLong() | 1L;
    private boolean changed;

    private IdFile(Path file) {
        this.file = file;
    }

    public static IdFile load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return new IdFile(file);
        }
        return parse(file, Files.readString(file, StandardCharsets.UTF_8));
    }

    public static IdFile parse(Path file, String text) throws IOException {
        IdFile out = new IdFile(file);
        YamlConfiguration yaml = new YamlConfiguration();
        // A NUL path separator keeps block names that contain dots as single keys instead of
        // nested sections.
        yaml.options().pathSeparator('\0');
        try {
            yaml.loadFromString(text);
        } catch (InvalidConfigurationException e) {
            throw new IOException("it is not valid YAML");
        }
        ConfigurationSection blocks = yaml.getConfigurationSection("blocks");
        if (blocks != null) {
            for (String name : blocks.getKeys(false)) {
                int id = blocks.getInt(name, -1);
                if (id < 0 || id >= States.COUNT) {
                    throw new IOException("the id of " + name + " is not a number from 0 to " + (States.COUNT - 1));
                }
                String other = out.names.put(id, name);
                if (other != null) {
                    throw new IOException(other + " and " + name + " have the same id " + id);
                }
                out.ids.put(name, id);
                out.next = Math.max(out.next, id + 1);
            }
        }
        // A stored next above every listed id wins: with ids a:0 and b:5 and next 9, next stays 9
        // rather than 6.
        out.next = Math.max(out.next, yaml.getInt("next", 0));
        if (yaml.isLong("install") || yaml.isInt("install")) {
            out.install = yaml.getLong("install");
        } else {
            // With no stored install, the random one is kept and the file is marked changed so
            // that save writes it.
            out.changed = true;
        }
        return out;
    }

    public int get(String name) {
        return ids.getOrDefault(name, -1);
    }

    public String name(int id) {
        return names.get(id);
    }

    /** The id a block keeps, handed out now if it had none yet, or -1 when they are spent. */
    public int give(String name) {
        Integer have = ids.get(name);
        if (have != null) {
            return have;
        }
        // Only COUNT ids exist; once next reaches COUNT, new names get -1.
        if (next >= States.COUNT) {
            return -1;
        }
        int id = next++;
        ids.put(name, id);
        names.put(id, name);
        changed = true;
        return id;
    }

    public long install() {
        return install;
    }

    public int used() {
        return next;
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public Map<Integer, String> all() {
        return Map.copyOf(names);
    }

    public void save() throws IOException {
        if (!changed && Files.exists(file)) {
            return;
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The text goes to a sibling temp file that is then moved over the real one, so the old
        // file stays whole if writing fails midway; a plain move is the fallback where an atomic
        // one is not supported.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text(), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        changed = false;
    }

    public String text() {
        StringBuilder text = new StringBuilder();
        text.append("# Which note block state each block has. Written by HyperBlocks: don't change it, the blocks in your\n");
        text.append("# worlds depend on it. The id of a block that is gone is kept, so that an old one never turns into another.\n");
        text.append("install: ").append(install).append('\n');
        text.append("next: ").append(next).append("\nblocks:\n");
        ids.entrySet().stream().sorted(Map.Entry.comparingByValue())
                .forEach(e -> text.append("  '").append(e.getKey()).append("': ").append(e.getValue()).append('\n'));
        return text.toString();
    }
}

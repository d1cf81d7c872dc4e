/*
 * Gathers block definitions from every YAML file under a folder into one insertion-ordered map
 * keyed by block name. read walks the folder, sorts the matching paths, parses each file with dots
 * kept inside keys, and hands each top-level entry to DefReader. Every failure becomes a log line
 * naming the file and the block, so one bad file or entry never stops the rest. The first
 * definition of a name wins, and later duplicates are reported and dropped.
 */
package dev.zenlenix.blocks.def;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads {@code blocks/*.yml}, up to five levels deep. Every file contributes a
 * {@code name: {item, model, ...}} map and all of the maps land in one.
 *
 * <p>Nothing here decides anything about any definition: it opens files and hands {@link DefReader}
 * one block at a time.
 */
public final class DefFiles {

    private DefFiles() {}

    /**
     * Blocks from {@code blocks/*.yml}, in file order and then YAML order. A file or a block that cannot
     * be built has its reasons passed to {@code log} and the rest is still read.
     */
    public static Map<String, BlockDef> read(Path folder, Consumer<String> log) {
        Map<String, BlockDef> defs = new LinkedHashMap<>();
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            // Depth 5 reaches files up to five directories below the folder. Because sorted
            // buffers the whole walk before forEach runs, a walk error leaves files empty and
            // nothing is read.
            try (Stream<Path> all = Files.walk(folder, 5)) {
                // The match is case-insensitive and needs at least one character before the
                // extension, so "Chair.YML" matches but ".yml" does not.
                all.filter(path -> path.getFileName().toString().matches("(?i).+\\.ya?ml") && Files.isRegularFile(path))
                        .sorted()
                        .forEach(files::add);
            } catch (IOException | UncheckedIOException e) {
                log.accept("Could not read " + folder + " (" + e.getMessage() + ")");
            }
        }
        for (Path p : files) {
            // Slashes are normalised so log messages read the same on every platform.
            String file = folder.relativize(p).toString().replace('\\', '/');
            YamlConfiguration yaml = new YamlConfiguration();
            // Without this, a name like "a.b" would be treated as a nested path rather than one
            // key.
            yaml.options().pathSeparator('\0');   // keys containing dots are names, not paths
            try {
                yaml.loadFromString(Files.readString(p, StandardCharsets.UTF_8));
            } catch (IOException e) {
                log.accept("blocks/" + file + " could not be read (" + e.getMessage() + "); its blocks are left out");
                continue;
            } catch (InvalidConfigurationException e) {
                log.accept("blocks/" + file + " is not valid YAML (" + inShort(e) + "); its blocks are left out");
                continue;
            }
            for (String name : yaml.getKeys(false)) {
                String where = "blocks/" + file + ": " + name + ": ";
                try {
                    BlockDef d = DefReader.read(file, name, DefReader.map(yaml.get(name), "a block"),
                            w -> log.accept(where + w));
                    // A null from DefReader adds nothing. putIfAbsent returns the earlier
                    // definition, so the first one in sorted file order stays.
                    BlockDef before = d == null ? null : defs.putIfAbsent(name, d);
                    if (before != null) {
                        log.accept(where + "there is already a block of that name in blocks/" + before.file + "; this one is left out");
                    }
                } catch (DefException e) {
                    log.accept(where + e.getMessage() + "; this block is left out");
                }
            }
        }
        return defs;
    }

    /**
     * Shortens a config exception's message to the last {@code line N} it cites and the first line of
     * what it says.
     */
    private static String inShort(InvalidConfigurationException e) {
        // String.valueOf turns a null message into "null" rather than failing.
        String message = String.valueOf(e.getMessage());
        Matcher line = LINE.matcher(message);
        String at = null;
        while (line.find()) at = line.group(1);
        // Only the first line of the stripped message is kept.
        String first = message.strip().split("\\R", 2)[0].strip();
        return at == null ? first : "line " + at + ": " + first;
    }

    /** Matches the line numbers cited in a YAML error message. */
    private static final Pattern LINE = Pattern.compile("line (\\d+)");
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML, read and written with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private final Options options = new Options();

    /** How paths are split. */
    public static final class Options {
        private char separator = '.';

        public Options pathSeparator(char separator) {
            this.separator = separator;
            return this;
        }
    }

    public Options options() { return options; }

    @Override protected char separator() { return options.separator; }

    @Override public void loadFromString(String text) throws InvalidConfigurationException {
        Object top;
        try {
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        if (top == null) return;
        if (!(top instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.");
        fill(m);
    }

    @Override public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // An empty configuration dumps here as "{}" and a newline, while Bukkit's saveToString
        // returns an empty string for it.
        return new Yaml(new Representer(dump), dump).dump(plain());
    }

    /** Reads a file; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            // This prints every failure to standard output, a missing file included; Bukkit stays
            // silent for a missing file and logs the other failures as severe.
            System.out.println("[WARN] Cannot load " + file + ": " + e.getMessage());
        }
        return yaml;
    }
}

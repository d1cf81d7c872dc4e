// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls, and init, by which the stand-in server hands a plug-in its place.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

/** A plug-in's main class. */
public abstract class JavaPlugin implements Plugin {
    private StandInServer server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Path source;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the stand-in server once, before onEnable. */
    public final void init(StandInServer server, PluginDescriptionFile description, File dataFolder, Path source) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.source = source;
        this.logger = server.logger(description.getName());
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Turns the plug-in on or off, calling onEnable or onDisable. */
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }

    public Server getServer() { return server; }

    @Override public PluginDescriptionFile getDescription() { return description; }

    @Override public String getName() { return description.getName(); }

    @Override public File getDataFolder() { return dataFolder; }

    @Override public Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) {
        PluginCommand c = server.command(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a file of the plug-in's jar into its data folder, unless it is there and replace is false. */
    public void saveResource(String path, boolean replace) {
        Path to = dataFolder.toPath().resolve(path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (Files.exists(to) && !replace) return;
            Files.createDirectories(to.getParent());
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + path + " to " + to + ": " + e.getMessage());
        }
    }

    public InputStream getResource(String path) {
        try {
            return source == null ? null : resource(source, path);
        } catch (IOException e) {
            return null;
        }
    }

    /** A file of a plug-in's jar, or of the folder it was built into; null when missing. */
    public static InputStream resource(Path source, String path) throws IOException {
        if (Files.isDirectory(source)) {
            Path file = source.resolve(path);
            return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
        }
        try (ZipFile zip = new ZipFile(source.toFile())) {
            var entry = zip.getEntry(path);
            return entry == null ? null : new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
        }
    }
}

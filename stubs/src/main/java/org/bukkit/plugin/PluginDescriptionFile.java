// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

/** What a plugin.yml says: name, main class, version, dependencies and commands. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(String name, String main, String version, List<String> depend,
                                 List<String> softDepend, Map<String, Map<String, Object>> commands) {
        this.name = name;
        this.main = main;
        this.version = version;
        this.depend = depend;
        this.softDepend = softDepend;
        this.commands = commands;
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.configuration;

import java.util.Set;

/** A part of a configuration: keys to values, where a value may be a section of its own. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    boolean getBoolean(String path, boolean def);

    boolean isInt(String path);

    boolean isLong(String path);
}

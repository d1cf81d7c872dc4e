// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration read from text. */
public abstract class FileConfiguration extends MemorySection {
    public abstract void loadFromString(String text) throws InvalidConfigurationException;

    public abstract String saveToString();
}

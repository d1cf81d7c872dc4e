/*
 * Reports which known block-replacement plugin is installed, checking them in a fixed order and
 * returning the first name found; only presence is checked, not whether the plugin is enabled.
 */
package dev.zenlenix.blocks;

import java.util.List;

import org.bukkit.Bukkit;

/** Which of the well-known block-replacement plugins are installed. */
public final class OtherPlugins {

    private OtherPlugins() {}

    /** The name of the first such plugin found, or {@code null} if none was found. */
    public static String noteBlockPlugin() {
        for (String name : List.of("Oraxen", "ItemsAdder", "Nexo", "CraftEngine", "Nova", "MythicCrucible")) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) {
                return name;
            }
        }
        return null;
    }
}

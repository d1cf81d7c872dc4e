// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.persistence;

/** Something that carries persistent data of plugins. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}

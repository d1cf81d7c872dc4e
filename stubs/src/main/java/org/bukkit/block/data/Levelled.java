// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.block.data;

/** Block data with a level, such as a light block's. */
public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}

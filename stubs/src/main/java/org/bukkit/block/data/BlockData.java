// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's type and properties, printed as minecraft:note_block[instrument=harp,note=0,powered=false]. */
public interface BlockData extends Cloneable {
    Material getMaterial();

    String getAsString();

    BlockData clone();
}

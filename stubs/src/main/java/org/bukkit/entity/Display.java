// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** An entity that only shows something. */
public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);
}

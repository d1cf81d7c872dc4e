// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.entity;

/** Experience lying in the world. */
public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int value);
}

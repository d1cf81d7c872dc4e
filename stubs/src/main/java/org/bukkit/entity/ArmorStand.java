// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.entity;

/** A stand for armour. */
public interface ArmorStand extends LivingEntity {
    boolean isMarker();
}

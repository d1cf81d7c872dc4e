// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.entity;

/** An allay. */
public interface Allay extends LivingEntity {}

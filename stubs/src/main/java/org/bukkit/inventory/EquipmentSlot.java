// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }

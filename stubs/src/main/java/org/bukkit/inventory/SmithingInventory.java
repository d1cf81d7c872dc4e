// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

/** A smithing table's slots. */
public interface SmithingInventory extends Inventory {}

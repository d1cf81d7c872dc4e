// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.event.inventory;

/** Kinds of inventories. */
public enum InventoryType {
    PLAYER, CHEST, WORKBENCH, FURNACE, BREWING, HOPPER, BEACON, STONECUTTER, SMITHING;

    /** Kinds of slots. */
    public enum SlotType { RESULT, CONTAINER }
}

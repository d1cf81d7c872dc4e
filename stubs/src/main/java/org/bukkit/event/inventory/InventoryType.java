// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.event.inventory;

/** Kinds of inventories. */
public enum InventoryType {
    PLAYER, CHEST, CRAFTING, WORKBENCH, FURNACE, BLAST_FURNACE, SMOKER, BREWING, HOPPER, BEACON,
    STONECUTTER, CARTOGRAPHY, LOOM, GRINDSTONE, MERCHANT, SMITHING, CRAFTER;

    /** Kinds of slots. */
    public enum SlotType { RESULT, CRAFTING, CONTAINER, QUICKBAR, FUEL, OUTSIDE }
}

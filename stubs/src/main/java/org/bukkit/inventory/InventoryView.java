// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

/** An open inventory window: the block's or entity's slots on top, the player's below. */
public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
    }

    public Inventory getTopInventory() { return top; }
}

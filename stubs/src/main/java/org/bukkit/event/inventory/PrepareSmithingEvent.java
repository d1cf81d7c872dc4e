// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/** A smithing table shows what it would make. */
public class PrepareSmithingEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final SmithingInventory inventory;
    private ItemStack result;

    public PrepareSmithingEvent(SmithingInventory inventory, ItemStack result) {
        this.inventory = inventory;
        this.result = result;
    }

    public SmithingInventory getInventory() { return inventory; }

    public ItemStack getResult() { return result; }

    public void setResult(ItemStack result) { this.result = result; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}

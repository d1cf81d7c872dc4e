// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of an open inventory. */
public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final InventoryType.SlotType slotType;
    private final Inventory clickedInventory;
    private final int slot;
    private final ItemStack cursor;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType slotType, Inventory clickedInventory, int slot, ItemStack cursor) {
        this.view = view;
        this.slotType = slotType;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.cursor = cursor;
    }

    public InventoryView getView() { return view; }

    public InventoryType.SlotType getSlotType() { return slotType; }

    public Inventory getClickedInventory() { return clickedInventory; }

    public int getSlot() { return slot; }

    public ItemStack getCursor() { return cursor; }

    /**
     * This stub reads clickedInventory at slot and gives null when that inventory is null, where
     * Bukkit reads the view at the raw slot.
     */
    public ItemStack getCurrentItem() { return clickedInventory == null ? null : clickedInventory.getItem(slot); }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}

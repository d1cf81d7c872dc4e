/*
 * Handles middle-click picking of custom blocks and furniture pieces through two Paper pick events
 * that Compat looks up by class name. Each handler turns its target into a custom name and passes
 * it to picked, which cancels the vanilla pick. It then selects a matching item already in the
 * player's main inventory or, in creative mode only, puts a new one in a hotbar slot that hotbar
 * chooses.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Middle click on custom blocks and furniture pieces: selects the matching item,
 * or gives it in creative mode.
 */
final class Picking implements Listener {

    private final Core core;

    Picking(Core core) { this.core = core; }

    void register() {
        Compat.listen(core.plugin, this, EventPriority.HIGH, true,
                "io.papermc.paper.event.player.PlayerPickBlockEvent",
                (e, c) -> picked(e, core.nameAt((Block) Compat.call(Compat.method(c, "getBlock"), e))));
        Compat.listen(core.plugin, this, EventPriority.HIGH, true,
                "io.papermc.paper.event.player.PlayerPickEntityEvent",
                (e, c) -> {
                    Furniture.Piece p = core.furniture.byEntity(
                            (Entity) Compat.call(Compat.method(c, "getEntity"), e));
                    picked(e, p == null ? null : p.name);
                });
    }

    private void picked(Event e, String name) {
        // A null name means a vanilla block or entity, so the vanilla pick goes ahead untouched.
        if (name == null) return;
        ((Cancellable) e).setCancelled(true);
        BlockDef d = core.blocks.get(name);
        Player p = ((PlayerEvent) e).getPlayer();
        if (d == null) return;
        ItemStack item;
        try {
            item = core.items.item(d, 1);
        } catch (IllegalArgumentException missing) {
            return;
        }
        PlayerInventory inv = p.getInventory();
        // Slots 0-8 are the hotbar and 9-35 the main storage. The first match wins.
        for (int slot = 0; slot < 36; slot++) {
            if (!name.equals(Items.nameOf(inv.getItem(slot)))) continue;
            if (slot < 9) inv.setHeldItemSlot(slot);
            else {
                // A match in storage swaps with the chosen hotbar slot. For example, an item at 20
                // with slot 4 empty moves to 4, and slot 20 gets whatever was at 4.
                int to = hotbar(inv);
                ItemStack there = inv.getItem(to);
                inv.setItem(to, inv.getItem(slot));
                inv.setItem(slot, there);
                inv.setHeldItemSlot(to);
            }
            return;
        }
        if (p.getGameMode() == GameMode.CREATIVE) {
            int to = hotbar(inv);
            ItemStack there = inv.getItem(to);
            int free = inv.firstEmpty();
            // The item being replaced moves to the first empty slot when one exists.
            if (there != null && there.getType() != Material.AIR && free >= 0) inv.setItem(free, there);
            inv.setItem(to, item);
            inv.setHeldItemSlot(to);
        }
    }

    /**
     * Scans from the held slot and wraps around. With slot 7 held, it checks 7, 8, 0 … 6 and falls
     * back to 7 if all are full.
     */
    private static int hotbar(PlayerInventory inv) {
        int held = inv.getHeldItemSlot();
        for (int i = 0; i < 9; i++) {
            int slot = (held + i) % 9;
            ItemStack s = inv.getItem(slot);
            if (s == null || s.getType() == Material.AIR) return slot;
        }
        return held;
    }
}

/*
 * Every five ticks compares each online player's position with the one from the previous run. When
 * the block beneath a grounded player has changed, it fires the step event for a custom block
 * there and plays its step sound unless the player sneaks. Positions carry over between runs in
 * last, so the first run after a player appears only records them.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Step sounds: every few ticks each online player is checked, and when one has moved onto a new
 * custom block, that block's step sound is played.
 */
final class Steps {
    private final Core core;
    /**
     * Each online player's location at the previous run; rebuilt every run, so players who left
     * drop out.
     */
    private final Map<UUID, Location> last = new HashMap<>();

    Steps(Core core) {
        this.core = core;
    }

    void start() {
        Bukkit.getScheduler().runTaskTimer(core.plugin, this::look, 5L, 5L);
    }

    private void look() {
        if (!core.blocks.active()) {
            return;
        }
        Map<UUID, Location> now = new HashMap<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location at = p.getLocation();
            now.put(p.getUniqueId(), at);
            Location before = last.get(p.getUniqueId());
            // Skipped players still have their position recorded in now, so the next comparison
            // starts from here.
            if (before == null || before.getWorld() != at.getWorld() || p.getGameMode() == GameMode.SPECTATOR
                    || p.isInsideVehicle() || !Compat.onGround(p)) {
                continue;
            }
            // Both positions are sampled 0.2 below the feet, so moving about on top of one block
            // makes no sound.
            Block under = at.clone().subtract(0, 0.2, 0).getBlock();
            Block was = before.clone().subtract(0, 0.2, 0).getBlock();
            if (under.equals(was)) {
                continue; // standing still, or jumping on the spot, makes no sound
            }
            // The block underfoot, not the one stood in.
            BlockDef d = core.blocks.get(core.blocks.nameAt(under));
            if (d == null) {
                continue;
            }
            if (!core.fire("custom block step", d, under.getLocation(), p, Map.of())) {
                continue;
            }
            // Sneaking still fires the event but plays no sound.
            if (!p.isSneaking()) {
                core.sound(at, d.sounds.step(), 0.15f, 1f);
            }
        }
        last.clear();
        last.putAll(now);
    }

}

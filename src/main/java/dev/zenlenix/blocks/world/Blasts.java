/*
 * Keeps custom note blocks out of vanilla explosions and entity block changes, and breaks them by
 * their own resistance instead. When an entity is primed, its blast radius is recorded under its
 * UUID in a shared map. The entity-explosion handler removes that entry and uses it as the blast
 * power, or TNT_POWER when none exists. Block explosions use a fixed power centred on the
 * exploding block. blast strips every custom block and furniture part from the event's block list,
 * then rolls each custom block against its resistance.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Wither;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;

/**
 * Handles explosions and entity block changes for custom note blocks: they are taken out of the
 * vanilla blast list and broken by their own resistance instead.
 */
final class Blasts implements Listener {
    private final Core core;
    /**
     * One generator shared by every blast, drawing once per custom block in the list.
     */
    private final Random random = new Random();
    /**
     * entity uuid -> radius, recorded on {@link ExplosionPrimeEvent} and removed again when the
     * entity explodes. Cleared wholesale once it grows past {@link #MAX}.
     */
    private final Map<UUID, Float> power = new HashMap<>();

    Blasts(Core core) { this.core = core; }

    /**
     * MONITOR runs after all other priorities, so the recorded radius is the value left once other
     * listeners have changed it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrime(ExplosionPrimeEvent e) {
        // Entries whose explosion never reaches onExplode (for example a cancelled one) stay until
        // this clear. A clear also drops pending entries, and those explosions then fall back to
        // TNT_POWER.
        if (power.size() > MAX) power.clear();
        power.put(e.getEntity().getUniqueId(), e.getRadius());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        // remove, not get, so each recorded radius is used by exactly one explosion.
        Float p = power.remove(e.getEntity().getUniqueId());
        blast(e, e.blockList(), e.getLocation(), p == null ? TNT_POWER : p, e.getYield());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplode(BlockExplodeEvent e) {
        // Block explosions have no prime record, so power is fixed at 5.0, measured from the
        // centre of the exploding block.
        blast(e, e.blockList(), e.getBlock().getLocation().add(0.5, 0.5, 0.5), 5.0, e.getYield());
    }

    /** {@code yield} is the triggering explosion's {@code getYield()}, threaded to the blast drop. */
    private void blast(Event e, List<Block> list, Location from, double power, double yield) {
        // When the event keeps blocks, custom blocks are still pulled from the list below, but
        // none of them break.
        boolean keeps = Compat.keepsBlocks(e);
        Iterator<Block> all = list.iterator();
        while (all.hasNext()) {
            Block b = all.next();
            String name = core.blocks.nameAt(b);
            if (name == null) {
                // Furniture parts are only shielded from vanilla destruction and are never broken
                // here.
                if (core.furniture.byPart(b) != null) all.remove();
                continue;
            }
            // Removed before the roll, so vanilla never destroys a custom block, even when the
            // roll fails or its definition is missing.
            all.remove();
            BlockDef d = core.blocks.get(name);
            Location middle = b.getLocation().add(0.5, 0.5, 0.5);
            // Example: resistance 3, power 4, distance 0.5 and draw 0.5 give rolled 4.0, falloff 0
            // and threshold 0.99, so the block breaks.
            if (!keeps && d != null
                    && BreakMath.blastBreaks(d.resistance, power, middle.distance(from), random.nextDouble())) {
                // Note state is forgotten before the block turns to air, so no stale entry remains
                // for that position.
                core.notes.forget(b);
                b.setType(Material.AIR, true);
                core.drops.dropBlasted(d, middle, yield);
            }
        }
    }

    /** Entities never change a custom block; only a Wither breaks one, if its resistance is below 1200. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChange(EntityChangeBlockEvent e) {
        Block b = e.getBlock();
        String name = core.blocks.nameAt(b);
        // Non-custom blocks are left entirely to vanilla.
        if (name == null) return;
        e.setCancelled(true);
        BlockDef d = core.blocks.get(name);
        // The change is already cancelled at this point. A Wither's break is therefore done here
        // by hand, and its drop uses a yield of 1.0.
        if (d != null && e.getEntity() instanceof Wither && d.resistance < 1200.0) {
            core.notes.forget(b);
            b.setType(Material.AIR, true);
            core.drops.dropBlasted(d, b.getLocation().add(0.5, 0.5, 0.5), 1.0);
        }
    }

    /** Power of a TNT blast, used when no radius was recorded for the exploding entity. */
    private static final double TNT_POWER = 4.0;
    /** Upper bound on outstanding {@code power} entries before a wholesale clear. */
    private static final int MAX = 64;
}

/*
 * Guards piston moves of both kinds at HIGHEST priority. A move is cancelled when any cell it
 * would fill is taken by furniture. Note blocks are checked next, since custom blocks are note
 * blocks, and each one's push rule is applied. Blocks that may move have their note and powered
 * values read from chunk data and rewritten at their destinations.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

/**
 * Keeps pistons from moving blocks into furniture, applies each custom block's
 * push rule and carries custom note block state along with moved blocks.
 */
final class Pistons implements Listener {

    private final Core core;

    Pistons(Core core) { this.core = core; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExtend(BlockPistonExtendEvent e) { moved(e, e.getBlocks(), e.getDirection()); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRetract(BlockPistonRetractEvent e) { moved(e, e.getBlocks(), e.getDirection()); }

    private void moved(BlockPistonEvent e, List<Block> blocks, BlockFace way) {
        // Extending also pushes the piston head into the cell in front of the piston, so that cell
        // is checked too.
        if (e instanceof BlockPistonExtendEvent && core.furniture.occupied(e.getBlock().getRelative(way))) {
            e.setCancelled(true);
            return;
        }
        for (Block b : blocks) {
            if (core.furniture.occupied(b.getRelative(way))) {
                e.setCancelled(true);
                return;
            }
        }
        // Without active custom blocks, only the furniture checks above apply.
        if (!core.blocks.active()) return;

        List<Block> notes = new ArrayList<>();
        for (Block b : blocks) {
            if (b.getType() != Material.NOTE_BLOCK) continue;
            String name = core.blocks.nameAt(b);
            BlockDef d = core.blocks.get(name);
            // A note block with no custom name pushes like vanilla. A name with no definition
            // blocks the move. Otherwise the definition's rule applies.
            BlockDef.Push push = name == null ? BlockDef.Push.PUSH : d == null ? BlockDef.Push.BLOCK : d.push;
            // BLOCK always cancels. BREAK cancels a pull outright, because a retracting piston
            // doesn't break the block. && binds tighter than ||.
            if (push == BlockDef.Push.BLOCK
                || push == BlockDef.Push.BREAK && e instanceof BlockPistonRetractEvent) {
                e.setCancelled(true);
                return;
            }
            // BREAK on a push cancels the whole move and breaks only this block, dropping its item
            // from the block's center. Blocks later in the list are not checked.
            if (push == BlockDef.Push.BREAK) {
                e.setCancelled(true);
                Location at = b.getLocation().add(0.5, 0.5, 0.5);
                core.notes.forget(b);
                b.setType(Material.AIR, true);
                core.drops.dropBlasted(d, at, 1.0);
                return;
            }
            notes.add(b);
        }
        // Carry each note block's custom state to the cell the piston moves it to
        Map<Block, Moved> to = new HashMap<>();
        for (Block b : notes) {
            to.put(b.getRelative(way), new Moved(b.getBlockData(),
                    core.chunkData.note(b), core.chunkData.powered(b)));
            core.notes.forget(b);
        }
        to.forEach((b, m) -> {
            // The destination's old tracking is cleared before the carried note, powered flag and
            // block data are set there.
            core.notes.forget(b);
            core.chunkData.setNote(b, m.note(), m.powered());
            core.notes.expect(b, m.data(), 10);
        });
    }
}

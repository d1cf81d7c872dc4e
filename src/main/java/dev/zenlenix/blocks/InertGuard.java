/*
 * Protects note blocks that HyperBlocks uses as custom blocks while the plugin itself is disabled,
 * so that their block states stay exactly as they are. The constructor works out which states to
 * protect from ids.yml, or falls back to every non-plain note block. Each event handler then
 * checks blocks with kept and cancels or neutralises anything that would change, play, break, push
 * or blow them up. Physics changes cannot always be stopped in advance, so affected states are
 * recorded in the kept map and restored one tick later by putBack. All handlers run at LOWEST
 * priority, so later listeners see the event already cancelled or changed.
 */
package dev.zenlenix.blocks;

import dev.zenlenix.blocks.pack.IdFile;
import dev.zenlenix.blocks.pack.States;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.NotePlayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;

/** Keeps custom blocks in the world as they are while HyperBlocks is off: note blocks in one of
 *  the states listed in {@code ids.yml} are not changed, played, broken, pushed or blown up. When
 *  {@code ids.yml} cannot be read, every note block that is not in the plain state is kept. */
final class InertGuard implements Listener {

    private final Plugin plugin;
    /** The note-block states read from {@code ids.yml}, or {@code null} if there are none to read. */
    private final Set<BlockData> guarded;
    /**
     * The default note-block state, the only one left unprotected when ids.yml cannot be used.
     */
    private final BlockData plain;
    /** Kept blocks and their states, put back by a task on the next tick. */
    private final Map<Block, BlockData> kept = new HashMap<>();

    InertGuard(Plugin plugin) {
        plain = Bukkit.createBlockData("minecraft:note_block"
            + "[instrument=harp,note=0,powered=false]");
        Set<BlockData> states = null;
        Path ids = plugin.getDataFolder().toPath().resolve("ids.yml");
        // A missing file leaves states null, which turns on the fallback; a readable file with no
        // ids gives an empty set, so no block is kept.
        if (Files.exists(ids)) {
            try {
                states = new HashSet<>();
                for (int id : IdFile.load(ids).all().keySet()) {
                    // Each stored id is turned into the note-block property string that States
                    // gives for it, and then into block data so it can be compared directly.
                    states.add(Bukkit.createBlockData(
                        "minecraft:note_block[" + States.of(id).key() + "]"));
                }
            } catch (IOException | RuntimeException e) {
                // Any failure to read or convert the file throws away the partial set and uses the
                // fallback instead.
                states = null;
            }
        }
        this.plugin = plugin;
        this.guarded = states;
    }

    private boolean kept(Block block) {
        if (block.getType() != Material.NOTE_BLOCK) {
            return false;
        }
        BlockData data = block.getBlockData();
        // guarded is a set of exact states, so the instrument, note and powered properties must
        // all match.
        return guarded == null ? !data.equals(plain) : guarded.contains(data);
    }

    /** Remembers the state of a kept block, scheduling {@link #putBack()} for the first one. */
    private void keep(Block block) {
        // Only the first state recorded for a block in a tick is kept, which is the one from
        // before any change.
        if (!kept(block) || kept.containsKey(block)) return;
        // An empty map means no restore is scheduled yet; putBack clears the map, so the next keep
        // schedules a new one.
        if (kept.isEmpty()) {
            Bukkit.getScheduler().runTask(plugin, this::putBack);
        }
        kept.put(block, block.getBlockData());
    }

    /** Restores every remembered note block whose state has changed since, without physics. */
    private void putBack() {
        kept.forEach((block, data) -> {
            if (block.getType() == Material.NOTE_BLOCK && !block.getBlockData().equals(data)) {
                // Passing false for physics stops the restore from firing physics events that
                // would record and reschedule these same blocks again.
                block.setBlockData(data, false);
            }
        });
        // Blocks that are no longer note blocks were skipped above, so a block broken in creative
        // mode is not brought back.
        kept.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPhysics(BlockPhysicsEvent event) {
        Block block = event.getBlock();
        // The note blocks above and below are recorded, so that any change to them that comes from
        // this update is undone on the next tick.
        keep(block.getRelative(BlockFace.UP));
        keep(block.getRelative(BlockFace.DOWN));
        if (kept(block)) {
            keep(block);
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onRedstone(BlockRedstoneEvent event) {
        if (kept(event.getBlock())) {
            // Keeping the old current stops a protected block's powered state from changing.
            event.setNewCurrent(event.getOldCurrent());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onNote(NotePlayEvent event) {
        if (kept(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(PlayerInteractEvent event) {
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
                && kept(event.getClickedBlock())) {
            // Only use of the block is denied, which stops a right-click from changing its note;
            // use of the held item is left as the event had it.
            event.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBreak(BlockBreakEvent event) {
        if (kept(event.getBlock())) {
            // Creative players may still remove a protected block, but it drops nothing; everyone
            // else is stopped from breaking it.
            if (event.getPlayer().getGameMode() == GameMode.CREATIVE) {
                event.setDropItems(false);
            } else {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPush(BlockPistonExtendEvent event) {
        // One protected block anywhere in the moved set cancels the whole piston move.
        if (event.getBlocks().stream().anyMatch(this::kept)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPull(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(this::kept)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onExplode(EntityExplodeEvent event) {
        // Protected blocks are taken out of the blast list, so the explosion itself still goes
        // ahead.
        event.blockList().removeIf(this::kept);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::kept);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChange(EntityChangeBlockEvent event) {
        if (kept(event.getBlock())) {
            event.setCancelled(true);
        }
    }
}

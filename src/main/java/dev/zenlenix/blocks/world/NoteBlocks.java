/*
 * Holds note blocks in a plain state and keeps each block's note and power in per-chunk stored
 * data, playing sounds itself from that store. Physics and redstone updates are cancelled or
 * reverted: a block whose state changes but keeps its note id is recorded in a kept map, and the
 * per-tick task writes the recorded state back. Loaded chunks are scanned off the main thread from
 * snapshots. Back on the main thread, the scan either pauses conversion with a marker file or
 * stores each unchanged block's note and power and sets it plain. Interaction, placement and play
 * all pass through plain(), so the store is filled before a block is tuned or played.
 */
package dev.zenlenix.blocks.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.GameMode;
import org.bukkit.Instrument;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.NotePlayEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps note blocks in their plain state and plays their notes from the stored chunk data instead.
 * Old note blocks in chunks are made plain, unless one of them looks like another plugin's block.
 */
final class NoteBlocks implements Listener {

    private final Core core;

    NoteBlocks(Core core) {
        this.core = core;
        // A block being kept reports its kept state when its note is unchanged.
        core.blocks.meant((block, data) -> {
            Kept k = kept.get(block);
            // The kept data wins only when the live data differs from it but has the same note id.
            // For example, a kept plain block that is briefly powered at note 0 still reports
            // plain, while a block tuned to a new note reports its own data.
            return k != null && changed(data, k.data()) ? k.data() : data;
        });
    }

    // What a note block is kept as, and until which tick.
    private record Kept(BlockData data, int until) {}
    /**
     * Each entry lives until tick() restores it or until `now` reaches its `until`.
     */
    private final Map<Block, Kept> kept = new LinkedHashMap<>();

    // Blocks set while chunks are being scanned, which the scan results must not overwrite.
    private final Set<Block> placedMeanwhile = new HashSet<>();
    // Blocks placed this tick, whose physics updates are let through.
    private final Set<Block> fresh = new HashSet<>();
    /**
     * Counts async scans in flight; placedMeanwhile is emptied only when this returns to zero.
     */
    private int scanning;

    /**
     * Tick counter advanced by tick(); every Kept.until is measured against it.
     */
    private int now;
    // Set while this plugin calls NotePlayEvent itself, so that onNote lets it through.
    private boolean playing;
    /** Whether making old note blocks plain is paused; mirrored by a file in the data folder. */
    private boolean paused;

    void start() {
        updatesOff = Core.noteBlockUpdatesOff();
        // Must be read before lookAll(), because look() skips all conversion while paused.
        paused = Files.exists(pauseFile());
        Bukkit.getScheduler().runTaskTimer(core.plugin, this::tick, 1L, 1L);
        lookAll();
    }

    /** Looks at every chunk that is already loaded. */
    void lookAll() {
        for (World w : Bukkit.getWorlds()) {
            for (Chunk c : w.getLoadedChunks()) look(c, false);
        }
    }

    private boolean off() {
        return !core.blocks.active();
    }

    /** Sets a note block state whose physics this tick are let through. */
    void put(Block b, BlockData data) {
        // Forgetting first removes any kept entry that tick() would otherwise write back over the
        // new data. Marking the block fresh lets the physics caused by setBlockData(data, true)
        // pass onPhysics uncancelled, until the next tick clears fresh.
        forget(b);
        fresh.add(b);
        b.setBlockData(data, true);
    }

    /** Drops whatever is kept or stored for the block. */
    void forget(Block b) {
        kept.remove(b);
        // Resets the stored note to 0 and unpowered.
        core.chunkData.setNote(b, 0, false);
        // Blocks set during a scan are recorded so found() does not make them plain from stale
        // snapshot data.
        if (scanning > 0) placedMeanwhile.add(b);
    }

    /** Keeps the block at this state for the given number of ticks. */
    void expect(Block b, BlockData data, int ticks) {
        // For example, at now 100 with ticks 5, until is 105, and the entry is dropped on the tick
        // where now reaches 105 unless it is restored first.
        kept.put(b, new Kept(data, now + ticks));
    }

    private void tick() {
        now++;
        // Cleared at the start of each tick, so a placed block's physics pass only within the tick
        // of placement.
        fresh.clear();
        Iterator<Map.Entry<Block, Kept>> all = kept.entrySet().iterator();
        List<Map.Entry<Block, Kept>> back = new ArrayList<>();
        while (all.hasNext()) {
            Map.Entry<Block, Kept> e = all.next();
            // Restores only blocks whose live state differs from the kept one but whose note id is
            // the same; a re-tuned block stays as it is.
            if (changed(e.getKey(), e.getValue().data())) {
                back.add(e);
                all.remove();
            } else if (now >= e.getValue().until()) {
                all.remove();
            }
        }
        // Writes back without physics, so restoring does not set off new physics events around the
        // block.
        back.forEach(e -> e.getKey().setBlockData(e.getValue().data(), false));
    }

    // Reading a block in an unloaded chunk loads it, which is nothing like something to do every tick.
    private static boolean changed(Block b, BlockData was) {
        // `>> 4` turns block coordinates into chunk coordinates; for example, x -1 lies in chunk
        // -1 and x 17 in chunk 1.
        return b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)
                && b.getType() == Material.NOTE_BLOCK && changed(b.getBlockData(), was);
    }

    /** A change of state that kept the note is one to undo; anything else stays. */
    private static boolean changed(BlockData is, BlockData was) {
        // With a kept state of note 5 unpowered, a live state of note 5 powered gives true, and a
        // live state of note 6 gives false.
        return !is.equals(was) && is instanceof NoteBlock a && was instanceof NoteBlock b
                && a.getNote().getId() == b.getNote().getId();
    }

    // Anything can make the physics event repeat for the same block within a tick, it must not grow.
    private void keep(Block b) {
        // putIfAbsent keeps the state from before the first update and the first deadline of now +
        // 2. Repeated events therefore neither overwrite the state nor extend the deadline.
        if (b.getType() == Material.NOTE_BLOCK) kept.putIfAbsent(b, new Kept(b.getBlockData(), now + 2));
    }

    /**
     * Tracks registration so that listen() registers at most once and unregisters only what it
     * registered.
     */
    private boolean listening;

    /** Registers or unregisters the physics handler. */
    void listen(boolean on) {
        if (on && !listening) {
            // Registered on its own empty listener object so the handler list can unregister just
            // this handler. With ignoreCancelled false, it also runs for events already cancelled.
            Bukkit.getPluginManager().registerEvent(BlockPhysicsEvent.class, physics, EventPriority.LOWEST,
                    (l, e) -> onPhysics((BlockPhysicsEvent) e), core.plugin, false);
        } else if (!on && listening) {
            BlockPhysicsEvent.getHandlerList().unregister(physics);
        }
        listening = on;
    }

    /**
     * Serves only as the identity of the physics registration.
     */
    private final Listener physics = new Listener() {};

    /**
     * Set from Core.noteBlockUpdatesOff() in start(). When true, onPhysics keeps no blocks and
     * odd() accepts harp on any note block.
     */
    private boolean updatesOff;

    /**
     * Keeps note blocks around a physics update, follows the power of real note blocks, and cancels
     * the update unless the block was placed this tick.
     */
    private void onPhysics(BlockPhysicsEvent e) {
        if (off()) return;
        Block b = e.getBlock();
        boolean note = b.getType() == Material.NOTE_BLOCK;
        if (!updatesOff) {
            // The blocks above and below are offered to keep(), which records them only if they
            // are note blocks.
            keep(b.getRelative(BlockFace.UP));
            keep(b.getRelative(BlockFace.DOWN));
            if (note) keep(b);
        }
        if (!note) return;
        // Only real note blocks that are not foreign follow redstone power into the store.
        if (core.blocks.isRealNoteBlock(b) && !foreign(b)) power(b);
        // Placed blocks marked fresh get their physics; every other note block update is
        // cancelled.
        if (!fresh.contains(b)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onRedstone(BlockRedstoneEvent e) {
        if (off() || e.getBlock().getType() != Material.NOTE_BLOCK) return;
        keep(e.getBlock());
        // Holding the current at its old value stops redstone from changing the block's powered
        // state.
        e.setNewCurrent(e.getOldCurrent());
    }

    /** Plays when the block's power turns on. */
    private void power(Block b) {
        // Plays only on a rising edge. If stored power is false and the block is now powered, it
        // stores true and plays; if it stays powered, nothing happens. The stored note is written
        // back unchanged.
        boolean powered = b.isBlockIndirectlyPowered() || b.isBlockPowered();
        if (powered == core.chunkData.powered(b)) return;
        core.chunkData.setNote(b, core.chunkData.note(b), powered);
        if (powered) play(b, null);
    }

    /** Only notes this plugin plays itself go through. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onNote(NotePlayEvent e) {
        // The flag is set only around play()'s own callEvent, so every other note play is
        // cancelled.
        if (off() || playing) return;
        e.setCancelled(true);
    }

    /** Plays on a left click and tunes on a right click, from the stored note. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        // A block interaction already denied by an earlier handler is left alone.
        if (b == null || off() || b.getType() != Material.NOTE_BLOCK
                || e.useInteractedBlock() == Event.Result.DENY) return;
        Player p = e.getPlayer();
        // True when the block at b is one of this plugin's named custom blocks.
        boolean ours = core.blocks.nameAt(b) != null;
        if (foreign(b)) return;
        if (e.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Custom blocks do not play, and neither do clicks from creative or spectator players.
            if (!ours && p.getGameMode() != GameMode.CREATIVE && p.getGameMode() != GameMode.SPECTATOR) {
                play(b, p);
                p.incrementStatistic(Statistic.NOTEBLOCK_PLAYED);
            }
            return;
        }
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        boolean item = e.getItem() != null && e.getItem().getType() != Material.AIR;
        // Tuning the block under an item while sneaking is placing, not tuning.
        if (p.isSneaking() && (hasItem(p.getInventory().getItemInMainHand())
                || hasItem(p.getInventory().getItemInOffHand()))) return;
        // Custom blocks are not tuned.
        if (ours) return;
        // With a head in hand, clicking the top places it on the note block.
        if (item && e.getBlockFace() == BlockFace.UP && headAbove(e.getItem().getType())) return;
        // Denying the vanilla interaction keeps the server from changing the block's state itself.
        e.setUseInteractedBlock(Event.Result.DENY);
        // Spectators get the denial but do not tune.
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        e.setUseItemInHand(Event.Result.DENY);
        // Making the block plain first stores its current note, so the increment below starts from
        // it.
        plain(b);
        // Notes wrap within 0 to 24; for example, stored 24 becomes (24 + 1) % 25 = 0. Stored
        // power is kept.
        core.chunkData.setNote(b, (core.chunkData.note(b) + 1) % 25, core.chunkData.powered(b));
        play(b, p);
        p.incrementStatistic(Statistic.NOTEBLOCK_TUNED);
    }

    /** Makes the player sneak until the next tick, so that a right click only uses the item. */
    void useItemOnly(Player p) {
        // A player who is already sneaking is left alone, so the next-tick reset never un-sneaks
        // them.
        if (!p.isSneaking()) {
            p.setSneaking(true);
            Bukkit.getScheduler().runTask(core.plugin, () -> p.setSneaking(false));
        }
    }

    private static boolean hasItem(ItemStack s) {
        return s != null && s.getType() != Material.AIR;
    }

    /** Whether heads on note blocks change their sound on this version. */
    private static final boolean HEADS = Compat.atLeast(1, 20, 0);

    private static boolean headAbove(Material m) {
        // Matches every head and skull material by name suffix, player heads included, but only
        // when HEADS holds.
        return HEADS && (m.name().endsWith("_HEAD") || m.name().endsWith("_SKULL"));
    }

    /**
     * Makes the block a plain note block, storing its note and power first unless it was only kept
     * plain.
     */
    private void plain(Block b) {
        BlockData data = b.getBlockData();
        // An already plain block needs nothing stored.
        if (data.equals(core.blocks.plain())) return;
        Kept k = kept.remove(b);
        // If the block was kept as plain, its live state is only a passing change, so the stored
        // note stays. Otherwise the live note and power are stored before the block is reset.
        if (k == null || !k.data().equals(core.blocks.plain())) {
            var n = (NoteBlock) data;
            core.chunkData.setNote(b, n.getNote().getId(), n.isPowered());
        }
        // Set without physics, so neighbours get no update from the reset.
        b.setBlockData(core.blocks.plain(), false);
    }

    /** Plays the stored note, or the sound of a head above, as a vanilla note block would. */
    private void play(Block b, Player by) {
        // Making the block plain first means the stored note read below is current.
        plain(b);
        Block above = b.getRelative(BlockFace.UP);
        String instrument = head(above.getType());
        boolean tuned = instrument == null;
        if (tuned) {
            // With no head above, any non-air block above silences the note, just as player heads,
            // which head() does not map, do.
            if (!above.getType().isAir()) return;
            instrument = instrument(b.getRelative(BlockFace.DOWN));
        }
        int note = core.chunkData.note(b);
        Instrument kind = bukkit(instrument);
        // When no Bukkit instrument exists, no event is fired and the sound plays anyway.
        if (kind != null) {
            NotePlayEvent event = new NotePlayEvent(b, kind, new Note(note));
            playing = true;
            try {
                Bukkit.getPluginManager().callEvent(event);
            } finally {
                playing = false;
            }
            if (event.isCancelled()) return;
            // A listener may change the note, and the changed note is the one played.
            note = event.getNote().getId();
        }
        Location at = b.getLocation().add(0.5, 0.5, 0.5);
        // Pitch is 2^((note - 12) / 12): note 0 gives 0.5, note 12 gives 1.0 and note 24 gives
        // 2.0. Head sounds always use 1.
        float pitch = tuned ? (float) Math.pow(2, (note - 12) / 12.0) : 1;
        b.getWorld().playSound(at, tuned ? "minecraft:block.note_block." + instrument
                        : "minecraft:block.note_block.imitate." + instrument,
                SoundCategory.RECORDS, 3, pitch);
        // With a count of 0, the first offset of note / 24 sets the particle colour; note 12 gives
        // 0.5.
        if (tuned) b.getWorld().spawnParticle(Particle.NOTE, at.add(0, 0.7, 0), 0, note / 24.0, 0, 0, 1);
        Compat.notePlayed(by, b);
    }

    /** The sound a head on a note block makes it imitate. */
    private static String head(Material m) {
        if (!HEADS) return null;
        // These are sound names, so the dragon head maps to ender_dragon here, unlike headState().
        return switch (m) {
            case ZOMBIE_HEAD -> "zombie";
            case SKELETON_SKULL -> "skeleton";
            case CREEPER_HEAD -> "creeper";
            case DRAGON_HEAD -> "ender_dragon";
            case WITHER_SKELETON_SKULL -> "wither_skeleton";
            case PIGLIN_HEAD -> "piglin";
            default -> null;
        };
    }

    private static String instrument(Block below) {
        // A block-data lookup from Compat is tried first, then a lookup by material name, and the
        // result is mapped through Sounds.SOUND with harp as the fallback.
        String known = Compat.instrument(below.getBlockData());
        if (known == null) known = Sounds.below(below.getType().name());
        return Sounds.SOUND.getOrDefault(known, "harp");
    }

    /** Bukkit's instrument for a sound, or null where this version has none. */
    private static Instrument bukkit(String sound) {
        // The BUKKIT map is tried first; otherwise ender_dragon becomes DRAGON and any other sound
        // is upper-cased, so bell becomes BELL.
        String name = Sounds.BUKKIT.getOrDefault(sound, sound.equals("ender_dragon") ? "DRAGON" : sound.toUpperCase(Locale.ROOT));
        try {
            return Instrument.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The player has placed one: plain it down, then let the block's own power settle on the next tick. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlace(BlockPlaceEvent e) {
        Block b = e.getBlockPlaced();
        // Placements marked by Placing.isOurs are skipped.
        if (off() || b.getType() != Material.NOTE_BLOCK || Placing.isOurs(e)) return;
        forget(b);
        fresh.add(b);
        // The state is reset without physics, and fresh lets the placement's own physics through
        // this tick.
        if (!b.getBlockData().equals(core.blocks.plain())) b.setBlockData(core.blocks.plain(), false);
        Bukkit.getScheduler().runTask(core.plugin, () -> {
            // The next tick reads real power: a block placed next to a powered source stores power
            // and plays once. A chunk that is not loaded is not read.
            if (b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4) && core.blocks.isRealNoteBlock(b)) power(b);
        });
    }

    /** Describes the first found note block whose sound a vanilla one wouldn't have, or null. */
    private String odd(ChunkSnapshot snapshot, List<int[]> found, int minY, int maxY) {
        for (int[] at : found) {
            BlockData data = snapshot.getBlockData(at[0], at[1], at[2]);
            if (data.equals(core.blocks.plain()) || core.blocks.nameOf(data) != null) continue;
            // Pulls the instrument value from the state string. If the state has no instrument
            // property, replaceAll leaves the whole string, which never matches want.
            String has = data.getAsString().replaceAll(".*instrument=([a-z_]+).*", "$1");
            // maxY is exclusive, so a block on the top layer counts as having air above.
            Material above = at[1] + 1 < maxY ? snapshot.getBlockType(at[0], at[1] + 1, at[2]) : Material.AIR;
            String head = HEADS ? headState(above) : null;
            // A head above decides the expected instrument, then the block below; a block on the
            // bottom layer expects harp.
            String want = head != null ? head
                    : at[1] - 1 >= minY ? below(snapshot.getBlockData(at[0], at[1] - 1, at[2])) : "harp";
            // Returns at the first mismatch, so one odd block is enough to pause conversion.
            if (!has.equals(want) && !(updatesOff && has.equals("harp")))
                return "a note block whose sound is not that of the block below it (" + data.getAsString()
                        + " on " + (at[1] - 1 >= minY ? snapshot.getBlockType(at[0], at[1] - 1, at[2]).name()
                        .toLowerCase(Locale.ROOT) : "nothing") + ")";
        }
        return null;
    }

    /** The instrument a vanilla note block takes from the block below it. */
    private static String below(BlockData data) {
        String known = Compat.instrument(data);
        if (known == null) known = Sounds.below(data.getMaterial().name());
        return Sounds.SOUND.getOrDefault(known, "harp");
    }

    private static String headState(Material m) {
        // These are block-state instrument names, so the dragon head maps to dragon and the player
        // head to custom_head.
        return switch (m.name()) {
            case "ZOMBIE_HEAD" -> "zombie";
            case "SKELETON_SKULL" -> "skeleton";
            case "CREEPER_HEAD" -> "creeper";
            case "DRAGON_HEAD" -> "dragon";
            case "WITHER_SKELETON_SKULL" -> "wither_skeleton";
            case "PIGLIN_HEAD" -> "piglin";
            case "PLAYER_HEAD" -> "custom_head";
            default -> null;
        };
    }

    private Path pauseFile() {
        return core.plugin.getDataFolder().toPath().resolve("note-blocks-paused.txt");
    }

    private void pause(String why) {
        paused = true;
        core.plugin.getLogger().severe("Note blocks from before HyperBlocks are no longer made plain: "
                + why + ", which looks like another plugin's block. Making them plain can't be undone. "
                + "If they are players' note blocks after all, delete plugins/HyperBlocks/note-blocks-paused.txt "
                + "and restart; to stop for good, set note-blocks.convert-existing to false.");
        try {
            Files.writeString(pauseFile(), "Paused because " + why
                    + ". Delete this file to make old note blocks plain again.\n");
        } catch (IOException ex) {
            core.plugin.getLogger().warning("Could not write " + pauseFile() + " (" + ex.getMessage() + ")");
        }
    }

    /** While paused, a note block that is neither plain nor ours is another plugin's and left alone. */
    private boolean foreign(Block b) {
        // Returns false whenever conversion is not paused, so nothing counts as foreign then.
        return paused && b.getType() == Material.NOTE_BLOCK && !b.getBlockData().equals(core.blocks.plain())
                && core.blocks.nameAt(b) == null;
    }

    @EventHandler
    public void onChunk(ChunkLoadEvent e) {
        look(e.getChunk(), e.isNewChunk());
    }

    private void look(Chunk chunk, boolean fresh) {
        if (off()) return;
        // Null means the chunk has never been looked at.
        Long seen = core.chunkData.looked(chunk);
        if (seen != null) {
            if (seen.longValue() != 0L && seen.longValue() != core.chunkData.install && core.idsInUse()) core.freezeIds(chunk);
            return;
        }
        // New chunks and a disabled convert-existing setting are marked as looked without
        // scanning.
        if (fresh || !core.plugin.getConfig().getBoolean("note-blocks.convert-existing", true)) {
            core.chunkData.setLooked(chunk);
            return;
        }
        // Paused chunks are not marked as looked, so they are looked at again once the pause is
        // gone.
        if (paused) return;
        // The chunk is scanned off the main thread from a snapshot.
        ChunkSnapshot snapshot = chunk.getChunkSnapshot(false, false, false);
        World world = chunk.getWorld();
        int minY = world.getMinHeight(), maxY = world.getMaxHeight();
        // Counted before the task starts, so forget() records blocks changed while this scan runs.
        scanning++;
        Bukkit.getScheduler().runTaskAsynchronously(core.plugin, () -> {
            List<int[]> found = new ArrayList<>();
            for (int y = minY; y < maxY; y++) {
                // For example, with minY -64, section 0 starts at y -64; if it is empty, y += 15
                // and the loop increment move y to -48.
                if ((y & 15) == 0 && snapshot.isSectionEmpty((y - minY) >> 4)) {
                    y += 15; // skip the empty section
                    continue;
                }
                // Walks the 256 columns of the layer with x = i & 15 and z = i >> 4.
                for (int i = 0; i < 256; i++) {
                    if (snapshot.getBlockType(i & 15, y, i >> 4) == Material.NOTE_BLOCK)
                        found.add(new int[]{i & 15, y, i >> 4});
                }
            }
            if (core.plugin.isEnabled()) {
                // Hands the positions back to the main thread, where the blocks can be changed.
                Bukkit.getScheduler().runTask(core.plugin, () -> found(world, snapshot, found));
            }
        });
    }

    private void found(World world, ChunkSnapshot snapshot, List<int[]> found) {
        // Counts down the scan begun in look().
        scanning--;
        String odd = paused ? null : odd(snapshot, found, world.getMinHeight(), world.getMaxHeight());
        if (odd != null) pause("chunk " + snapshot.getX() + " " + snapshot.getZ() + " of "
                + world.getName() + " has " + odd);
        // While paused, or when the chunk has been unloaded, nothing is made plain and the chunk
        // is not marked as looked.
        if (!paused && world.isChunkLoaded(snapshot.getX(), snapshot.getZ())) {
            Chunk chunk = world.getChunkAt(snapshot.getX(), snapshot.getZ());
            for (int[] at : found) {
                Block b = chunk.getBlock(at[0], at[1], at[2]);
                BlockData was = snapshot.getBlockData(at[0], at[1], at[2]);
                // Skips blocks set during the scan, blocks changed since the snapshot and this
                // plugin's named blocks.
                if (!placedMeanwhile.contains(b) && b.getBlockData().equals(was)
                        && core.blocks.nameOf(was) == null) plain(b);
            }
            core.chunkData.setLooked(chunk);
        }
        // placedMeanwhile may be cleared only when no other scan still depends on it.
        if (scanning == 0) placedMeanwhile.clear();
    }

}

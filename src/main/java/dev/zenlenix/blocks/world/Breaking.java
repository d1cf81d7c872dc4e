/*
 * Runs custom block breaking for survival players. When a player starts digging, a per-player
 * Session is opened, and a repeating tick task adds up progress from BreakMath and sends crack
 * animations. When progress reaches 1, the block is broken through the player. While a session
 * runs, the player's own dig speed is held down, either through a break-speed hook or a strong
 * mining fatigue effect, and restored about 50 ms after digging stops. Break events go through two
 * handlers: onBreak at HIGHEST records a Pending entry per block, and onBroken at MONITOR acts on
 * it only if the event went through. Furniture is broken by firing a synthetic BlockBreakEvent,
 * either after enough timed hits or directly in creative.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class Breaking implements Listener {

    private final Core core;

    Breaking(Core core) {
        this.core = core;
    }

    /**
     * One ongoing dig per player. The tool is copied at creation so that later tick comparisons
     * can detect a switch of held item.
     */
    private static final class Session {
        final Player player;
        final Block block;
        final BlockDef def;
        /**
         * Per-session id passed to Compat.crack, so that each session's crack animation is sent
         * under its own key.
         */
        final int source;
        ItemStack tool;
        double progress;
        /**
         * -1 means no crack has been sent yet, so end() sends a clearing crack only when one was
         * shown.
         */
        int shown = -1;
        int ticks;
        /**
         * Set by end(), so a finish() already scheduled for this session does nothing.
         */
        boolean over;

        Session(Player player, Block block, BlockDef def, int source) {
            this.player = player;
            this.block = block;
            this.def = def;
            this.source = source;
            this.tool = player.getInventory().getItemInMainHand().clone();
        }
    }

    /**
     * State saved the first time a player's dig speed is held. Speed is the saved break speed,
     * fatigue is the player's original fatigue effect, and since is the last nanoTime the hold was
     * refreshed or a session ended.
     */
    private static final class Held {
        double speed = 1;
        PotionEffect fatigue;
        long since;
    }

    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Map<UUID, Held> held = new HashMap<>();
    /**
     * Carries data from onBreak at HIGHEST to onBroken at MONITOR for the same block.
     */
    private final Map<Block, Pending> pending = new HashMap<>();
    /**
     * Incremented once per session, so source ids never repeat while the plugin runs.
     */
    private int nextSource = 1_900_000_000;
    private PotionEffectType fatigue;

    private record Pending(BlockDef def, Furniture.Piece piece, boolean drops, ItemStack tool, BlockData data) {}

    /**
     * The tick task runs every tick from the next tick. Break-speed holds are cleared on every
     * online player before any session exists.
     */
    void start() {
        fatigue = Compat.effect("mining_fatigue", "SLOW_DIGGING");
        Bukkit.getScheduler().runTaskTimer(core.plugin, this::tick, 1, 1);
        Bukkit.getOnlinePlayers().forEach(Compat::releaseBreakSpeed);
    }

    /**
     * Ends all sessions first, then restores every held player who is still online. Entries for
     * offline players are simply dropped.
     */
    void stop() {
        stopAll();
        for (UUID id : new ArrayList<>(held.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) release(p);
        }
        held.clear();
    }

    void stopAll() {
        for (Session s : new ArrayList<>(sessions.values())) end(s);
    }

    /**
     * Note blocks are looked up by stored name. Barriers map to a furniture piece's definition.
     * Anything else, or a barrier with no piece, gives null.
     */
    private BlockDef defAt(Block b) {
        if (b.getType() == Material.NOTE_BLOCK) return core.blocks.get(core.blocks.nameAt(b));
        if (b.getType() == Material.BARRIER) {
            Furniture.Piece p = core.furniture.byPart(b);
            return p == null ? null : core.blocks.get(p.name);
        }
        return null;
    }

    private static boolean digs(Player p) {
        return p.getGameMode() == GameMode.SURVIVAL;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDig(BlockDamageEvent e) {
        Player p = e.getPlayer();
        Block b = e.getBlock();
        // Hitting a different block ends the old session before anything else, even for players
        // who are not in survival.
        Session s = sessions.get(p.getUniqueId());
        if (s != null && !s.block.equals(b)) {
            end(s);
            s = null;
        }

        if (!digs(p)) return;

        BlockDef d = defAt(b);
        if (d == null) {
            // A named block with no loaded definition cannot be damaged.
            if (core.blocks.nameAt(b) != null) e.setCancelled(true);
            return;
        }

        hold(p);
        // Instant breaks are cancelled, so only finish() can break a custom block.
        if (e.getInstaBreak()) e.setCancelled(true);

        // Repeated damage events on the same block keep the existing session and its progress.
        if (s != null) return;
        s = new Session(p, b, d, nextSource++);
        sessions.put(p.getUniqueId(), s);

        // A single tick's progress would already reach 1, so the break runs on the next tick
        // through finish(). The over flag and map check in finish() guard against the session
        // ending first.
        if (BreakMath.perTick(d, digger(p, s.tool)) >= 1) {
            Session now = s;
            Bukkit.getScheduler().runTask(core.plugin, () -> finish(now));
            return;
        }
        hitSound(s);
    }

    /**
     * Ignored once progress has reached 1, so a finishing session is not ended early.
     */
    @EventHandler
    public void onStop(BlockDamageAbortEvent e) {
        Session s = sessions.get(e.getPlayer().getUniqueId());
        if (s != null && s.block.equals(e.getBlock()) && s.progress < 1) end(s);
    }

    @EventHandler
    public void onSlot(PlayerItemHeldEvent e) {
        // Switching hotbar slot restarts progress from 0, but the session stays open.
        Session s = sessions.get(e.getPlayer().getUniqueId());
        if (s != null) s.progress = 0;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        leave(e.getPlayer());
        // Also forgets partial furniture hit counts, which are kept outside the session.
        hits.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        leave(e.getEntity());
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        leave(e.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Compat.releaseBreakSpeed(e.getPlayer());
    }

    /**
     * Ends any session and restores the player's dig speed straight away, without the 50 ms grace
     * period.
     */
    private void leave(Player p) {
        Session s = sessions.get(p.getUniqueId());
        if (s != null) end(s);
        release(p);
    }

    private void tick() {
        for (Session s : new ArrayList<>(sessions.values())) {
            Player p = s.player;
            // A session ends if the player left, died, left survival, changed world, moved more
            // than 10 blocks from the block centre (squared distance 100), or if the block no
            // longer has the same definition.
            if (!p.isOnline() || p.isDead() || !digs(p)
                    || p.getWorld() != s.block.getWorld()
                    || p.getEyeLocation().distanceSquared(s.block.getLocation().add(.5, .5, .5)) > 100
                    || defAt(s.block) != s.def) {
                end(s);
                continue;
            }

            ItemStack tool = p.getInventory().getItemInMainHand();
            // isSimilar ignores stack size, so using up items keeps progress, while a different or
            // re-enchanted tool starts again from 0.
            if (!tool.isSimilar(s.tool)) {
                s.tool = tool.clone();
                s.progress = 0;
            }

            s.ticks++;
            s.progress += BreakMath.perTick(s.def, digger(p, tool));

            // A hit sound plays every 4 ticks, that is five times a second.
            if (s.ticks % 4 == 0) hitSound(s);

            // The tolerance absorbs floating-point drift. For example, adding 0.1 ten times gives
            // 0.9999999999999999, which still counts as done.
            if (s.progress >= 1 - 1e-9) {
                finish(s);
                continue;
            }
            // Crack stage is tenths of progress (0.37 gives stage 3). It is resent when the stage
            // changes, and every 100 ticks otherwise. The 0.01 floor keeps the first crack from
            // being sent as 0.
            int stage = (int) (s.progress * 10);
            if (stage != s.shown || s.ticks % 100 == 0) {
                s.shown = stage;
                crack(s, Math.max(.01f, (float) s.progress));
            }
            // The fatigue effect lasts 100 ticks, so refreshing every 40 ticks keeps it from
            // running out mid-dig.
            if (s.ticks % 40 == 0) hold(p);
        }

        // Players with no session are released once 50,000,000 ns (50 ms) have passed since their
        // last hold or session end. Offline players are just dropped.
        long now = System.nanoTime();
        for (UUID id : new ArrayList<>(held.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) {
                held.remove(id);
                continue;
            }
            if (sessions.containsKey(id)) continue;
            if (now - held.get(id).since > 50_000_000L) release(p);
        }
    }

    private void finish(Session s) {
        // Ignores sessions that have already ended or been replaced.
        if (s.over || sessions.get(s.player.getUniqueId()) != s) return;
        s.progress = 1;
        end(s);
        // The block is checked again, because it may have changed between scheduling and running.
        if (!s.player.isOnline() || defAt(s.block) != s.def) return;

        if (s.block.getType() == Material.NOTE_BLOCK) {
            BlockData data = s.block.getBlockData();
            // Particles appear only if breakBlock succeeded and the note block is actually gone.
            // The block data is captured beforehand so the particles match it.
            if (s.player.breakBlock(s.block) && s.block.getType() != Material.NOTE_BLOCK) {
                s.player.spawnParticle(blockParticle(), s.block.getLocation().add(.5, .5, .5), 40, .25, .25, .25, 0, data);
            }
        } else {
            Furniture.Piece p = core.furniture.byPart(s.block);
            if (p != null) breakFurniture(s.player, p, s.block);
        }
    }

    /**
     * Uses the first particle name the running server knows, and falls back to CLOUD.
     */
    static Particle blockParticle() {
        for (String name : new String[] {"BLOCK", "BLOCK_CRACK"}) {
            try { return Particle.valueOf(name); } catch (IllegalArgumentException ignored) {}
        }
        return Particle.CLOUD;
    }

    private void end(Session s) {
        s.over = true;
        // The two-argument remove only drops the entry if it still maps to this session.
        sessions.remove(s.player.getUniqueId(), s);
        if (s.shown >= 0) crack(s, 0);
        Held h = held.get(s.player.getUniqueId());
        // Starts the 50 ms release countdown checked in tick().
        if (h != null) h.since = System.nanoTime();
    }

    private void crack(Session s, float progress) {
        Location at = s.block.getLocation();
        for (Player p : s.block.getWorld().getPlayers()) {
            // Sent to players within 32 blocks (squared distance 1024). A progress of 0 clears the
            // crack.
            if (p.getLocation().distanceSquared(at) < 1024) {
                Compat.crack(p, at, progress, s.source);
            }
        }
    }

    private void hitSound(Session s) {
        core.sound(s.block.getLocation().add(.5, .5, .5), s.def.sounds.hit(), .25f, .5f);
    }

    private BreakMath.Digger digger(Player p, ItemStack tool) {
        Held h = held.get(p.getUniqueId());

        int haste = Math.max(
                level(p.getPotionEffect(Compat.effect("haste", "FAST_DIGGING"))),
                level(p.getPotionEffect(Compat.effect("conduit_power", "CONDUIT_POWER"))));

        // Without break-speed support, the player's real fatigue has been swapped for the held
        // effect, so the saved original is used. Otherwise the live effect is read.
        PotionEffect tired = h != null && !Compat.hasBreakSpeed()
                ? h.fatigue : p.getPotionEffect(fatigue);

        ItemStack helmet = p.getInventory().getHelmet();
        // A penalty applies when the eyes are in water and the helmet lacks aqua affinity.
        boolean water = p.getEyeLocation().getBlock().getType() == Material.WATER
                && Compat.enchantment(helmet, "aqua_affinity") == 0;

        return new BreakMath.Digger(
                Drops.material(tool),
                Compat.enchantment(tool, "efficiency"),
                haste,
                level(tired),
                h == null ? 1 : h.speed,
                water,
                !Compat.onGround(p));
    }

    private static int level(PotionEffect e) {
        // Turns an amplifier into a level: a null effect gives 0, amplifier 1 gives 2.
        return e == null ? 0 : e.getAmplifier() + 1;
    }

    /**
     * Only the first hold saves the player's original speed or fatigue. Later calls just refresh
     * the timestamp and, in the fatigue path, reapply the effect.
     */
    private void hold(Player p) {
        Held h = held.get(p.getUniqueId());
        boolean first = h == null;
        if (first) {
            h = new Held();
            held.put(p.getUniqueId(), h);
        }
        h.since = System.nanoTime();

        if (Compat.hasBreakSpeed()) {
            if (first) {
                h.speed = Compat.breakSpeedOf(p);
                Compat.holdBreakSpeed(p, core.plugin);
            }
            return;
        }

        if (first) {
            h.fatigue = p.getPotionEffect(fatigue);
            p.removePotionEffect(fatigue);
        }
        p.addPotionEffect(new PotionEffect(fatigue, 100, 200, true, false, false));
    }

    /**
     * Puts back the saved fatigue effect, or releases the break-speed hook. It does nothing if the
     * player was never held.
     */
    private void release(Player p) {
        Held h = held.remove(p.getUniqueId());
        if (h == null) return;

        if (Compat.hasBreakSpeed()) {
            Compat.releaseBreakSpeed(p);
            return;
        }

        p.removePotionEffect(fatigue);
        if (h.fatigue != null) p.addPotionEffect(h.fatigue);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        Player p = e.getPlayer();
        // A leftover entry from an earlier event on this block is cleared, so onBroken never sees
        // stale data.
        pending.remove(b);

        // Set by breakFurniture only while its synthetic event is being called. Otherwise the
        // block is looked up as a named note block.
        Furniture.Piece piece = core.furniture.breaking(b);
        String name = piece == null ? core.blocks.nameAt(b) : null;
        if (name == null && piece == null) return;

        BlockDef d = core.blocks.get(piece == null ? name : piece.name);
        Session s = sessions.get(p.getUniqueId());
        boolean creative = p.getGameMode() == GameMode.CREATIVE;

        // Outside creative, a block that a session is digging cannot break before progress reaches
        // 1.
        if (!creative && s != null && s.block.equals(b) && s.progress < 1) {
            e.setCancelled(true);
            return;
        }

        // An unknown definition can be removed only in creative, with no drops or experience. In
        // survival it is protected.
        if (d == null) {
            if (creative) {
                e.setDropItems(false);
                e.setExpToDrop(0);
                pending.put(b, new Pending(null, piece, false, null, null));
            } else e.setCancelled(true);
            return;
        }
        // Negative hardness makes a block unbreakable outside creative.
        if (!creative && d.hardness < 0) {
            e.setCancelled(true);
            return;
        }

        Location at = piece == null ? b.getLocation() : piece.middle();
        // A false result from the script event cancels the break.
        if (!core.fire("custom block break", d, at, p, Map.of())) {
            e.setCancelled(true);
            return;
        }

        ItemStack tool = p.getInventory().getItemInMainHand().clone();
        // Whether to drop items is decided now, but vanilla drops are always suppressed. onBroken
        // drops custom items only if the break completes.
        boolean drops = !creative && e.isDropItems();
        e.setDropItems(false);
        e.setExpToDrop(creative ? 0 : core.drops.experience(d, tool));
        pending.put(b, new Pending(d, piece, drops, tool, b.getBlockData()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBroken(BlockBreakEvent e) {
        Pending done = pending.remove(e.getBlock());
        // Acts only on breaks still uncancelled after every other handler has run.
        if (done == null || e.isCancelled()) return;

        Block b = e.getBlock();
        if (done.piece() != null) core.furniture.remove(done.piece());
        else core.notes.forget(b);

        if (done.def() == null) return;
        Location at = done.piece() == null
                ? b.getLocation().add(.5, .5, .5)
                : done.piece().middle().add(0, .3, 0);
        core.breakSound(done.def(), at);
        if (done.drops()) core.drops.drop(done.def(), at, done.tool());
    }

    /**
     * Returns false in adventure or spectator mode, or if any handler cancels the synthetic event.
     */
    boolean breakFurniture(Player p, Furniture.Piece piece, Block at) {
        if (p.getGameMode() == GameMode.ADVENTURE || p.getGameMode() == GameMode.SPECTATOR) return false;

        BlockData was = at.getBlockData();
        // An air-like or light block is briefly made a barrier, so the event refers to a solid
        // block.
        boolean air = at.getType() != Material.BARRIER
                && (Compat.replaceable(at) || at.getType() == Material.LIGHT);
        if (air) at.setType(Material.BARRIER, false);

        BlockBreakEvent e = new BlockBreakEvent(at, p);
        core.furniture.setBreaking(at, piece);
        try {
            Bukkit.getPluginManager().callEvent(e);
        } finally {
            core.furniture.setBreaking(null, null);
            // Afterwards the barrier is reverted. A light that belonged to the piece is cleared to
            // air, or water if it was waterlogged. Anything else gets its earlier data back.
            if (air && at.getType() == Material.BARRIER) {
                boolean ownLight = was.getMaterial() == Material.LIGHT && !e.isCancelled();
                boolean wet = was instanceof Waterlogged w && w.isWaterlogged();
                at.setBlockData(ownLight
                        ? (wet ? Material.WATER : Material.AIR).createBlockData()
                        : was, false);
            }
        }
        if (e.isCancelled()) return false;

        core.drops.dropExperience(piece.middle(), e.getExpToDrop());
        return true;
    }

    /**
     * Per-player counts of timed hits on furniture, used by hit().
     */
    private final Map<UUID, Hits> hits = new HashMap<>();

    private static final class Hits {
        final UUID piece;
        int count;
        long last;

        Hits(UUID piece) {
            this.piece = piece;
        }
    }

    /**
     * Creative breaks at once. In survival, BreakMath gives a number of hits, and a negative
     * number means the piece cannot be broken.
     */
    void hit(Player p, Furniture.Piece piece) {
        BlockDef d = core.blocks.get(piece.name);
        Block at = piece.anchor();

        if (p.getGameMode() == GameMode.CREATIVE) {
            breakFurniture(p, piece, at);
            return;
        }
        if (d == null || !digs(p)) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        int needed = BreakMath.hits(d, digger(p, tool));
        if (needed < 0) return;

        Hits h = hits.get(p.getUniqueId());
        long now = System.currentTimeMillis();
        // The count restarts for a different piece or after a 2-second gap. Hits less than 200 ms
        // apart are ignored.
        if (h == null || !h.piece.equals(piece.id) || now - h.last > 2000) {
            h = new Hits(piece.id);
            hits.put(p.getUniqueId(), h);
        } else if (now - h.last < 200) {
            return;
        }
        h.last = now;
        h.count++;

        if (h.count < needed) {
            core.sound(piece.middle().add(0, .3, 0), d.sounds.hit(), .6f, .8f);
            return;
        }
        hits.remove(p.getUniqueId());
        breakFurniture(p, piece, at);
    }
}

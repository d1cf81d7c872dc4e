/*
 * Keeps placed furniture in step with the world. A piece is an item display whose persistent data
 * holds its definition name, anchor cell, yaw and face. Its barrier blocks and light are recorded
 * per cell, both in the parts map and through core.chunkData. An interaction entity tagged with
 * the piece's id takes clicks and hits. The maps are filled from chunk and entity loads (and once
 * in start for what is already loaded) and emptied on unloads. A timer lays lost barriers and
 * lights again and drops pieces whose display is gone. Placing goes through whyNot, then place,
 * then refresh, which settles display, hitbox and light in that order.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.bench.api.ModelBounds;
import dev.zenlenix.blocks.def.BlockDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The furniture lives in the world as things that remember who they are. The visible part is an
 * item display with its definition's name stuck to it, the solid part is barrier blocks laid in
 * the cells the hitbox says, and the part you can click is an interaction the size of it.
 *
 * <p>The maps kept here are caches, rebuilt from the entities' and the chunks' data as they load.
 */
public final class Furniture implements Listener {

    /** One placed furniture piece. */
    public static final class Piece {
        /**
         * The display's UUID, which is the key in pieces and the owner written into every part and
         * interaction of the piece.
         */
        public final UUID id;
        public final String name;
        public final World world;
        /**
         * The anchor cell, as stored under keyPlace. The display itself may stand away from it by
         * the definition's offset.
         */
        public final int x, y, z;
        public final float yaw;
        public final BlockDef.Face face;
        /**
         * Absolute cells of the barriers this piece laid, in the order flat writes them under
         * keyBlocks. Empty when the hitbox is not barrier or the barriers could not be laid.
         */
        final List<int[]> barriers = new ArrayList<>();
        /**
         * Three ints for the cell of this piece's light block, or null when it has none.
         */
        int[] light;
        /**
         * Also a key in byInteraction, so the two must be changed together.
         */
        UUID interaction;
        /**
         * Not final: lookAfter swaps in a fresh handle when this one is dead but the id still
         * finds the entity.
         */
        ItemDisplay display;

        /**
         * Takes the id and world from the display, so the display must already be spawned.
         */
        Piece(ItemDisplay display, String name, int x, int y, int z, float yaw, BlockDef.Face face) {
            this.id = display.getUniqueId();
            this.display = display;
            this.name = name;
            this.world = display.getWorld();
            this.x = x; this.y = y; this.z = z;
            this.yaw = yaw;
            this.face = face;
        }

        /** The cell of the anchor, the key the placing was indexed by. */
        public Block anchor() { return world.getBlockAt(x, y, z); }

        /** The middle of the anchor block at floor height, where the model stands. */
        public Location middle() { return new Location(world, x + 0.5, y, z + 0.5, yaw, 0); }
    }

    private final Core core;

    /**
     * These key names are what is written into entity data; data stored under one key is not found
     * under another.
     */
    private final NamespacedKey keyName;
    private final NamespacedKey keyPlace;
    private final NamespacedKey keyYaw;
    private final NamespacedKey keyFace;
    private final NamespacedKey keyBlocks;
    private final NamespacedKey keyLight;
    private final NamespacedKey keyInteraction;
    private final NamespacedKey keyOwner;
    private final NamespacedKey keySelf;

    // loaded pieces by display id, by interaction id and by anchor cell
    private final Map<UUID, Piece> pieces = new HashMap<>();
    /**
     * Lets a click or hit on the hitbox entity find its piece.
     */
    private final Map<UUID, Piece> byInteraction = new HashMap<>();
    /**
     * A list per cell, so two displays read back with the same anchor both stay indexed; at
     * answers the first. Emptied lists are removed, so containsKey means at least one piece is
     * there.
     */
    private final Map<Block, List<Piece>> byAnchor = new HashMap<>();

    // barrier blocks and lights laid by pieces, keyed by their cell, and which piece each of
    // them stands for
    private final Map<Block, ChunkData.Part> parts = new HashMap<>();

    // the block a break is going on at, and the piece it stands for
    private Block breakingAt;
    /**
     * Only one break is remembered at a time; a new setBreaking overwrites the last.
     */
    private Piece breakingPiece;

    /**
     * Every key is namespaced by the plugin, so they keep apart from other plugins' data on the
     * same entities.
     */
    Furniture(Core core) {
        this.core = core;
        this.keyName = new NamespacedKey(core.plugin, "furniture");
        this.keyPlace = new NamespacedKey(core.plugin, "block");
        this.keyYaw = new NamespacedKey(core.plugin, "yaw");
        this.keyFace = new NamespacedKey(core.plugin, "face");
        this.keyBlocks = new NamespacedKey(core.plugin, "barriers");
        this.keyLight = new NamespacedKey(core.plugin, "light");
        this.keyInteraction = new NamespacedKey(core.plugin, "hitbox");
        this.keyOwner = new NamespacedKey(core.plugin, "owner");
        this.keySelf = new NamespacedKey(core.plugin, "display");
    }

    /**
     * Chunks and entities already loaded raise no load events, so they are read in here by hand.
     */
    void start() {
        // what was loaded before this started is read in
        for (World w : Bukkit.getWorlds()) {
            for (Chunk c : w.getLoadedChunks()) {
                // Parts go in before entities, because the refresh at the end of loadEntities
                // checks byPart to decide whether barrier cells are free.
                loadParts(c);
                // When the chunk's entities are not loaded yet, its pieces come later through
                // onEntitiesLoad.
                if (c.isEntitiesLoaded()) loadEntities(List.of(c.getEntities()));
            }
        }
        // lookAfter runs every 100 ticks, first after 100, which is five seconds at the normal 20
        // ticks a second.
        Bukkit.getScheduler().runTaskTimer(core.plugin, this::lookAfter, 100L, 100L);
    }

    void stop() {
        // the displays and the stuck blocks are the world's, and keep standing
        pieces.clear();
        byInteraction.clear();
        byAnchor.clear();
        parts.clear();
    }

    /**
     * A copy, so refreshAll and lookAfter can remove pieces while going over it.
     */
    public Collection<Piece> all() { return new ArrayList<>(pieces.values()); }

    /** The piece a barrier block stands for; lights are not counted. */
    Piece byPart(Block b) {
        ChunkData.Part p = parts.get(b);
        // A light part yields null here, and so does a part whose owner is not loaded.
        return p == null || p.light() ? null : pieces.get(p.owner());
    }

    /** The piece a thing is, if it is one of ours. */
    Piece byEntity(Entity e) {
        // The display id is tried first, then the interaction id, so a hit on either finds the
        // piece.
        Piece p = pieces.get(e.getUniqueId());
        return p != null ? p : byInteraction.get(e.getUniqueId());
    }

    /** Whatever stands at the cell, barrier and placing both. */
    public Piece at(Block b) {
        // Barrier parts win over anchors; a non-barrier piece has no parts and is found by its
        // anchor only.
        Piece p = byPart(b);
        if (p != null) return p;
        List<Piece> here = byAnchor.get(b);
        return here == null || here.isEmpty() ? null : here.get(0);
    }

    public boolean occupied(Block b) {
        return byAnchor.containsKey(b) || byPart(b) != null;
    }

    /**
     * The piece a break of this block is going to end on, if it is one. Remembered, so it is
     * still answered once the barrier is air.
     */
    Piece breaking(Block b) {
        // Once a barrier is broken the cell is air and byPart no longer answers, so the remembered
        // cell is checked first.
        if (b.equals(breakingAt)) return breakingPiece;
        return b.getType() == Material.BARRIER ? byPart(b) : null;
    }

    void setBreaking(Block at, Piece piece) {
        breakingAt = at;
        breakingPiece = piece;
    }

    /** The piece nearest a point, within the given distance. */
    public Piece nearest(Location at, double within) {
        // Squared distances are compared, so no square root is taken. With within 2 the bound is
        // 4, and a piece 1.5 away (2.25) is taken. Because of <=, a later piece at an equal
        // distance replaces an earlier one.
        Piece best = null;
        double least = within * within;
        for (Piece p : pieces.values()) {
            if (!p.world.equals(at.getWorld())) continue;
            double d = p.middle().distanceSquared(at);
            if (d <= least) { least = d; best = p; }
        }
        return best;
    }

    /** The cells a piece occupies, the anchor among them. */
    List<Block> cells(BlockDef d, Block anchor, float yaw, BlockDef.Face face) {
        // Only a barrier hitbox spreads over several cells; any other kind holds the anchor alone.
        if (d.hitbox.kind() != BlockDef.HitboxKind.BARRIER) return List.of(anchor);
        List<Block> out = new ArrayList<>();
        // Each offset from Turn.cells, given the yaw and whether the piece hangs from a ceiling,
        // is added to the anchor.
        for (int[] c : Turn.cells(d.hitbox, yaw, face == BlockDef.Face.CEILING))
            out.add(anchor.getRelative(c[0], c[1], c[2]));
        return out;
    }

    /** Why a piece cannot stand on this spot, or null when it can. Used to refuse it before it is made. */
    String whyNot(BlockDef d, Block anchor, float yaw, BlockDef.Face face) {
        // The first failing cell gives the reason, and checks run in order: height, loaded chunk,
        // room, other furniture.
        for (Block b : cells(d, anchor, yaw, face)) {
            World w = b.getWorld();
            // Minimum height is inclusive and maximum exclusive, matching the world's build
            // limits.
            if (b.getY() < w.getMinHeight() || b.getY() >= w.getMaxHeight()) return "it would reach out of the world";
            // Block to chunk coordinates by an arithmetic shift, which floors: x -17 gives chunk
            // -2, x 15 gives chunk 0.
            if (!w.isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)) return "it would reach into a chunk that is not loaded";
            if (!Compat.replaceable(b)) return "there is something in the way";
            if (byPart(b) != null || byAnchor.containsKey(b)) return "there is furniture already";
        }
        return null;
    }

    /** Places a piece here. Call after {@link #whyNot} said it could. */
    Piece place(BlockDef d, Block anchor, float yaw, BlockDef.Face face) {
        World w = anchor.getWorld();
        // centred on the anchor block
        Location at = displayAt(d, anchor.getLocation().add(0.5, 0, 0.5), yaw, face);
        ItemDisplay display = w.spawn(at, ItemDisplay.class);
        Piece p = new Piece(display, d.name, anchor.getX(), anchor.getY(), anchor.getZ(), yaw, face);

        PersistentDataContainer pdc = display.getPersistentDataContainer();
        // These entries are what read brings back after a restart.
        pdc.set(keyName, PersistentDataType.STRING, d.name);
        // the display's own id, so a copy of it can be told apart by its differing id
        pdc.set(keySelf, PersistentDataType.STRING, display.getUniqueId().toString());
        pdc.set(keyPlace, PersistentDataType.INTEGER_ARRAY, new int[]{p.x, p.y, p.z});
        pdc.set(keyYaw, PersistentDataType.FLOAT, yaw);
        pdc.set(keyFace, PersistentDataType.STRING, face.name());
        // Persistent, so the display is saved with its chunk and found again by loadEntities.
        display.setPersistent(true);
        // Indexed before barriers are laid, so own can take p.id and p.display and the piece is
        // known at once.
        add(p);

        // the barriers first, so the refresh below decides the interaction from them
        if (d.hitbox.kind() == BlockDef.HitboxKind.BARRIER) {
            for (Block b : cells(d, anchor, yaw, face)) {
                p.barriers.add(new int[]{b.getX(), b.getY(), b.getZ()});
                // The true argument applies physics to the neighbours.
                b.setType(Material.BARRIER, true);
                own(b, p, false);
            }
            // Written after all cells are laid, so the stored list always matches p.barriers.
            pdc.set(keyBlocks, PersistentDataType.INTEGER_ARRAY, flat(p.barriers));
        }
        // With barriers laid, refresh spawns no interaction for a barrier hitbox. While the model
        // is missing it returns early, leaving the display without an item.
        refresh(p);
        return p;
    }

    /** Records that the block at the cell was laid by the piece, in the cache and in the chunk's data. */
    private void own(Block b, Piece p, boolean light) {
        // The display's block position goes into the part, so lookAfter can later tell whether the
        // owner's chunk has its entities loaded.
        Location at = p.display.getLocation();
        ChunkData.Part part = new ChunkData.Part(b.getX(), b.getY(), b.getZ(), light, p.id,
                at.getBlockX(), at.getBlockY(), at.getBlockZ());
        parts.put(b, part);
        core.chunkData.addPart(b, part);
    }

    /**
     * Flattens [[1,2,3],[4,5,6]] to [1,2,3,4,5,6]: index 4 reads cells.get(1)[1], which is 5.
     */
    private static int[] flat(List<int[]> cells) {
        int[] out = new int[cells.size() * 3];
        for (int i = 0; i < out.length; i++) out[i] = cells.get(i / 3)[i % 3];
        return out;
    }

    /**
     * Adds to every index; the interaction is indexed only if already known, as after read.
     */
    private void add(Piece p) {
        pieces.put(p.id, p);
        byAnchor.computeIfAbsent(p.anchor(), k -> new ArrayList<>()).add(p);
        if (p.interaction != null) byInteraction.put(p.interaction, p);
    }

    /**
     * Caches only: the display, barriers and light stay in the world, which is why
     * onEntitiesUnload uses it.
     */
    private void forget(Piece p) {
        pieces.remove(p.id);
        if (p.interaction != null) byInteraction.remove(p.interaction);
        List<Piece> here = byAnchor.get(p.anchor());
        if (here != null) {
            here.remove(p);
            if (here.isEmpty()) byAnchor.remove(p.anchor());
        }
    }

    /** Takes a piece away, with its seats, barriers, light, interaction and display. */
    public void remove(Piece p) {
        // Seats are emptied first, while the piece is still known.
        core.seats.empty(p);
        forget(p);
        for (int[] c : p.barriers) removePart(p.world.getBlockAt(c[0], c[1], c[2]), p.id);
        if (p.light != null) removePart(p.world.getBlockAt(p.light[0], p.light[1], p.light[2]), p.id);
        if (p.interaction != null) {
            // An interaction in an unloaded chunk is not found and so is not removed here.
            Entity e = Bukkit.getEntity(p.interaction);
            if (e != null) e.remove();
        }
        p.display.remove();
    }

    /** Takes back a light or a barrier the piece laid, if it is still that piece's. */
    private void removePart(Block b, UUID owner) {
        ChunkData.Part p = parts.get(b);
        // A cell since taken over by another piece, or no longer recorded, is left alone.
        if (p == null || !p.owner().equals(owner)) return;
        parts.remove(b);
        // Dropped from chunk data too, so it does not come back on the next chunk load.
        core.chunkData.removePart(b);
        // only a block still of the kind that was laid is cleared
        if (b.getType() == (p.light() ? Material.LIGHT : Material.BARRIER))
            // a light in water goes back to water
            b.setType(p.light() && b.getBlockData() instanceof Waterlogged w
                    && w.isWaterlogged() ? Material.WATER : Material.AIR, true);
    }

    /**
     * Settles the display on the model and its size, the barriers on the hitbox, the interaction
     * on it, and the light on the block it lights. Does nothing while the model is not there.
     */
    private void refresh(Piece p) {
        // A missing definition, a definition that is no longer furniture, or a model the bench
        // does not have leaves everything as it is, barriers and interaction included.
        BlockDef d = core.blocks.get(p.name);
        HyperBenchApi bench = HyperBenchApi.get();
        if (d == null || !d.isFurniture() || !bench.hasModel(d.model)) return;

        var box = bench.modelBounds(d.model);
        Location at = displayAt(d, p.middle(), p.yaw, p.face);
        // Moved only when it differs by more than 0.001 of a block, or in yaw or pitch. displayAt
        // zeroes both, so turning is carried by the transformation instead.
        if (!near(p.display.getLocation(), at)) p.display.teleport(at);

        p.display.setItemStack(bench.modelItem(d.model, null));
        p.display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
        p.display.setTransformation(bench.displayTransformation(d.model, p.yaw, (float) d.size));

        // The hitbox comes before the light, because light reads p.barriers, which hitbox may lay
        // or clear.
        hitbox(p, d, box, at);
        light(p, d);
    }

    /**
     * Where the model stands: at the middle of the anchor block, pushed by the definition's
     * offset turned with it, and a ceiling piece lifted so it hangs from the block above rather
     * than pushing up through it.
     */
    private static Location displayAt(BlockDef d, Location middle, float yaw, BlockDef.Face face) {
        // The x and z offset is turned by the yaw; the y offset is not.
        var move = Turn.point(d.offset.x(), d.offset.z(), yaw);
        double up = d.offset.y();
        if (face == BlockDef.Face.CEILING && HyperBenchApi.get().hasModel(d.model)) {
            // With offset y 0, a model of top 0.5 at size 1 gets up = 0.5. Its top then sits at y
            // + 1, against the block above.
            up += 1.0 - HyperBenchApi.get().modelBounds(d.model).maxY() * d.size;
        }
        Location at = middle.clone().add(move[0], up, move[1]);
        // Yaw and pitch are zeroed because the turn is in the transformation; otherwise near would
        // see a change every refresh.
        at.setYaw(0);
        at.setPitch(0);
        return at;
    }

    private static boolean near(Location a, Location b) {
        // A squared distance under 1e-6 is a distance under 0.001 of a block.
        return a.distanceSquared(b) < 1e-6 && a.getYaw() == b.getYaw() && a.getPitch() == b.getPitch();
    }

    private void hitbox(Piece p, BlockDef d, ModelBounds box, Location at) {
        boolean barrier = d.hitbox.kind() == BlockDef.HitboxKind.BARRIER;

        // the barriers follow the hitbox kind: taken down when it is no longer barrier, laid
        // when it has become one
        if (!barrier && !p.barriers.isEmpty()) {
            for (int[] c : p.barriers) removePart(p.world.getBlockAt(c[0], c[1], c[2]), p.id);
            p.barriers.clear();
            p.display.getPersistentDataContainer().remove(keyBlocks);
        } else if (barrier && p.barriers.isEmpty()) {
            // laid only when every cell is free and loaded
            List<Block> cells = cells(d, p.anchor(), p.yaw, p.face);
            // The anchor is exempt because byAnchor holds this very piece there. If any other cell
            // fails, none is laid, and the interaction below stands in.
            boolean ok = cells.stream().allMatch(c ->
                    c.equals(p.anchor()) || (Compat.replaceable(c) && byPart(c) == null && !byAnchor.containsKey(c)
                            && c.getWorld().isChunkLoaded(c.getX() >> 4, c.getZ() >> 4)));
            if (ok) {
                for (Block c : cells) {
                    p.barriers.add(new int[]{c.getX(), c.getY(), c.getZ()});
                    c.setType(Material.BARRIER, true);
                    own(c, p, false);
                }
                p.display.getPersistentDataContainer()
                        .set(keyBlocks, PersistentDataType.INTEGER_ARRAY, flat(p.barriers));
            }
        }

        // Null when the piece has none or its entity is not loaded.
        Entity there = p.interaction == null ? null : Bukkit.getEntity(p.interaction);
        // only an interaction that names this piece as its owner is its own
        if (there != null && !p.id.toString().equals(
                there.getPersistentDataContainer().get(keyOwner, PersistentDataType.STRING)))
            there = null;

        boolean wanted = d.hitbox.kind() == BlockDef.HitboxKind.INTERACTION
                || (barrier && p.barriers.isEmpty());
        if (!wanted) {
            if (there != null) there.remove();
            if (p.interaction != null) {
                byInteraction.remove(p.interaction);
                p.interaction = null;
                p.display.getPersistentDataContainer().remove(keyInteraction);
            }
            return;
        }

        // An entity found but no longer valid is replaced by a new one.
        Interaction hit = (there instanceof Interaction i && i.isValid()) ? i : null;
        if (hit == null) {
            hit = p.world.spawn(at, Interaction.class);
            hit.setPersistent(true);
            // The owner tag is what loadEntities checks to remove interactions that are not the
            // piece's own.
            hit.getPersistentDataContainer().set(keyOwner, PersistentDataType.STRING, p.id.toString());
            // The old id is dropped first, so byInteraction never keeps two entries for one piece.
            if (p.interaction != null) byInteraction.remove(p.interaction);
            p.interaction = hit.getUniqueId();
            byInteraction.put(p.interaction, p);
            p.display.getPersistentDataContainer()
                    .set(keyInteraction, PersistentDataType.STRING, p.interaction.toString());
        } else if (!near(hit.getLocation(), at)) {
            hit.teleport(at);
        }

        // unless the hitbox gives them, as wide as the model's farthest reach from its centre
        // on either side and as tall as the model
        double wide = Math.max(Math.abs(box.minX()), Math.abs(box.maxX()));
        double deep = Math.max(Math.abs(box.minZ()), Math.abs(box.maxZ()));
        // A width or height of zero or less in the hitbox means it is worked out from the model.
        double w = d.hitbox.width() > 0 ? d.hitbox.width() : clamp(2 * Math.max(wide, deep) * d.size);
        double h = d.hitbox.height() > 0 ? d.hitbox.height() : clamp(box.maxY() * d.size);
        hit.setInteractionWidth((float) w);
        hit.setInteractionHeight((float) h);
        hit.setResponsive(true);
    }

    /**
     * Keeps a size between 0.1 and 16: 20 becomes 16, 0.02 becomes 0.1.
     */
    private static double clamp(double n) { return Math.max(0.1, Math.min(16.0, n)); }

    /**
     * Sets a light block of the definition's level in the anchor cell, or next past the barriers
     * (above them, or below them on a ceiling). Only air, an unowned light of that level, or a
     * light of this piece is used.
     */
    private void light(Piece p, BlockDef d) {
        // A level of 0 gives no cell, which also takes down a light the piece had.
        int[] cell = d.light == 0 ? null : new int[]{p.x, p.y, p.z};
        if (cell != null && !p.barriers.isEmpty()) {
            // A floor piece with barriers at y 64 and 65 gets its light at 66. A ceiling piece
            // anchored at 70 with barriers at 70 and 69 gets it at 68.
            int top = p.y;
            for (int[] b : p.barriers) top = p.face == BlockDef.Face.CEILING ? Math.min(top, b[1]) : Math.max(top, b[1]);
            cell[1] = p.face == BlockDef.Face.CEILING ? top - 1 : top + 1;
        }
        // A light laid before is taken back when the wanted cell has moved or no light is wanted.
        if (p.light != null && (cell == null || p.light[0] != cell[0] || p.light[1] != cell[1] || p.light[2] != cell[2])) {
            removePart(p.world.getBlockAt(p.light[0], p.light[1], p.light[2]), p.id);
            p.light = null;
            p.display.getPersistentDataContainer().remove(keyLight);
        }
        // Out of the world or in an unloaded chunk nothing is laid; lookAfter tries again later.
        if (cell == null || cell[1] < p.world.getMinHeight() || cell[1] >= p.world.getMaxHeight()
                || !p.world.isChunkLoaded(cell[0] >> 4, cell[2] >> 4)) return;

        Block b = p.world.getBlockAt(cell[0], cell[1], cell[2]);
        ChunkData.Part part = parts.get(b);
        // Whether the cell's recorded part already belongs to this piece.
        boolean mine = part != null && part.owner().equals(p.id);
        if (b.getType() == Material.LIGHT) {
            // An unowned light of the right level is recorded as this piece's without setting the
            // block again.
            if (part == null && ((Levelled) b.getBlockData()).getLevel() == d.light) {
                // an unowned light of the right level is taken over
                own(b, p, true);
                p.light = cell;
                p.display.getPersistentDataContainer().set(keyLight, PersistentDataType.INTEGER_ARRAY, cell);
                return;
            }
            // a light not of this piece, or one already at this level, is left as it is
            if (!mine || ((Levelled) b.getBlockData()).getLevel() == d.light) return;
        } else if (!b.getType().isAir()) {
            return;
        }
        var data = (Levelled) Material.LIGHT.createBlockData();
        data.setLevel(d.light);
        // Set without physics.
        b.setBlockData(data, false);
        // When the part is already this piece's, only the level changed and the record stays.
        if (!mine) own(b, p, true);
        p.light = cell;
        p.display.getPersistentDataContainer().set(keyLight, PersistentDataType.INTEGER_ARRAY, cell);
    }

    /** Refreshes every piece whose display is still valid. */
    void refreshAll() {
        // Pieces whose display is not valid are skipped rather than dropped; lookAfter decides
        // that.
        for (Piece p : all()) if (p.display.isValid()) refresh(p);
    }

    /** Puts back missing barriers and lights, and drops pieces and parts whose display is gone. */
    private void lookAfter() {
        for (Piece p : all()) {
            // A piece whose anchor chunk is not loaded is left for later.
            if (!p.world.isChunkLoaded(p.x >> 4, p.z >> 4)) continue;
            // a display no longer at hand is looked up again by its id; the piece is removed
            // only once its chunk's entities are loaded and the display is still not found
            if (p.display.isDead() || Bukkit.getEntity(p.id) == null) {
                Entity again = Bukkit.getEntity(p.id);
                // The entity was found again, so its handle replaces the stale one.
                if (again instanceof ItemDisplay d) p.display = d;
                else if (p.world.getChunkAt(p.x >> 4, p.z >> 4).isEntitiesLoaded()) {
                    // The entities are loaded and the display is still not found, so the piece is
                    // taken away with everything it laid.
                    remove(p);
                    continue;
                }
            }
            for (int[] c : p.barriers) {
                if (p.world.isChunkLoaded(c[0] >> 4, c[2] >> 4)) {
                    Block b = p.world.getBlockAt(c[0], c[1], c[2]);
                    // Only cells that became air are laid again; a cell now holding another block
                    // is not touched.
                    if (b.getType().isAir()) {
                        b.setType(Material.BARRIER, true);
                        own(b, p, false);
                    }
                }
            }
            BlockDef d = core.blocks.get(p.name);
            if (d != null && d.isFurniture()) {
                light(p, d);
                // a lost interaction is made again
                if (p.interaction != null && d.hitbox.kind() == BlockDef.HitboxKind.INTERACTION
                        && Bukkit.getEntity(p.interaction) == null) refresh(p);
            }
        }
        // parts whose piece is gone, but only once the chunk of its display has its entities
        // loaded and the display is not found
        for (Map.Entry<Block, ChunkData.Part> e : new ArrayList<>(parts.entrySet())) {
            ChunkData.Part p = e.getValue();
            World w = e.getKey().getWorld();
            // Parts of a loaded piece, or whose display chunk is not loaded, are left.
            if (pieces.containsKey(p.owner()) || !w.isChunkLoaded(p.displayX() >> 4, p.displayZ() >> 4)) continue;
            if (w.getChunkAt(p.displayX() >> 4, p.displayZ() >> 4).isEntitiesLoaded()
                    && Bukkit.getEntity(p.owner()) == null) removePart(e.getKey(), p.owner());
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent e) {
        // Parts must be in the map before the chunk's entities are read, for the room checks in
        // refresh.
        loadParts(e.getChunk());
    }

    private void loadParts(Chunk c) {
        // Each part is keyed by its block in this chunk's world.
        core.chunkData.eachPart(c, p ->
                parts.put(c.getWorld().getBlockAt(p.x(), p.y(), p.z()), p));
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent e) {
        Chunk c = e.getChunk();
        // The parts of the chunk leave the cache but stay in its data, so a later load brings them
        // back.
        core.chunkData.eachPart(c, p -> parts.remove(c.getWorld().getBlockAt(p.x(), p.y(), p.z())));
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent e) { loadEntities(e.getEntities()); }

    /**
     * The pieces are forgotten and their seats emptied; their blocks stay, and their parts leave
     * the cache only when the chunk unloads.
     */
    @EventHandler
    public void onEntitiesUnload(EntitiesUnloadEvent e) {
        for (Entity x : e.getEntities()) {
            Piece p = pieces.get(x.getUniqueId());
            if (p != null) { core.seats.empty(p); forget(p); }
        }
    }

    /**
     * Reads back the pieces among such entities, and removes every owned interaction that is not
     * the one its piece names.
     */
    private void loadEntities(List<Entity> entities) {
        List<Piece> loaded = new ArrayList<>();
        // Interaction ids kept in this pass, so a second entity with an id already kept is
        // removed.
        Set<UUID> mine = new HashSet<>();
        for (Entity e : entities) {
            // Non-displays and displays already indexed are passed over.
            if (!(e instanceof ItemDisplay d) || pieces.containsKey(e.getUniqueId())) continue;
            // Null for any display without a name or a three-int anchor, such as one that is not
            // furniture.
            Piece p = read(d);
            // a display whose stored id is not its own is a copy
            if (p != null && misplaced(p)) p = reanchor(p);
            if (p != null) {
                add(p);
                loaded.add(p);
            }
        }
        // Run after all displays are indexed, so an interaction finds a piece loaded in the same
        // batch.
        for (Entity e : entities) {
            // Every entity is offered to the seats as well, not only interactions.
            core.seats.removeStray(e);
            if (!(e instanceof Interaction)) continue;
            String owner = e.getPersistentDataContainer().get(keyOwner, PersistentDataType.STRING);
            if (owner == null) continue;
            Piece p = piece(owner);
            // Kept only when it is the one its piece names; an unparsable owner, an unknown piece
            // or another id has it removed.
            if (p != null && e.getUniqueId().equals(p.interaction) && mine.add(e.getUniqueId())) continue;
            e.remove();
        }
        // Refreshed last, after stray interactions are gone, so a missing one is spawned fresh.
        loaded.forEach(this::refresh);
    }

    /** Whether a piece's display was written down for another piece, which makes it a copy. */
    private boolean misplaced(Piece p) {
        // A display with no stored id counts as not a copy.
        String self = p.display.getPersistentDataContainer().get(keySelf, PersistentDataType.STRING);
        return self != null && !self.equals(p.id.toString());
    }

    /**
     * Makes a copied display a piece of its own where it stands, with barriers of its own, or
     * removes it when its definition is missing or there is no room. Returns null, leaving the
     * copy as it is, while one of its cells is in a chunk that is not loaded.
     */
    private Piece reanchor(Piece copy) {
        BlockDef d = core.blocks.get(copy.name);
        ItemDisplay display = copy.display;
        // named before the copy may be removed
        String where = display.getWorld().getName() + " " + display.getLocation().getBlockX()
                + " " + display.getLocation().getBlockY() + " " + display.getLocation().getBlockZ();
        if (d == null || !d.isFurniture()) {
            core.plugin.getLogger().warning("A copy of furniture " + copy.name + " at " + where +
                    " was taken away: its definition is missing.");
            display.remove();
            return null;
        }
        // the anchor is the display's position less the offset a display at the origin would have
        Location zero = displayAt(d, new Location(display.getWorld(), 0.5, 0, 0.5), copy.yaw, copy.face);
        Location middle = display.getLocation().subtract(zero.getX() - 0.5, zero.getY(), zero.getZ() - 0.5);
        Block anchor = middle.getBlock();
        List<Block> cells = cells(d, anchor, copy.yaw, copy.face);
        // Nothing is removed or changed while any cell's chunk is not loaded.
        for (Block c : cells)
            if (!c.getWorld().isChunkLoaded(c.getX() >> 4, c.getZ() >> 4)) return null;
        for (Block c : cells) {
            // a barrier no piece claims may have come along with the copy
            boolean pasted = c.getType() == Material.BARRIER && parts.get(c) == null;
            // A pasted barrier counts as room; any other block that cannot be replaced, or another
            // piece there, means no room.
            if (!pasted && (!Compat.replaceable(c) || occupied(c))) {
                core.plugin.getLogger().warning("A copy of furniture " + copy.name + " at " + where
                        + " was taken away: there is no room for it.");
                display.remove();
                return null;
            }
        }

        PersistentDataContainer pdc = display.getPersistentDataContainer();
        // The stored anchor is replaced with the new one, so read gives this place next time.
        pdc.set(keyPlace, PersistentDataType.INTEGER_ARRAY, new int[]{anchor.getX(), anchor.getY(), anchor.getZ()});
        // what the original had stays the original's
        pdc.remove(keyBlocks);
        pdc.remove(keyLight);
        pdc.remove(keyInteraction);
        // Storing its own id means the display is no longer taken for a copy.
        pdc.set(keySelf, PersistentDataType.STRING, display.getUniqueId().toString());
        // Indexing is left to loadEntities, which adds what this returns.
        Piece p = new Piece(display, copy.name, anchor.getX(), anchor.getY(), anchor.getZ(), copy.yaw, copy.face);
        // Pasted barriers in the cells are laid over and owned by the new piece.
        if (d.hitbox.kind() == BlockDef.HitboxKind.BARRIER) {
            for (Block c : cells) {
                p.barriers.add(new int[]{c.getX(), c.getY(), c.getZ()});
                c.setType(Material.BARRIER, true);
                own(c, p, false);
            }
            pdc.set(keyBlocks, PersistentDataType.INTEGER_ARRAY, flat(p.barriers));
        }
        core.plugin.getLogger().info("A copy of furniture " + copy.name + " is now furniture of its own at " + where + ".");
        return p;
    }

    private Piece piece(String id) {
        // A malformed id string gives null, and the caller removes the interaction.
        try { return pieces.get(UUID.fromString(id)); }
        catch (IllegalArgumentException e) { return null; }
    }

    private Piece read(ItemDisplay d) {
        PersistentDataContainer pdc = d.getPersistentDataContainer();
        String name = pdc.get(keyName, PersistentDataType.STRING);
        int[] at = pdc.get(keyPlace, PersistentDataType.INTEGER_ARRAY);
        if (name == null || at == null || at.length != 3) return null;
        BlockDef.Face face;
        // A missing or unknown face falls back to FLOOR; a missing yaw becomes 0.
        try { face = BlockDef.Face.valueOf(pdc.getOrDefault(keyFace, PersistentDataType.STRING, "FLOOR")); }
        catch (IllegalArgumentException e) { face = BlockDef.Face.FLOOR; }
        Piece p = new Piece(d, name, at[0], at[1], at[2],
                pdc.getOrDefault(keyYaw, PersistentDataType.FLOAT, 0f), face);
        int[] cells = pdc.getOrDefault(keyBlocks, PersistentDataType.INTEGER_ARRAY, new int[0]);
        // Read three at a time; trailing ints short of a triple are ignored, so seven ints give
        // two cells.
        for (int i = 0; i + 2 < cells.length; i += 3) p.barriers.add(new int[]{cells[i], cells[i + 1], cells[i + 2]});
        int[] light = pdc.get(keyLight, PersistentDataType.INTEGER_ARRAY);
        p.light = light != null && light.length == 3 ? light : null;
        String hit = pdc.get(keyInteraction, PersistentDataType.STRING);
        if (hit != null) {
            // A malformed interaction id leaves the field null, and refresh spawns a new one.
            try { p.interaction = UUID.fromString(hit); } catch (IllegalArgumentException ignored) {}
        }
        return p;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(PlayerInteractEntityEvent e) {
        // The at-variant is a subtype of this event; it is passed over so each click is handled
        // once.
        if (e instanceof PlayerInteractAtEntityEvent) return;
        Piece p = byEntity(e.getRightClicked());
        // Off-hand events are ignored, so a click does not reach the seats twice.
        if (p == null || e.getHand() != EquipmentSlot.HAND) return;
        // Cancelled so nothing else acts on the display or interaction.
        e.setCancelled(true);
        core.seats.click(e.getPlayer(), p, e.getPlayer().getEyeLocation());
    }

    /** Damage to a piece is cancelled, and a player's hit is passed on to the breaking. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        // Either the display or its interaction counts as the piece.
        Piece p = byEntity(e.getEntity());
        if (p == null) return;
        // Every damage to a piece is cancelled, whoever deals it; only a player's direct hit goes
        // on to the breaking.
        e.setCancelled(true);
        // not the sweep attack
        if (e.getDamager() instanceof Player player && e.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK)
            core.breaking.hit(player, p);
    }
}

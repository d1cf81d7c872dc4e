/*
 * Core builds every subsystem in its constructor, handing each one this Core, and then drives
 * their life cycle. start() loads the block definitions, registers the listeners, starts the
 * timers and hands HyperBench a pack supplier. load() reads the definitions, gives each block of
 * type block a note block state id from ids.yml, saves that file and keeps a copy with the worlds.
 * afterLoad() then rebuilds the pack files, recipes, ores and note block listening from the
 * result. Whenever no ids file is in use, blocks of type block are dropped and only furniture
 * stays.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.bench.api.BlockModel;
import dev.zenlenix.bench.api.BlockModelOptions;
import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.bench.api.ModelsReloadedEvent;
import dev.zenlenix.blocks.OtherPlugins;
import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.DefFiles;
import dev.zenlenix.blocks.def.Names;
import dev.zenlenix.blocks.pack.IdFile;
import dev.zenlenix.blocks.pack.ModelNotes;
import dev.zenlenix.blocks.pack.NoteBlockStates;
import dev.zenlenix.blocks.pack.States;
import dev.zenlenix.blocks.script.ScriptEvents;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds together everything HyperBlocks does: blocks of type block and
 * furniture.
 */
public final class Core implements Listener {

    public final JavaPlugin plugin;
    public final Blocks blocks = new Blocks();
    public final Items items;
    public final Furniture furniture;
    public final Ores ores;

    final ChunkData chunkData;
    final NoteBlocks notes;
    final Breaking breaking;
    final Drops drops;
    final Seats seats;

    private final Recipes recipes;
    private final Steps steps;
    private final ItemGuard itemGuard = new ItemGuard(this);
    /**
     * Replaced whole by checkModels; the supplier registered in start reads this field each time
     * the pack is built, so later rebuilds pick up the new map.
     */
    private Map<String, byte[]> packFiles = Map.of(); // pack path → bytes
    /**
     * Null when no ids file could be loaded or after freezeIds. Every block of type block is
     * removed from blocks whenever this is null.
     */
    private IdFile ids;
    /**
     * Keeps the paper-global tip to one log line per run, across reloads.
     */
    private boolean noted;
    /**
     * Keeps the severe message about the other note block plugin to one log line per run, across
     * reloads.
     */
    private boolean toldOther;
    /** ids.yml was missing and was made new. */
    private boolean fresh;

    public Core(JavaPlugin plugin) {
        this.plugin = plugin;
        // Items gets a lookup into blocks rather than a copy, so it sees each set made on reload.
        this.items = new Items(blocks::get);
        this.chunkData = new ChunkData(plugin);
        // Subsystems are built in this order; any that reads a field of this Core while being
        // constructed sees every later field still null.
        this.drops = new Drops(this);
        this.seats = new Seats(this);
        this.furniture = new Furniture(this);
        this.notes = new NoteBlocks(this);
        this.breaking = new Breaking(this);
        this.ores = new Ores(this);
        this.recipes = new Recipes(this);
        this.steps = new Steps(this);
    }

    /** On this plugin's enable: load, listen, register the pack. */
    public void start() {
        // Loading comes before any listener is registered, so no handler runs before the
        // definitions and ids are in place.
        load();

        List<Listener> listeners = List.of(
                this,
                notes,
                breaking,
                furniture,
                seats,
                recipes,
                new Placing(this),
                new Blasts(this),
                new Pistons(this),
                itemGuard
        );
        for (var l : listeners) {
            Bukkit.getPluginManager().registerEvents(l, plugin);
        }
        new Picking(this).register();
        itemGuard.register();

        seats.register();

        ores.attachAll();
        furniture.start();
        notes.start();
        breaking.start();
        steps.start();

        // The lambda adds packFiles as they are when the pack is built, not as they were at
        // registration.
        HyperBenchApi.get().registerPack(plugin, files -> files.addAll(packFiles));
    }

    /** On this plugin's disable. */
    public void stop() {
        seats.stop();
        breaking.stop();
        furniture.stop();
        recipes.remove();
        ores.detachAll();
        // The pack is unregistered only while HyperBench still answers; unregisterAll below
        // removes only the handlers of Core itself.
        if (HyperBenchApi.isAvailable()) {
            HyperBenchApi.get().unregisterPack(plugin);
        }
        HandlerList.unregisterAll(this);
    }

    /** Reload: re-read everything, stop breaks in progress, rebuild derived state. */
    public void reload() {
        plugin.reloadConfig();
        // Breaks in progress are stopped before load swaps the definitions they refer to.
        breaking.stopAll();
        load();
        notes.lookAll();
        furniture.refreshAll();
        // Asks HyperBench to build the pack again, which calls the supplier for the packFiles that
        // load just rebuilt.
        HyperBenchApi.get().requestRebuild();
    }

    private void load() {
        var folder = plugin.getDataFolder().toPath();
        // A mutable copy in file order, since removeIf and removeAll below change it.
        Map<String, BlockDef> defs = new LinkedHashMap<>(
                DefFiles.read(folder.resolve("blocks"), plugin.getLogger()::warning));

        String other = OtherPlugins.noteBlockPlugin();
        if (other != null) {
            // Stand down: ids.yml is left untouched.
            if (!toldOther) {
                toldOther = true;
                plugin.getLogger().severe(other + " is installed. It makes blocks of note block states too, "
                        + "so HyperBlocks leaves note blocks alone and its blocks of type block are off; "
                        + "furniture works.");
            }
            // With another note block plugin, only furniture is kept, and ids and ids.yml stay as
            // they were.
            defs.values().removeIf(BlockDef::isBlock);
            blocks.setOff(defs);
            afterLoad();
            return;
        }

        var before = ids;
        try {
            ids = loadIds(folder.resolve("ids.yml"));
            chunkData.install = ids.install();
            giveIds(defs);
            // The world copy is written only after save succeeds, so it never holds ids the file
            // lacks, and never over a copy of another install: that one is the worlds' own, which
            // the chunks' check may yet find this file is not.
            ids.save(); // before anything refers to the ids that were just handed out
            String copy = WorldIds.read(plugin);
            if (copy == null || IdFile.parse(folder.resolve("ids.yml"), copy).install() == ids.install()) {
                WorldIds.write(plugin, ids.text());
            }
        } catch (IOException e) {
            // When loadIds or save throws, ids goes back to its value from the last load, so no
            // unsaved id stays in use; null therefore means no ids file has ever loaded.
            ids = before;
            chunkData.install = ids == null ? 0 : ids.install();
            if (ids == null) {
                plugin.getLogger().severe("plugins/HyperBlocks/ids.yml: " + e.getMessage()
                        + ". Put it right or restore it from a backup; until then there are no blocks of type block.");
            } else {
                plugin.getLogger().severe("plugins/HyperBlocks/ids.yml: " + e.getMessage()
                        + ". The ids from before stay in use.");
            }
            // A block of type block is kept only if the previous ids already know it; with no
            // previous ids every one is dropped. For example, a block added since the last load
            // gets -1 and is removed.
            defs.values().removeIf(d -> d.isBlock() && (before == null || before.get(d.name) < 0));
        }

        blocks.set(defs, ids);
        afterLoad();
    }

    private void afterLoad() {
        // checkModels reads blocks and ids, so it runs after blocks.set; the tip is logged only
        // once blocks of type block are active.
        checkModels();
        recipes.register();
        ores.set(blocks);
        notes.listen(blocks.active());
        if (blocks.active() && !noted) {
            noted = true;
            adviseAboutNoteBlocks();
        }
    }

    /**
     * Loads ids.yml, or writes it again from the copy kept with the worlds.
     *
     * @throws IOException it is missing, there is no copy, and the worlds have
     *   blocks of HyperBlocks from before.
     */
    private IdFile loadIds(Path file) throws IOException {
        if (Files.exists(file)) {
            // An existing file always wins over the copy kept with the worlds.
            return IdFile.load(file);
        }
        String copy = WorldIds.read(plugin);
        if (copy != null) {
            // Same ids, not new ones.
            var restored = IdFile.parse(file, copy);
            // The restored file is saved at once so the next load takes the first branch.
            restored.save();
            plugin.getLogger().warning("plugins/HyperBlocks/ids.yml was missing; it was written again from the copy "
                    + "kept with the worlds.");
            return restored;
        }
        // Handing out new ids would give the blocks already placed in the
        // worlds different ones.
        if (WorldIds.used(plugin)) {
            throw new IOException("is missing, and the worlds have blocks of HyperBlocks from before");
        }
        // Recorded so that freezeIds can say the file it renames had been made new.
        fresh = true;
        return IdFile.load(file); // a world before any of this: start
    }

    /** Whether an ids file is in use. */
    boolean idsInUse() {
        return ids != null;
    }

    /**
     * ids.yml does not match the blocks in this chunk: it is renamed aside and
     * there are no blocks of type block until it is put right.
     */
    void freezeIds(Chunk chunk) {
        // Read before it is cleared, so the message can still say the file had been made new.
        boolean wasFresh = fresh;
        fresh = false;
        plugin.getLogger().severe("plugins/HyperBlocks/ids.yml is not the one the blocks in chunk " + chunk.getX()
                + " " + chunk.getZ() + " of " + chunk.getWorld().getName() + " were made with"
                + (wasFresh ? " (it was missing and was made new)" : "")
                + ". It is renamed ids.yml.new; put the right one back and restart. Until then there are no blocks of "
                + "type block.");
        var file = plugin.getDataFolder().toPath().resolve("ids.yml");
        try {
            // REPLACE_EXISTING overwrites any ids.yml.new left from before; a failed rename is
            // only logged and the freeze goes on.
            Files.move(file, file.resolveSibling("ids.yml.new"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not rename ids.yml (" + e.getMessage() + ")");
        }
        // Needs ids set: its text is read here before ids becomes null. Chunks looked at from
        // now on carry no install.
        WorldIds.clear(plugin, ids.text());
        ids = null;
        chunkData.install = 0;
        var defs = new LinkedHashMap<String, BlockDef>();
        // The current definitions less those of type block, so furniture keeps working.
        blocks.all().forEach(d -> defs.put(d.name, d));
        defs.values().removeIf(BlockDef::isBlock);
        blocks.set(defs, null);
        afterLoad();
    }

    private void giveIds(Map<String, BlockDef> defs) {
        var left = new LinkedHashSet<String>();
        for (var d : defs.values()) {
            // give returns a negative id once every state has been handed out; those names are
            // gathered in order, without repeats.
            if (d.isBlock() && ids.give(d.name) < 0) {
                left.add(d.name);
            }
        }
        if (!left.isEmpty()) {
            plugin.getLogger().severe("There is room for " + States.COUNT + " blocks of type block and "
                    + ids.used() + " have been used (blocks that are gone count too: see ids.yml). Left out: "
                    + String.join(", ", left));
            // Blocks left without a state are dropped before blocks.set, so none is placed with no
            // id.
            defs.keySet().removeAll(left);
        }
    }

    private void checkModels() {
        var bench = HyperBenchApi.get();
        Map<Integer, String> states = new HashMap<>(); // note state → baked model id
        Map<String, byte[]> files = new TreeMap<>();
        Map<String, String> made = new HashMap<>();  // every block on the same model shares one baked model
        // model and itemModel are put in a set so that, when they are the same, a missing model is
        // warned about once.
        for (var d : blocks.all()) {
            for (String model : new LinkedHashSet<>(List.of(d.model, d.itemModel))) {
                if (!bench.hasModel(model)) {
                    plugin.getLogger().warning("blocks/" + d.file + ": " + d.name + ": there is no model '"
                            + model + "' in HyperBench" + Names.didYouMean(model, bench.modelNames())
                            + (bench.modelNames().isEmpty()
                                    ? " (put .bbmodel files in plugins/HyperBench/models)" : ""));
                }
            }
            // Only blocks of type block whose model exists are baked; furniture is only checked
            // for missing models.
            if (!d.isBlock() || !bench.hasModel(d.model)) continue;
            // made caches the baked id per model. For two blocks A and B on model "stone",
            // blockModel runs once and states maps both of their note ids to the same id.
            String id = made.get(d.model);
            if (id == null) {
                BlockModel m = bench.blockModel(d.model, BlockModelOptions.of("hyperblocks"));
                String where = "blocks/" + d.file + ": " + d.name + ": ";
                String notes = ModelNotes.describe(d.model, m.problems(), m.elements());
                // null when the model has no elements or is opaque; otherwise the text warns about
                // see-through pixels.
                String look = m.elements() == 0 ? null
                        : !m.opaque()
                                ? "has see-through pixels; blocks of type block are drawn solid, which shows them "
                                        + "wrongly before 26.1. Use type: furniture for it"
                                : null;
                if (notes != null || look != null) {
                    // The problems come first, with the see-through text added after them; with no
                    // problems only the see-through text is logged.
                    plugin.getLogger().warning(where
                            + (notes != null ? notes + (look != null ? "; it also " + look : "") : "model '"
                                    + d.model + "' " + look));
                } else if (!m.fullCube()) {
                    // Only worth a note, not a warning.
                    plugin.getLogger().info(where + "model '" + d.model
                            + "' does not fill the block; the blocks around it hide their sides towards it all the "
                            + "same, so there may be holes to look through.");
                }
                // Files of a shared model are added only the first time that model is baked.
                files.putAll(m.files());
                id = m.id();
                made.put(d.model, id);
            }
            // ids is set here: load and freezeIds drop every block of type block whenever it is
            // not.
            states.put(ids.get(d.name), id);
        }
        // With blocks of type block off, no note_block.json is added, so the pack leaves the note
        // block's own states alone.
        if (blocks.active()) {
            files.put("assets/minecraft/blockstates/note_block.json",
                    NoteBlockStates.json(states, Blocks.instruments()).getBytes(StandardCharsets.UTF_8));
        }
        packFiles = files;
    }

    /**
     * HyperBench reloaded its models: the pack files and recipes are built
     * again, and furniture is refreshed on the next tick.
     */
    @EventHandler
    public void onModels(ModelsReloadedEvent e) {
        checkModels();
        recipes.register();
        // The furniture refresh is run on the next tick instead of inside the event.
        Bukkit.getScheduler().runTask(plugin, furniture::refreshAll);
    }

    // ------------------------------------------------------------------ //

    /**
     * Suggests turning off note block updates in config/paper-global.yml,
     * when that file exists and they are still on.
     */
    private void adviseAboutNoteBlocks() {
        // The path is taken relative to the server's working directory.
        File file = new File("config/paper-global.yml");
        if (!file.isFile() || noteBlockUpdatesOff()) {
            return;
        }
        plugin.getLogger().info("Tip: set block-updates.disable-noteblock-updates to true in config/paper-global.yml. "
                + "Custom blocks work without it, but with it the server has nothing to undo when blocks next to "
                + "them change.");
    }

    /** Is block-updates.disable-noteblock-updates set in config/paper-global.yml? */
    static boolean noteBlockUpdatesOff() {
        File file = new File("config/paper-global.yml");
        // A missing key reads as false, so the tip is still given.
        return file.isFile() && YamlConfiguration.loadConfiguration(file)
                .getBoolean("block-updates.disable-noteblock-updates", false);
    }

    /**
     * The name of the custom block at this place, else of the furniture there,
     * else null.
     */
    public String nameAt(Block b) {
        // A custom block's name comes first; furniture is looked up only when there is none.
        String name = blocks.nameAt(b);
        if (name != null) {
            return name;
        }
        var p = furniture.at(b);
        return p == null ? null : p.name;
    }

    /** See {@link Recipes#cooks}. */
    boolean cooks(ItemStack item) {
        return recipes.cooks(item);
    }

    public int idsUsed() {
        return ids == null ? 0 : ids.used();
    }

    public int searchLimit() {
        // Clamped to 1..48 with 16 as the default: 100 gives 48, 0 gives 1.
        return Math.max(1, Math.min(48, plugin.getConfig().getInt("search-limit", 16)));
    }

    /** Custom blocks within a sphere: note blocks within reach and furniture's origins. */
    public List<Location> within(Location at, double radius) {
        List<Location> out = new ArrayList<>();
        World w = at.getWorld();
        // The y range is clamped to the world's build height, with the top as the last block below
        // getMaxHeight.
        int y0 = Math.max(w.getMinHeight(), (int) Math.floor(at.getY() - radius));
        int y1 = Math.min(w.getMaxHeight() - 1, (int) Math.floor(at.getY() + radius));
        double r2 = radius * radius;
        // Chunks that hold none of the custom block states are skipped.
        var states = blocks.allData();
        // The cast comes before the shift, so a negative x floors first: -0.5 gives -1, then chunk
        // -1. When no custom states exist, no chunk is scanned at all.
        for (int cx = (int) Math.floor(at.getX() - radius) >> 4; !states.isEmpty()
                && cx <= (int) Math.floor(at.getX() + radius) >> 4; cx++)
        for (int cz = (int) Math.floor(at.getZ() - radius) >> 4;
                cz <= (int) Math.floor(at.getZ() + radius) >> 4; cz++) {
            // Chunks that are not loaded are skipped rather than loaded by the search.
            if (!w.isChunkLoaded(cx, cz)) {
                continue;
            }
            Chunk chunk = w.getChunkAt(cx, cz);
            if (states.stream().noneMatch(chunk::contains)) {
                continue;
            }
            for (int x = cx << 4; x < (cx << 4) + 16; x++)
            for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                // Block centres are used; a column outside the circle is skipped before any of its
                // y values are tried.
                double dx = x + 0.5 - at.getX(), dz = z + 0.5 - at.getZ();
                if (dx * dx + dz * dz > r2) {
                    continue;
                }
                for (int y = y0; y <= y1; y++) {
                    double dy = y + 0.5 - at.getY();
                    if (dx * dx + dy * dy + dz * dz > r2) {
                        continue;
                    }
                    Block b = w.getBlockAt(x, y, z);
                    // The cheap type check comes before nameAt.
                    if (b.getType() == Material.NOTE_BLOCK && blocks.nameAt(b) != null) {
                        out.add(b.getLocation());
                    }
                }
            }
        }
        for (var p : furniture.all()) {
            // Distance is taken from half a block above the piece's middle, but the returned
            // location is the piece's origin with its yaw and pitch 0.
            if (p.world.equals(w) && p.middle().add(0, 0.5, 0).distanceSquared(at) <= r2) {
                out.add(new Location(w, p.x, p.y, p.z, p.yaw, 0f));
            }
        }
        // Nearest first, measured to the returned locations.
        out.sort(Comparator.comparingDouble(l -> l.distanceSquared(at)));
        return out;
    }

    /**
     * Seats {@code p} on the furniture at the block {@code at}. Returns what
     * went wrong, or null.
     */
    public String sit(Player p, Block at) {
        var piece = furniture.at(at);
        if (piece == null) {
            // Checks run in order: no furniture, then no seats, then another world; the first that
            // fails is returned.
            return "There is no furniture at " + at.getX() + ", " + at.getY() + ", " + at.getZ();
        }
        var d = blocks.get(piece.name);
        if (d == null || d.seats.isEmpty()) {
            return "Furniture '" + piece.name + "' has no seats";
        }
        if (!p.getWorld().equals(piece.world)) {
            return p.getName() + " is in another world";
        }
        // The player leaves any vehicle before seats.sit puts them on the seat.
        p.leaveVehicle();
        seats.sit(p, piece, p.getLocation());
        return null;
    }

    /**
     * Places {@code d} at the block, in place of any custom block there.
     *
     * @throws IllegalArgumentException there is no model, or the furniture
     *   does not fit there.
     */
    public void place(BlockDef d, Block at, float yaw) {
        // The model is checked before remove, so a missing model leaves the block there untouched.
        if (!HyperBenchApi.get().hasModel(d.model)) {
            throw new IllegalArgumentException("Custom block '" + d.name
                    + "' can't be placed: HyperBench has no model '" + d.model + "'");
        }
        remove(at);
        if (d.isBlock()) {
            notes.put(at, blocks.dataOf(d.name));
        } else {
            // The floor is preferred when allowed; otherwise the first face in the set's order is
            // used.
            var face = d.faces.contains(BlockDef.Face.FLOOR)
                    ? BlockDef.Face.FLOOR : d.faces.iterator().next();
            String why = furniture.whyNot(d, at, Turn.snap(yaw, d.rotations), face);
            if (why != null) {
                throw new IllegalArgumentException("Furniture '" + d.name + "' can't be placed there: " + why);
            }
            furniture.place(d, at, Turn.snap(yaw, d.rotations), face);
        }
    }

    /** Removes the furniture or custom block at the block; false if there is none. */
    public boolean remove(Block at) {
        // Furniture is looked for first, then a custom block.
        var p = furniture.at(at);
        if (p != null) {
            furniture.remove(p);
            return true;
        }
        if (blocks.nameAt(at) != null) {
            notes.forget(at);
            // Setting air with physics on lets the blocks around it update.
            at.setType(Material.AIR, true);
            return true;
        }
        return false;
    }

    // ---- sounds ---------------------------------------------------- //

    /** Plays a sound in the blocks category, unless there is none or no world. */
    void sound(Location at, String sound, float volume, float pitch) {
        // Nothing is played for a null sound or a location with no world.
        if (sound != null && at.getWorld() != null) {
            at.getWorld().playSound(at, sound, SoundCategory.BLOCKS, volume, pitch);
        }
    }

    /** A block being put down: its place sound at the block's middle. */
    void placeSound(BlockDef d, Block b) {
        sound(b.getLocation().add(0.5, 0.5, 0.5), d.sounds.place(), 1f, 0.8f);
    }

    /** A block broken: its break sound. */
    void breakSound(BlockDef d, Location at) {
        sound(at, d.sounds.broken(), 1f, 0.8f);
    }

    /** Fires a custom script event. */
    boolean fire(String event, BlockDef d, Location at, Player player, Map<String, Object> more) {
        return ScriptEvents.fire(event, d, at, player, more);
    }
}

/*
 * Holds the current block definitions and a two-way mapping between custom names and note-block
 * BlockData built from an IdFile. set rebuilds all of it, turning each id into a note-block state
 * that is stored in both directions. setOff installs definitions with no assignment, so every
 * lookup answers null. nameAt passes the block's data through the Meant hook before nameOf
 * resolves it, and while frozen an unknown non-plain state reads as "?". instruments probes the
 * server's note-block data for the instrument strings it accepts.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.pack.IdFile;
import dev.zenlenix.blocks.pack.States;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.NoteBlock;

/**
 * The block definitions by name, and the assignment of note-block states to names, answered by
 * {@link #dataOf(String)} (placement) and {@link #nameAt(Block)} (reverse lookup).
 */
public final class Blocks {

    /**
     * Replaced wholesale on each set and kept unmodifiable, so collections returned by all()
     * cannot alter it.
     */
    private Map<String, BlockDef> defs = Map.of();
    /**
     * id to name, as read from the IdFile; empty when frozen or off.
     */
    private Map<Integer, String> ids = Map.of();
    /**
     * Both lookup maps are keyed or valued by BlockData, so a match depends on BlockData equality
     * of the whole state string.
     */
    private final Map<String, BlockData> dataByName = new HashMap<>();
    private final Map<BlockData, String> nameByData = new HashMap<>();
    /**
     * The vanilla note-block state; nameOf uses it to tell a plain note block from an unknown one
     * while frozen.
     */
    private BlockData plain;
    /** Maps a block and its current data to the data that decides its name; identity by default. */
    private Meant meant = (b, data) -> data;
    /**
     * True only after set with a null IdFile; setOff always clears it.
     */
    private boolean frozen;

    /**
     * Replaces the hook that nameAt consults; the default passes the current data through
     * unchanged.
     */
    void meant(Meant by) { this.meant = by; }

    interface Meant {
        BlockData apply(Block b, BlockData current);
    }

    /** True when states are assigned, or when no id file was given and the assignment is frozen. */
    boolean active() { return frozen || !ids.isEmpty(); }

    void set(Map<String, BlockDef> newDefs, IdFile idFile) {
        defs = Collections.unmodifiableMap(new LinkedHashMap<>(newDefs));
        // A null IdFile freezes the assignment. active() is then true with no ids, so unknown
        // non-plain states read as "?".
        frozen = idFile == null;
        // Reset fully: the maps below only ever put, so a previous assignment would otherwise linger.
        this.ids = frozen ? Map.of() : idFile.all();
        dataByName.clear();
        nameByData.clear();
        // Recomputed on every set, so it always reflects the current server's block data.
        plain = data(States.VANILLA);
        // If one name appears under two ids, dataByName keeps only the last state iterated, while
        // nameByData maps both states to that name.
        ids.forEach((id, name) -> {
            BlockData d = data(States.of(id));
            dataByName.put(name, d);
            nameByData.put(d, name);
        });
    }

    /** Swap in definitions without any state assignment, so no note block reads as mapped. */
    void setOff(Map<String, BlockDef> newDefs) {
        defs = Collections.unmodifiableMap(new LinkedHashMap<>(newDefs));
        // With frozen false and ids empty, active() is false, so nameAt and isRealNoteBlock answer
        // null and false for every block.
        this.frozen = false;
        this.ids = Map.of();
        dataByName.clear();
        nameByData.clear();
        plain = data(States.VANILLA);
    }

    /**
     * A live view of the key set, which changes on the next set or setOff.
     */
    Collection<BlockData> allData() { return nameByData.keySet(); }

    /** The note block data for a state. */
    static BlockData data(States.State s) {
        // The state key is spliced into the bracketed property list, so it must be valid
        // note_block property syntax or createBlockData throws.
        return Bukkit.createBlockData("minecraft:note_block[" + s.key() + "]");
    }

    public Collection<BlockDef> all() { return defs.values(); }

    public List<String> names() {
        // A sorted copy, so callers may change it without touching the insertion order of defs.
        List<String> out = new ArrayList<>(defs.keySet());
        Collections.sort(out);
        return out;
    }

    public BlockDef get(String name) {
        // The name is trimmed and lower-cased, but set stores keys as given, so only keys already
        // in that form can match.
        return name == null ? null : defs.get(name.trim().toLowerCase(Locale.ROOT));
    }

    /** The placement blockdata for a named block, or {@code null} when unmapped. */
    public BlockData dataOf(String name) {
        // No normalisation here, unlike get, so the name must match the IdFile entry exactly.
        return dataByName.get(name);
    }

    /** The block data of a plain vanilla note block. */
    BlockData plain() { return plain; }

    /**
     * The block name at this world position, or {@code null} when it is not ours. Only answers
     * when active.
     */
    public String nameAt(Block b) {
        // The type is checked first, so Meant is only called for note blocks.
        if (!active() || b.getType() != Material.NOTE_BLOCK) return null;
        // The data returned by meant, not necessarily the current block data, decides the name.
        return nameOf(meant.apply(b, b.getBlockData()));
    }

    /**
     * The block name for a note-block state. While frozen, unrecognized non-plain states are
     * {@code "?"}.
     */
    String nameOf(BlockData data) {
        String n = nameByData.get(data);
        // Example: while frozen, an unmapped state returns "?" and the plain state returns null.
        // When not frozen, any unmapped state returns null.
        if (n == null && frozen && !data.equals(plain)) return "?";
        return n;
    }

    /** A note block that is not one of ours. */
    boolean isRealNoteBlock(Block b) {
        // nameAt repeats the active() and type checks, so this is true for exactly the note blocks
        // active() recognises but no name claims.
        return active() && b.getType() == Material.NOTE_BLOCK && nameAt(b) == null;
    }

    /**
     * The instrument names as written in note-block data, for every Bukkit instrument the server's
     * block data accepts.
     */
    static List<String> instruments() {
        List<String> out = new ArrayList<>();
        // One data object is reused. A failed setInstrument throws before add, so an unsupported
        // instrument leaves no entry.
        NoteBlock note = (NoteBlock) Bukkit.createBlockData(Material.NOTE_BLOCK);
        for (Instrument i : Instrument.values()) {
            try {
                note.setInstrument(i);
                String s = note.getAsString();
                // Example: from "…[instrument=harp,note=0,powered=false]" the text runs from after
                // "instrument=" to the nearer of the next ',' or ']', giving "harp".
                int from = s.indexOf("instrument=") + "instrument=".length();
                out.add(s.substring(from, Math.min(end(s, ',', from), end(s, ']', from))));
            } catch (RuntimeException ignored) {
                // Instrument not supported by this server's block data.
            }
        }
        return out;
    }

    private static int end(String s, char c, int from) {
        // A missing delimiter maps to the string's length, so Math.min picks the one that is
        // present.
        int at = s.indexOf(c, from);
        return at < 0 ? s.length() : at;
    }
}

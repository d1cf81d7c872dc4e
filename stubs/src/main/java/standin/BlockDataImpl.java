// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// block data, parsed from and printed as minecraft:note_block[instrument=harp,note=0,powered=false].
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.NoteBlock;

/** A block's material and its properties, in name order. Note blocks and lights check theirs. */
public class BlockDataImpl implements BlockData {
    final Material material;
    TreeMap<String, String> props = new TreeMap<>();

    BlockDataImpl(Material material) { this.material = material; }

    /** The default data of a block material. */
    public static BlockDataImpl of(Material m) {
        if (m == Material.NOTE_BLOCK) return new Notes();
        if (m == Material.LIGHT) return new Light();
        // Every other material starts with no properties, unlike the real server, where a block's
        // default data carries all its properties (a furnace's has facing and lit), so getAsString
        // shows only the name here.
        return new BlockDataImpl(m);
    }

    /** Reads minecraft:name[key=value,...]; the namespace and the brackets may be left out. */
    public static BlockDataImpl parse(String text) {
        String s = text.trim();
        int open = s.indexOf('[');
        String name = (open < 0 ? s : s.substring(0, open)).toUpperCase(Locale.ROOT);
        if (name.startsWith("MINECRAFT:")) name = name.substring("MINECRAFT:".length());
        Material m;
        try {
            m = Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        if (!m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text + " is no block");
        BlockDataImpl data = of(m);
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + text);
            String inside = s.substring(open + 1, s.length() - 1);
            for (String pair : inside.isEmpty() ? new String[0] : inside.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) throw new IllegalArgumentException("Could not parse data: " + text);
                data.put(kv[0].trim(), kv[1].trim());
            }
        }
        return data;
    }

    /** Sets a property, checking it where the block has known ones. */
    void put(String key, String value) {
        // This base version stores any key and value unchecked, while the real server rejects a
        // property the block doesn't have or a value it can't take; only Notes and Light check
        // theirs.
        props.put(key, value);
    }

    @Override public Material getMaterial() { return material; }

    @Override public String getAsString() {
        StringBuilder out = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!props.isEmpty()) {
            out.append('[');
            props.forEach((k, v) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            out.append(']');
        }
        return out.toString();
    }

    @Override public BlockDataImpl clone() {
        try {
            BlockDataImpl copy = (BlockDataImpl) super.clone();
            copy.props = new TreeMap<>(props);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockDataImpl d && d.material == material && d.props.equals(props);
    }

    @Override public int hashCode() { return Objects.hash(material, props); }

    @Override public String toString() { return getAsString(); }

    static void check(boolean ok, String key, String value) {
        if (!ok) throw new IllegalArgumentException("Invalid value " + key + "=" + value);
    }

    /** A note block: instrument, note 0 to 24, powered. */
    static final class Notes extends BlockDataImpl implements NoteBlock {
        Notes() {
            super(Material.NOTE_BLOCK);
            props.putAll(Map.of("instrument", "harp", "note", "0", "powered", "false"));
        }

        @Override void put(String key, String value) {
            switch (key) {
                case "instrument" -> check(Instrument.ofState(value) != null, key, value);
                case "note" -> check(value.matches("\\d{1,2}") && Integer.parseInt(value) <= 24, key, value);
                case "powered" -> check(value.equals("true") || value.equals("false"), key, value);
                default -> throw new IllegalArgumentException("note_block has no property " + key);
            }
            props.put(key, value);
        }

        @Override public Instrument getInstrument() { return Instrument.ofState(props.get("instrument")); }

        @Override public void setInstrument(Instrument instrument) { props.put("instrument", instrument.stateName()); }

        @Override public Note getNote() { return new Note(Integer.parseInt(props.get("note"))); }

        @Override public void setNote(Note note) { props.put("note", String.valueOf(note.getId())); }

        @Override public boolean isPowered() { return Boolean.parseBoolean(props.get("powered")); }

        @Override public void setPowered(boolean powered) { props.put("powered", String.valueOf(powered)); }
    }

    /** A light block: level 0 to 15, waterlogged. */
    static final class Light extends BlockDataImpl implements Levelled, Waterlogged {
        Light() {
            super(Material.LIGHT);
            props.putAll(Map.of("level", "15", "waterlogged", "false"));
        }

        @Override void put(String key, String value) {
            switch (key) {
                case "level" -> check(value.matches("\\d{1,2}") && Integer.parseInt(value) <= 15, key, value);
                case "waterlogged" -> check(value.equals("true") || value.equals("false"), key, value);
                default -> throw new IllegalArgumentException("light has no property " + key);
            }
            props.put(key, value);
        }

        @Override public int getLevel() { return Integer.parseInt(props.get("level")); }

        @Override public void setLevel(int level) {
            check(level >= 0 && level <= 15, "level", String.valueOf(level));
            props.put("level", String.valueOf(level));
        }

        @Override public boolean isWaterlogged() { return Boolean.parseBoolean(props.get("waterlogged")); }

        @Override public void setWaterlogged(boolean w) { props.put("waterlogged", String.valueOf(w)); }
    }
}

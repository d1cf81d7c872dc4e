/*
 * Holds one parsed block or furniture entry as public mutable fields, each starting at a default,
 * so a field the reader never assigns keeps that default. The nested enums and records describe
 * piston behaviour, the surfaces a block can be placed on, hitbox shape and position offsets.
 * isBlock and isFurniture only compare the type field.
 */
package dev.zenlenix.blocks.def;

import java.util.List;
import java.util.Set;

/**
 * One entry of {@code blocks/*.yml}, validated and copied out of the YAML tree.
 *
 * <p>Two shapes share one class: a {@link Type#BLOCK} and a {@link Type#FURNITURE}.
 */
public final class BlockDef {

    /**
     * Both isBlock and isFurniture return false while type is still null.
     */
    public enum Type { BLOCK, FURNITURE }

    /** Piston behaviour. */
    public enum Push { BLOCK, PUSH, BREAK }

    /** Which world surface a block can be placed on: ground, wall, or ceiling. */
    public enum Face { FLOOR, WALL, CEILING }

    public enum HitboxKind { NONE, INTERACTION, BARRIER }

    /**
     * NONE is the shared default for hitbox, with every dimension and size zero.
     */
    public record Hitbox(HitboxKind kind, double width, double height, int sizeX, int sizeY, int sizeZ) {
        public static final Hitbox NONE = new Hitbox(HitboxKind.NONE, 0, 0, 0, 0, 0);
    }

    public record Offset(double x, double y, double z) {
        /**
         * ZERO is the shared default for offset.
         */
        public static final Offset ZERO = new Offset(0, 0, 0);
    }

    /** Sound names for placing, breaking, hitting and stepping on the block. */
    public record Sounds(String place, String broken, String hit, String step) {}

    public Type type;
    /**
     * DefFiles cites this value when a later file repeats the same name.
     */
    public String file;                  // relative to blocks/, for error messages
    public String name;                  // the map key
    public String model;
    public String itemMaterial;
    public String itemName;
    /** Extra tooltip lines under {@link #itemName}. */
    public List<String> itemLore = List.of();
    /** Model id for the item. */
    public String itemModel;
    /**
     * Defaults to 1.5 unless the entry overrides it.
     */
    public double hardness = 1.5;
    public Tool.Kind tool = Tool.Kind.NONE;
    public int toolLevel;
    public boolean requiresTool;
    /**
     * Has no default and stays null unless assigned, like sounds.
     */
    public List<Drop> drops;
    /**
     * Defaults to a range from 0 to 0.
     */
    public IntRange experience = new IntRange(0, 0);
    public boolean silkTouch = true;
    public Sounds sounds;
    public double resistance;
    public Push push = Push.BLOCK;
    public List<RecipeDef> recipes = List.of();
    public List<Ore> ores = List.of();

    /**
     * Defaults to 4.
     */
    public int rotations = 4;
    public List<Offset> seats = List.of();

    public int light;
    public double size = 1.0;

    public Offset offset = Offset.ZERO;
    /**
     * Defaults to floor placement only; the set is immutable, so it must be replaced rather than
     * added to.
     */
    public Set<Face> faces = Set.of(Face.FLOOR);
    public Hitbox hitbox = Hitbox.NONE;

    public boolean isBlock() {
        return type == Type.BLOCK;
    }

    public boolean isFurniture() {
        return type == Type.FURNITURE;
    }
}

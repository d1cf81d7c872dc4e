/*
 * Turns one parsed configuration section into a BlockDef, checking every option and throwing
 * DefException with a corrective message at the first mistake. read is the only entry and fills
 * the definition in a fixed order: name, enabled, type and model come first, because the type
 * decides which options are accepted, the default sounds, and whether the block or the furniture
 * branch runs. Helpers such as item, tool, drops, recipes, ores and furniture each read one option
 * and write straight into the shared BlockDef, and several rely on fields set before them:
 * hardness before blast resistance, tool before requires-tool, and hitbox before seats. Every
 * value passes through the small readers text, bool, number, choice, list and map, so a scalar, a
 * list, a plain Map or a Bukkit ConfigurationSection is accepted wherever the shape allows.
 * Unknown keys never fail the load; they only go to the warn callback.
 */
package dev.zenlenix.blocks.def;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reads one block definition from a parsed section map. Unknown options are ignored with a warning, and mistakes
 * (a missing model, a broken shape, a number out of range) stop the load with a plain {@link DefException} that
 * says what to write instead.
 */
public final class DefReader {

    /**
     * Only static methods, so no instances are made.
     */
    private DefReader() {}

    /**
     * Options that every type of block has.
     */
    private static final Set<String> COMMON = Set.of("enabled", "type", "model", "item", "hardness", "tool",
            "tool-level", "requires-tool", "drops", "experience", "silk-touch", "sounds", "recipe", "recipes");

    /**
     * Accepted only for type block; read merges this set or FURNITURE into COMMON to build the
     * keys it accepts.
     */
    private static final Set<String> BLOCK = Set.of("blast-resistance", "push", "generate");

    private static final Set<String> FURNITURE = Set.of("rotation", "placement", "hitbox", "seats", "light", "offset",
            "size");

    /**
     * Reads {@code section} as the definition called {@code name}, found in {@code file}. Returns null when it is
     * switched off ({@code enabled: false}); {@code warn} gets one line per ignored option.
     */
    public static BlockDef read(String file, String name, Map<String, Object> section, Consumer<String> warn) {
        // Checked before enabled, so even a switched-off definition with a bad name stops the
        // load; for example "Cobalt Ore" fails, while "cobalt_ore" passes.
        if (!name.matches("[a-z0-9_-]{1,48}"))
            throw new DefException(
                    "a block's name may only have small letters, digits, _ and -, and at most 48 of them");
        // A missing enabled counts as true; a value such as "maybe" throws from bool instead of
        // switching the block off.
        if (!bool(section.get("enabled"), true, "enabled"))
            return null;
        var def = new BlockDef();
        def.file = file;
        def.name = name;

        // the type decides which of the other options mean anything
        def.type = switch (text(section.get("type"), "").toLowerCase(java.util.Locale.ROOT)) {
            case "block" -> BlockDef.Type.BLOCK;
            case "furniture" -> BlockDef.Type.FURNITURE;
            // The empty case covers both an absent type and a blank one, because text defaults to
            // "" and trims.
            case "" -> throw new DefException("type is missing: write type: block or type: furniture");
            default ->
                throw new DefException("type must be block or furniture, not '" + section.get("type") + "'");
        };
        // The model is lowercased, and a blank value is rejected just like an absent one.
        def.model = text(section.get("model"), "").toLowerCase(java.util.Locale.ROOT);
        if (def.model.isEmpty())
            throw new DefException("model is missing: write the name of a HyperBench model");
        // an option of the other type gets no suggestion, only the warning
        var known = new LinkedHashSet<String>(COMMON);
        // Insertion order is kept, so the known names reach Names.didYouMean in the order they are
        // declared.
        known.addAll(def.isBlock() ? BLOCK : FURNITURE);
        for (var key : section.keySet())
            if (!known.contains(key)) {
                var other = (def.isBlock() ? FURNITURE : BLOCK).contains(key);
                warn.accept("'" + key + "' is not an option of type " + def.type.name().toLowerCase(java.util.Locale.ROOT)
                        + (other ? "" : Names.didYouMean(key, known)) + " (it is ignored)");
            }

        // Runs even when item is absent, because item sets the default item name and model before
        // it returns on null.
        item(def, section.get("item"), warn);

        // The default is 1.5, and only the upper bound is checked here: 10000 passes, while
        // 10000.5 throws.
        def.hardness = number(section.get("hardness"), 1.5, "hardness");
        if (def.hardness > 10000)
            throw new DefException("hardness can be 10000 at most (-1 is unbreakable)");

        // Runs before the drops and recipes readers, and nothing later reads the tool fields.
        tool(def, section);

        // containsKey rather than a null check, so a bare "drops:" with no value still calls
        // drops, which returns an empty list; an absent key leaves def.drops as BlockDef has it.
        if (section.containsKey("drops"))
            def.drops = drops(def, section.get("drops"), warn);
        if (section.get("experience") != null) {
            // IntRange.parse already rejects a range whose minimum is above its maximum, so only
            // the lower bound needs checking here.
            def.experience = IntRange.parse(section.get("experience"), "experience");
            if (def.experience.min() < 0)
                throw new DefException("experience can't be below 0");
        }
        // Defaults to true when the option is not given.
        def.silkTouch = bool(section.get("silk-touch"), true, "silk-touch");
        // Called even with no sounds option, because this is where the type-based default sounds
        // are filled in.
        sounds(def, section.get("sounds"), warn);
        recipes(def, section, warn);

        if (def.isBlock()) {
            // the default blast resistance follows the hardness; unbreakable blocks get a very high one
            def.resistance = number(section.get("blast-resistance"),
                    def.hardness < 0 ? 3_600_000.0 : def.hardness, "blast-resistance");
            // push defaults to BLOCK when it is not given.
            def.push = choice(section.get("push"), BlockDef.Push.BLOCK, BlockDef.Push.class, "push");
            if (section.get("generate") != null)
                def.ores = ores(section.get("generate"), warn);
        } else
            furniture(def, section, warn);
        return def;
    }

    private static void item(BlockDef def, Object raw, Consumer<String> warn) {
        // These defaults are set before the null check, so every definition has an item name and
        // item model even without an item option.
        def.itemName = pretty(def.name);
        def.itemModel = def.model;
        if (raw == null)
            return;
        if (!(isMap(raw))) { // a bare material name
            def.itemMaterial = ItemRef.material(raw, "item");
            return;
        }
        var map = map(raw, "item");
        // Keys other than these four are only warned about, not rejected.
        unknown(map, "item", warn, "material", "name", "lore", "model");
        if (map.get("material") != null)
            def.itemMaterial = ItemRef.material(map.get("material"), "item: material");
        // The name is taken as written, without trimming or lowercasing.
        if (map.get("name") != null)
            def.itemName = String.valueOf(map.get("name"));
        var lore = new ArrayList<String>();
        // list wraps a single string as one line and turns an absent lore into no lines, so the
        // map form always sets itemLore; the bare material form leaves it unset.
        for (var line : list(map.get("lore")))
            lore.add(String.valueOf(line));
        def.itemLore = List.copyOf(lore);
        // Falls back to the block model; for example, item: {model: Cobalt_Ore_Item} stores
        // cobalt_ore_item.
        def.itemModel = text(map.get("model"), def.model).toLowerCase(java.util.Locale.ROOT);
    }

    private static void tool(BlockDef def, Map<String, Object> section) {
        // With no tool given, the kind is NONE.
        def.tool = choice(section.get("tool"), Tool.Kind.NONE, Tool.Kind.class, "tool");
        if (section.get("tool-level") != null) {
            def.toolLevel = Tool.levelNamed(String.valueOf(section.get("tool-level")));
            // A negative result from Tool.levelNamed means the name was not recognised.
            if (def.toolLevel < 0)
                throw new DefException("tool-level must be wood, stone, iron, diamond or netherite, not '"
                        + section.get("tool-level") + "'");
            if (def.tool == Tool.Kind.NONE)
                throw new DefException("tool-level needs a tool, such as tool: pickaxe");
        }
        // The default is true exactly when tool-level was given, so tool: pickaxe with tool-level:
        // iron requires the tool unless requires-tool: false is written.
        def.requiresTool = bool(section.get("requires-tool"), section.get("tool-level") != null, "requires-tool");
        // This catches an explicit requires-tool: true without a tool; the tool-level case has
        // already thrown above.
        if (def.requiresTool && def.tool == Tool.Kind.NONE)
            throw new DefException("requires-tool needs a tool, such as tool: pickaxe");
    }

    private static List<Drop> drops(BlockDef def, Object raw, Consumer<String> warn) {
        var out = new ArrayList<Drop>();
        // A single map is treated as a one-entry list, and list wraps a scalar the same way, so
        // drops: diamond and drops: [diamond] read alike.
        for (var entry : (isMap(raw) ? List.of(raw) : list(raw))) {
            if (entry == null || "none".equalsIgnoreCase(String.valueOf(entry))
                    || "nothing".equalsIgnoreCase(String.valueOf(entry)))
                continue; // an empty, none or nothing entry adds no drop
            if (!(isMap(entry))) { // a bare material name: that one item, once
                out.add(new Drop(ItemRef.parse(entry, def.name, "drops"), new IntRange(1, 1), 1, false));
                continue;
            }
            var map = map(entry, "drops");
            unknown(map, "drops", warn, "item", "amount", "chance", "fortune");
            // A missing amount means exactly one item.
            var amount = map.get("amount") == null ? new IntRange(1, 1) : IntRange.parse(map.get("amount"), "drops: amount");
            // An amount of 0 is allowed; the upper limit is 1000.
            if (amount.min() < 0 || amount.max() > 1000)
                throw new DefException("drops: amount must be between 0 and 1000");
            double chance = 1;
            if (map.get("chance") != null) {
                var t = String.valueOf(map.get("chance")).trim();
                // A trailing % is stripped, and a bare number is also read as a percentage: "25%"
                // and 25 both give 0.25, while 0.5 gives 0.005.
                chance = (number(t.endsWith("%") ? t.substring(0, t.length() - 1).trim() : t, 100,
                        "drops: chance")) / 100.0;
                // The check runs after dividing by 100, so it bounds the written percentage to 0
                // through 100.
                if (chance < 0 || chance > 1)
                    throw new DefException("drops: chance is a percentage from 0 to 100, not '" + t + "'");
            }
            out.add(new Drop(ItemRef.parse(map.get("item"), def.name, "drops"),
                    amount, chance, bool(map.get("fortune"), false, "drops: fortune")));
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    private static void sounds(BlockDef def, Object raw, Consumer<String> warn) {
        // blocks sound like stone and furniture like wood unless told otherwise
        var vanilla = def.isBlock() ? "stone" : "wood";
        // A missing sounds option becomes an empty map, so all four sounds take their defaults; a
        // scalar value throws from map.
        var map = raw == null ? Map.<String, Object>of() : map(raw, "sounds");
        unknown(map, "sounds", warn, "place", "break", "hit", "step");
        // With the defaults, a block gets block.stone.place, block.stone.break and
        // block.stone.hit, and no step sound.
        def.sounds = new BlockDef.Sounds(
                sound(map, "place", "block." + vanilla + ".place"),
                sound(map, "break", "block." + vanilla + ".break"),
                sound(map, "hit", "block." + vanilla + ".hit"),
                sound(map, "step", null));
    }

    private static String sound(Map<String, Object> map, String which, String fallback) {
        // Only a missing key falls back to the default; a key that is present with an empty value
        // reaches the next line as "" and switches the sound off.
        if (!map.containsKey(which))
            return fallback;
        var t = text(map.get(which), "").toLowerCase(java.util.Locale.ROOT);
        if (t.isEmpty() || t.equals("none"))
            return null; // switched off
        // The text is lowercased before this check, so an optional namespace followed by a colon,
        // then a path, is accepted; for example "Block.Wood.Break" is stored as block.wood.break.
        if (!t.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+"))
            throw new DefException(
                    "sounds: " + which + " must be a sound such as block.stone.break, not '" + map.get(which) + "'");
        return t;
    }

    private static void recipes(BlockDef def, Map<String, Object> section, Consumer<String> warn) {
        var all = new ArrayList<Object>();
        // Both forms may be used together; the single recipe comes first, followed by the entries
        // of recipes.
        if (section.get("recipe") != null)
            all.add(section.get("recipe"));
        if (section.get("recipes") != null)
            all.addAll(list(section.get("recipes")));
        var out = new ArrayList<RecipeDef>();
        for (var raw : all)
            out.add(recipe(map(raw, "recipe"), warn));
        def.recipes = List.copyOf(out);
    }

    private static RecipeDef recipe(Map<String, Object> map, Consumer<String> warn) {
        unknown(map, "recipe", warn, "type", "shape", "key", "ingredients", "input", "amount", "experience", "time");
        // The type defaults to SHAPED when it is not given.
        var type = choice(map.get("type"), RecipeDef.Kind.SHAPED, RecipeDef.Kind.class, "recipe: type");
        // The cast truncates, so 2.7 becomes 2 before the 1 to 64 check.
        int amount = (int) number(map.get("amount"), 1, "recipe: amount");
        if (amount < 1 || amount > 64)
            throw new DefException("recipe: amount must be between 1 and 64");
        List<String> shape = new ArrayList<>();
        Map<Character, ItemRef> key = new LinkedHashMap<>();
        List<ItemRef> ingredients = new ArrayList<>();
        // A shaped recipe fills shape and key, a shapeless one fills ingredients from its list, and
        // every other kind reads a single input.
        if (type == RecipeDef.Kind.SHAPED)
            shaped(map, shape, key);
        else if (type == RecipeDef.Kind.SHAPELESS) {
            for (var e : list(map.get("ingredients")))
                ingredients.add(ItemRef.parse(e, null, "recipe: ingredients"));
            if (ingredients.isEmpty() || ingredients.size() > 9)
                throw new DefException("recipe: a shapeless recipe has one to nine ingredients");
        } else
            ingredients.add(ItemRef.parse(map.get("input"), null, "recipe: input"));
        float experience = (float) number(map.get("experience"), 0, "recipe: experience");
        // The time is multiplied by 20 and rounded; without a time, smelting uses 10 (200),
        // campfire uses 30 (600) and the other kinds use 5 (100), so time: 2.5 becomes 50.
        int time = (int) Math.round(20 * number(map.get("time"),
                type == RecipeDef.Kind.SMELTING ? 10
                : type == RecipeDef.Kind.CAMPFIRE ? 30 : 5,
                "recipe: time"));
        // A negative experience becomes 0, and a time that rounds to 0 or below becomes 1.
        return new RecipeDef(type, List.copyOf(shape), key, List.copyOf(ingredients), amount,
                Math.max(0, experience), Math.max(1, time));
    }

    private static void shaped(Map<String, Object> map, List<String> shape, Map<Character, ItemRef> key) {
        for (var row : list(map.get("shape")))
            shape.add(String.valueOf(row));
        // There must be one to three rows, each one to three characters long, and all of the same
        // length (at most one distinct length): ["##", "# "] passes, while ["###", "#"] fails.
        if (shape.isEmpty() || shape.size() > 3 || shape.stream().anyMatch(r -> r.isEmpty() || r.length() > 3)
                || shape.stream().mapToInt(String::length).distinct().count() > 1)
            throw new DefException("recipe: shape must be one to three lines of the same length, of one to three letters each");
        var keys = map.get("key") == null ? Map.<String, Object>of() : map(map.get("key"), "recipe: key");
        for (var e : keys.entrySet()) {
            // A space is refused as a key because a space in the shape means an empty slot.
            if (e.getKey().length() != 1 || e.getKey().equals(" "))
                throw new DefException("recipe: key '" + e.getKey() + "' must be one letter");
            key.put(e.getKey().charAt(0), ItemRef.parse(e.getValue(), null, "recipe: " + e.getKey()));
        }
        var joined = String.join("", shape);
        // Every character in the shape except a space must be defined in key.
        for (char c : joined.toCharArray())
            if (c != ' ' && !key.containsKey(c))
                throw new DefException("recipe: the shape has '" + c + "' but key does not say what that is");
        // This only catches a shape made entirely of spaces, such as ["   "], which the check
        // above lets through.
        if (joined.isBlank())
            throw new DefException("recipe: the shape is empty");
        key.keySet().removeIf(k -> joined.indexOf(k) < 0); // unused keys are harmless, so just drop them
    }

    private static List<Ore> ores(Object raw, Consumer<String> warn) {
        var out = new ArrayList<Ore>();
        // A single map or a list of maps is accepted, as with drops; a scalar entry throws from
        // map.
        for (var entry : (isMap(raw) ? List.of(raw) : list(raw))) {
            var map = map(entry, "generate");
            unknown(map, "generate", warn, "worlds", "biomes", "y", "size", "per-chunk", "replaces");
            Set<String> worlds = new LinkedHashSet<>();
            // An absent worlds option gives an empty set.
            for (var w : list(map.get("worlds")))
                worlds.add(String.valueOf(w).trim().toLowerCase(java.util.Locale.ROOT));
            Set<String> biomes = new LinkedHashSet<>();
            for (var b : list(map.get("biomes"))) {
                // Spaces become underscores, and minecraft: is added when there is no namespace:
                // "Dark Forest" becomes minecraft:dark_forest.
                var t = String.valueOf(b).trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
                biomes.add(t.indexOf(':') < 0 ? "minecraft:" + t : t);
            }
            Set<String> replaces = new LinkedHashSet<>();
            // When replaces is not given, stone and deepslate are used.
            for (var r : map.get("replaces") == null ? List.of("stone", "deepslate") : list(map.get("replaces")))
                replaces.add(ItemRef.material(r, "generate: replaces"));
            // The defaults go through IntRange.parse too: "-64..64" matches the dotted form, and
            // "4-8" matches the dash form.
            var y = IntRange.parse(map.get("y") == null ? "-64..64" : map.get("y"), "generate: y");
            var size = IntRange.parse(map.get("size") == null ? "4-8" : map.get("size"), "generate: size");
            if (size.min() < 1 || size.max() > 128)
                throw new DefException("generate: size must be between 1 and 128 blocks");
            // A fractional value is accepted; the range is 0 to 256.
            double perChunk = number(map.get("per-chunk"), 4, "generate: per-chunk");
            if (perChunk < 0 || perChunk > 256)
                throw new DefException("generate: per-chunk must be between 0 and 256");
            // Set.copyOf gives unmodifiable sets that do not keep the written order.
            out.add(new Ore(Set.copyOf(worlds), Set.copyOf(biomes), y, size, perChunk, Set.copyOf(replaces)));
        }
        return List.copyOf(out);
    }

    private static void furniture(BlockDef def, Map<String, Object> section, Consumer<String> warn) {
        // The default is 4 directions; the value is cast to a whole number before the check.
        def.rotations = (int) number(section.get("rotation"), 4, "rotation");
        if (def.rotations != 1 && def.rotations != 4 && def.rotations != 8 && def.rotations != 16)
            throw new DefException("rotation must be 1, 4, 8 or 16 directions, not " + section.get("rotation"));
        // Only an explicit placement replaces def.faces; otherwise it stays as BlockDef set it.
        if (section.get("placement") != null) {
            var faces = EnumSet.noneOf(BlockDef.Face.class);
            for (var f : list(section.get("placement")))
                faces.add(choice(f, null, BlockDef.Face.class, "placement"));
            // This catches placement: [], which gives no faces.
            if (faces.isEmpty())
                throw new DefException("placement must name floor, wall or ceiling");
            def.faces = faces;
        }
        // Always called, and before seats, because the seats check below reads def.hitbox.
        hitbox(def, section.get("hitbox"), warn);
        if (section.get("seats") != null) {
            var seats = new ArrayList<BlockDef.Offset>();
            // a single seat may be written as three numbers, not a list of one
            var entries = list(section.get("seats"));
            // [0, 0.5, 0] is wrapped into one seat, while [[0, 0.5, 0], [1, 0.5, 0]] gives two;
            // the wrap applies only when all three entries are Number values.
            if (entries.size() == 3 && entries.stream().allMatch(Number.class::isInstance))
                entries = List.of(entries);
            for (var raw : entries)
                seats.add(offset(raw, "seats"));
            def.seats = List.copyOf(seats);
            // A seat needs a hitbox to click, so it is refused when the hitbox kind is NONE.
            if (!def.seats.isEmpty() && def.hitbox.kind() == BlockDef.HitboxKind.NONE)
                throw new DefException("seats need a hitbox to click: hitbox: interaction, or barrier");
        }
        // The value is cast to a whole number and must be 0 to 15.
        def.light = (int) number(section.get("light"), 0, "light");
        if (def.light < 0 || def.light > 15)
            throw new DefException("light must be between 0 and 15");
        if (section.get("offset") != null)
            def.offset = offset(section.get("offset"), "offset");
        // The default size is 1; 0 and negative values are refused, and the maximum is 16.
        def.size = number(section.get("size"), 1, "size");
        if (def.size <= 0 || def.size > 16)
            throw new DefException("size must be above 0 and at most 16");
    }

    private static void hitbox(BlockDef def, Object raw, Consumer<String> warn) {
        // No hitbox option means INTERACTION with no size; a bare value such as hitbox: barrier is
        // read as {type: barrier}.
        var map = raw == null ? Map.<String, Object>of() : isMap(raw) ? map(raw, "hitbox") : Map.<String, Object>of("type", raw);
        unknown(map, "hitbox", warn, "type", "width", "height", "size");
        def.hitbox = switch (choice(map.get("type"), BlockDef.HitboxKind.INTERACTION, BlockDef.HitboxKind.class, "hitbox")) {
            case NONE -> BlockDef.Hitbox.NONE;
            case INTERACTION -> {
                // -1 stands for a width or height that was not given
                double width = number(map.get("width"), -1.0, "hitbox: width");
                double height = number(map.get("height"), -1.0, "hitbox: height");
                // Values up to 0 are refused only when given, so the -1 placeholder passes through
                // unchanged.
                if (width > 16 || height > 16 || width <= 0 && map.get("width") != null || height <= 0 && map.get("height") != null)
                    throw new DefException("hitbox: width and height must be above 0 and at most 16 blocks");
                yield new BlockDef.Hitbox(BlockDef.HitboxKind.INTERACTION, width, height, 0, 0, 0);
            }
            case BARRIER -> {
                // Without a size, the barrier is 1 wide, 1 high and 1 deep.
                int[] dims = {1, 1, 1};
                if (map.get("size") != null) {
                    var given = list(map.get("size"));
                    if (given.size() != 3)
                        throw new DefException("hitbox: size must be three whole numbers: wide, high and deep, such as [2, 1, 1]");
                    for (int i = 0; i < 3; i++) {
                        // Each size is cast to a whole number, and a null entry counts as 1.
                        dims[i] = (int) number(given.get(i), 1, "hitbox: size");
                        if (dims[i] < 1 || dims[i] > 5)
                            throw new DefException("hitbox: size can be 1 to 5 blocks each way");
                    }
                }
                yield new BlockDef.Hitbox(BlockDef.HitboxKind.BARRIER, 0, 0, dims[0], dims[1], dims[2]);
            }
            // Any other kind keeps whatever hitbox def already holds.
            default -> def.hitbox;
        };
    }

    private static BlockDef.Offset offset(Object raw, String what) {
        // A single scalar becomes a one-entry list and so fails the three-number check.
        var nums = list(raw);
        if (nums.size() != 3)
            throw new DefException(what + " must be three numbers (east, up, south), such as [0, 0.5, 0]");
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            // A null entry counts as 0; every entry is limited to 16 blocks either way.
            xyz[i] = number(nums.get(i), 0, what);
            if (Math.abs(xyz[i]) > 16)
                throw new DefException(what + " can be 16 blocks away at most");
        }
        return new BlockDef.Offset(xyz[0], xyz[1], xyz[2]);
    }

    /** "cobalt_ingot" -> "Cobalt Ingot": the item name a block gets when none is given. */
    static String pretty(String name) {
        var out = new StringBuilder();
        // Runs of _ or - act as one separator; a leading separator leaves an empty first word,
        // which is skipped.
        for (var word : name.split("[_-]+"))
            if (!word.isEmpty())
                out.append(out.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        // A name made only of separators, such as "__", is returned unchanged.
        return out.length() == 0 ? name : out.toString();
    }

    // ---- the small readers the rest are built from -------------------------------------------

    private static String text(Object raw, String def) {
        // Turns any value into trimmed text, so a number such as 5 becomes "5".
        return raw == null ? def : String.valueOf(raw).trim();
    }

    private static boolean bool(Object raw, boolean def, String what) {
        if (raw == null)
            return def;
        // Case does not matter; a YAML Boolean turns into "true" or "false" through
        // String.valueOf.
        return switch (String.valueOf(raw).trim().toLowerCase(java.util.Locale.ROOT)) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> throw new DefException(what + " must be true or false, not '" + raw + "'");
        };
    }

    private static double number(Object raw, double def, String what) {
        if (raw == null)
            return def;
        try {
            // A Number is used as is; any other value is parsed from trimmed text, which also
            // turns "NaN" and "Infinity" into numbers for the next check.
            double value = raw instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(raw).trim());
            if (Double.isNaN(value) || Double.isInfinite(value))
                throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw new DefException(what + " must be a number, not '" + raw + "'");
        }
    }

    private static <E extends Enum<E>> E choice(Object raw, E def, Class<E> type, String what) {
        // With a null default, a missing value is not allowed: it becomes the name "NULL" and
        // throws below.
        if (raw == null && def != null)
            return def;
        // " shape-less " and "Shape Less" both become SHAPE_LESS, so dashes, spaces and case in
        // the file never matter.
        var name = String.valueOf(raw).trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (var constant : type.getEnumConstants())
            if (constant.name().equals(name))
                return constant;
        // The error message lists the constants in lowercase, with their underscores kept.
        var choices = Arrays.stream(type.getEnumConstants()).map(e -> e.name().toLowerCase(java.util.Locale.ROOT)).toList();
        throw new DefException(what + " must be one of " + String.join(", ", choices) + ", not '" + raw + "'");
    }

    private static List<?> list(Object raw) {
        // A collection is copied into a new ArrayList, a scalar becomes a one-entry list, and null
        // becomes an empty list.
        return raw == null ? List.of() : raw instanceof java.util.Collection<?> c ? new ArrayList<>(c) : List.of(raw);
    }

    private static boolean isMap(Object raw) {
        // Both forms occur because values can reach this class either as Bukkit sections or as
        // plain maps.
        return raw instanceof Map<?, ?> || raw instanceof org.bukkit.configuration.ConfigurationSection;
    }

    /** A section as a plain key->value map; keys are the option names written in the file. */
    public static Map<String, Object> map(Object raw, String what) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (raw instanceof org.bukkit.configuration.ConfigurationSection s) {
            // getKeys(false) reads only the top level; nested sections stay as
            // ConfigurationSection values, which isMap and map handle later.
            for (var key : s.getKeys(false))
                out.put(key, s.get(key));
            return out;
        }
        if (raw instanceof Map<?, ?> m) {
            // Non-string keys, such as a YAML number, are turned into their text.
            m.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        }
        throw new DefException(what + " must be a section with options of its own, not '" + raw + "'");
    }

    private static void unknown(Map<String, Object> map, String what, Consumer<String> warn, String... known) {
        // Each unknown key gives one warning, followed by whatever Names.didYouMean returns for
        // it.
        for (var key : map.keySet())
            if (!Arrays.asList(known).contains(key))
                warn.accept(what + ": '" + key + "' is not an option there"
                        + Names.didYouMean(key, Arrays.asList(known)) + " (it is ignored)");
    }
}

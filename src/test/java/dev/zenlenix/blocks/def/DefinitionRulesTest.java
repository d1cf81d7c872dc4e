/*
 * The rules block definitions are read by: DefReader's options, IntRange's ranges and ItemRef's
 * item names, each refusal with the words it gives.
 */
package dev.zenlenix.blocks.def;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DefinitionRulesTest {

    /**
     * Collects what DefReader passes to its warning callback. JUnit makes a new instance for each
     * test, so each test starts with an empty list.
     */
    private final List<String> warnings = new ArrayList<>();

    /** Reads the YAML of one block called b. */
    private BlockDef read(String yaml) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            // The text is parsed before DefReader sees it, so a YAML mistake in a test fails as an
            // AssertionError rather than as a definition refusal.
            c.loadFromString(yaml);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Every definition here is read as block b from t.yml; b is the name that 'self' in drops
        // resolves to.
        return DefReader.read("t.yml", "b", DefReader.map(c, "a block"), warnings::add);
    }

    private String refusal(String yaml) {
        // Only the message is returned, so the tests compare the exact words each refusal gives.
        return assertThrows(DefException.class, () -> read(yaml)).getMessage();
    }

    @Test void nameTypeModelAndEnabled() {
        // The name is checked before any option, so an empty map is enough to reach that check.
        // The capitals and the space in 'Ruby Ore' break the rule.
        assertEquals("a block's name may only have small letters, digits, _ and -, and at most 48 of them",
            assertThrows(DefException.class, () -> DefReader.read("t.yml", "Ruby Ore", Map.of(), w -> {})).getMessage());
        // A disabled definition reads as null, and its nonsense type is never refused.
        assertNull(read("enabled: off\ntype: nonsense\n"));
        assertEquals("enabled must be true or false, not 'maybe'", refusal("enabled: maybe\n"));
        assertEquals("type is missing: write type: block or type: furniture", refusal("model: m\n"));
        assertEquals("type must be block or furniture, not 'slab'", refusal("type: slab\nmodel: m\n"));
        // A model of only a space counts as missing.
        assertEquals("model is missing: write the name of a HyperBench model", refusal("type: block\nmodel: ' '\n"));
    }

    @Test void unknownOptionsAreWarnedAboutWithSuggestionsOnlyForTheirOwnType() {
        // rotation is an option of furniture (see the furniture test), yet here it gets no
        // suggestion. hardnes has 7 letters, so distances up to 2 count, and hardness, 1 edit
        // away, is offered. Both are only warnings, and model M is kept as m.
        BlockDef d = read("type: block\nmodel: M\nrotation: 4\nhardnes: 2\n");
        assertEquals("m", d.model);
        assertEquals(List.of("'rotation' is not an option of type block (it is ignored)",
            "'hardnes' is not an option of type block; did you mean 'hardness'? (it is ignored)"), warnings);
    }

    @Test void breakingOptions() {
        BlockDef d = read("type: block\nmodel: m\ntool: pickaxe\ntool-level: iron\n");
        assertTrue(d.requiresTool);
        // iron, third in the order wood, stone, iron, diamond, netherite, reads as level 2. With
        // no hardness given, resistance comes out 1.5.
        assertEquals(2, d.toolLevel);
        assertEquals(1.5, d.resistance);
        // Hardness -1 means unbreakable and gives resistance 3,600,000.
        assertEquals(3_600_000.0, read("type: block\nmodel: m\nhardness: -1\n").resistance);
        assertEquals("hardness can be 10000 at most (-1 is unbreakable)", refusal("type: block\nmodel: m\nhardness: 10001\n"));
        // Both tool-level and requires-tool are refused unless a tool is set.
        assertEquals("tool-level needs a tool, such as tool: pickaxe", refusal("type: block\nmodel: m\ntool-level: stone\n"));
        assertEquals("requires-tool needs a tool, such as tool: pickaxe", refusal("type: block\nmodel: m\nrequires-tool: true\n"));
        // The range -2..1 parses, but a low end below 0 is refused.
        assertEquals("experience can't be below 0", refusal("type: block\nmodel: m\nexperience: -2..1\n"));
    }

    @Test void dropsAndSounds() {
        BlockDef d = read("""
            type: block
            model: m
            drops: [none, self, {item: diamond, amount: 1-3, chance: 25%, fortune: yes}, {item: coal, chance: 50}]
            sounds: {place: Block.Wood.Place, step: none}
            """);
        // Four entries give three drops. none adds nothing, self becomes a BLOCK reference to b,
        // and the diamond entry turns 1-3 into a range, 25% into 0.25 and yes into true.
        assertEquals(3, d.drops.size());
        assertEquals(new ItemRef(ItemRef.Kind.BLOCK, "b", null), d.drops.get(0).item());
        assertEquals(new Drop(new ItemRef(ItemRef.Kind.ITEM, "DIAMOND", null), new IntRange(1, 3), 0.25, true), d.drops.get(1));
        // A chance without % is still a percentage: 50 becomes 0.5.
        assertEquals(0.5, d.drops.get(2).chance());
        // Sound names are lowercased and step: none becomes null. break and hit fall back to stone
        // sounds for a block, while the furniture case below falls back to wood sounds.
        assertEquals(new BlockDef.Sounds("block.wood.place", "block.stone.break", "block.stone.hit", null), d.sounds);
        assertEquals("drops: chance is a percentage from 0 to 100, not '150'", refusal("type: block\nmodel: m\ndrops: {item: coal, chance: 150}\n"));
        assertEquals("drops: amount must be between 0 and 1000", refusal("type: block\nmodel: m\ndrops: {item: coal, amount: 2000}\n"));
        assertEquals("sounds: break must be a sound such as block.stone.break, not 'a b'", refusal("type: block\nmodel: m\nsounds: {break: a b}\n"));
        assertEquals(new BlockDef.Sounds("block.wood.place", "block.wood.break", "block.wood.hit", null),
            read("type: furniture\nmodel: m\n").sounds);
    }

    @Test void recipes() {
        BlockDef d = read("""
            type: block
            model: m
            recipe: {shape: ["ab", "a "], key: {a: stone, b: block:gem, c: dirt}, amount: 2}
            recipes: [{type: shapeless, ingredients: [stone, coal]}, {type: smelting, input: model:x as iron ore}]
            """);
        // The recipe key comes before the recipes list, so index 0 is the shaped recipe and
        // indexes 1 and 2 come from the list. Key letter c is not in the shape and is dropped.
        RecipeDef shaped = d.recipes.get(0);
        assertEquals(Set.of('a', 'b'), shaped.key().keySet());
        assertEquals(2, shaped.amount());
        // "model:x as iron ore" parses to a MODEL reference to x shown as IRON_ORE.
        assertEquals(List.of(new ItemRef(ItemRef.Kind.MODEL, "x", "IRON_ORE")), d.recipes.get(2).ingredients());
        // With no time given, the smelting recipe gets 200 and the shapeless one 100.
        assertEquals(200, d.recipes.get(2).time());
        assertEquals(100, d.recipes.get(1).time());
        assertEquals("recipe: the shape has 'b' but key does not say what that is",
            refusal("type: block\nmodel: m\nrecipe: {shape: [ab], key: {a: stone}}\n"));
        // [aaa, a] is refused because its lines differ in length.
        assertEquals("recipe: shape must be one to three lines of the same length, of one to three letters each",
            refusal("type: block\nmodel: m\nrecipe: {shape: [aaa, a], key: {a: stone}}\n"));
        assertEquals("recipe: a shapeless recipe has one to nine ingredients",
            refusal("type: block\nmodel: m\nrecipe: {type: shapeless, ingredients: []}\n"));
        assertEquals("recipe: amount must be between 1 and 64", refusal("type: block\nmodel: m\nrecipe: {type: smelting, input: coal, amount: 0}\n"));
    }

    @Test void generate() {
        // World is lowercased and Dark Forest becomes minecraft:dark_forest. The unset fields
        // default to the ranges -64..64 and 4..8 and the blocks STONE and DEEPSLATE. per-chunk may
        // be a fraction such as 1.5.
        Ore ore = read("type: block\nmodel: m\ngenerate: {worlds: [World], biomes: [Dark Forest], per-chunk: 1.5}\n").ores.get(0);
        assertEquals(new Ore(Set.of("world"), Set.of("minecraft:dark_forest"), new IntRange(-64, 64), new IntRange(4, 8), 1.5,
            Set.of("STONE", "DEEPSLATE")), ore);
        assertEquals("generate: size must be between 1 and 128 blocks", refusal("type: block\nmodel: m\ngenerate: {size: 0-3}\n"));
        assertEquals("generate: per-chunk must be between 0 and 256", refusal("type: block\nmodel: m\ngenerate: {per-chunk: 300}\n"));
    }

    @Test void furniture() {
        BlockDef d = read("""
            type: furniture
            model: m
            rotation: 8
            placement: [wall, ceiling]
            hitbox: {type: barrier, size: [2, 1, 1]}
            seats: [0, 0.5, 0]
            light: 10
            offset: [0, 0.5, 0]
            """);
        assertEquals(Set.of(BlockDef.Face.WALL, BlockDef.Face.CEILING), d.faces);
        // A barrier sized [2, 1, 1] keeps that size after two zeros. The default below is an
        // INTERACTION hitbox with -1, -1 and a zero size.
        assertEquals(new BlockDef.Hitbox(BlockDef.HitboxKind.BARRIER, 0, 0, 2, 1, 1), d.hitbox);
        // A single triple for seats is read as a list of one seat offset.
        assertEquals(List.of(new BlockDef.Offset(0, 0.5, 0)), d.seats);
        assertEquals(new BlockDef.Hitbox(BlockDef.HitboxKind.INTERACTION, -1, -1, 0, 0, 0), read("type: furniture\nmodel: m\n").hitbox);
        assertEquals("rotation must be 1, 4, 8 or 16 directions, not 3", refusal("type: furniture\nmodel: m\nrotation: 3\n"));
        assertEquals("placement must name floor, wall or ceiling", refusal("type: furniture\nmodel: m\nplacement: []\n"));
        // hitbox: none leaves nothing to click, so any seats are refused.
        assertEquals("seats need a hitbox to click: hitbox: interaction, or barrier",
            refusal("type: furniture\nmodel: m\nhitbox: none\nseats: [0, 1, 0]\n"));
        assertEquals("hitbox: size can be 1 to 5 blocks each way", refusal("type: furniture\nmodel: m\nhitbox: {type: barrier, size: [6, 1, 1]}\n"));
        assertEquals("light must be between 0 and 15", refusal("type: furniture\nmodel: m\nlight: 16\n"));
        assertEquals("size must be above 0 and at most 16", refusal("type: furniture\nmodel: m\nsize: 0\n"));
        assertEquals("offset can be 16 blocks away at most", refusal("type: furniture\nmodel: m\noffset: [17, 0, 0]\n"));
    }

    @Test void ranges() {
        // A bare number is a range of one value. -, .. and " to " separate two ends, and .. lets
        // both ends be negative.
        assertEquals(new IntRange(3, 3), IntRange.parse(3, "x"));
        assertEquals(new IntRange(1, 3), IntRange.parse("1-3", "x"));
        assertEquals(new IntRange(-5, -1), IntRange.parse("-5..-1", "x"));
        assertEquals(new IntRange(3, 5), IntRange.parse("3 to 5", "x"));
        // A reversed range is refused, not swapped.
        assertEquals("x goes from 5 down to 1; write the smaller number first",
            assertThrows(DefException.class, () -> IntRange.parse("5-1", "x")).getMessage());
        assertEquals("x must be a whole number or a range such as 1-3, not 'two'",
            assertThrows(DefException.class, () -> IntRange.parse("two", "x")).getMessage());
        Random r = new Random(1);
        // Each pass draws two values from the seeded Random and checks that both lie from 2 to 4,
        // ends included.
        for (int i = 0; i < 100; i++) assertTrue(new IntRange(2, 4).pick(r) >= 2 && new IntRange(2, 4).pick(r) <= 4);
    }

    @Test void itemNames() {
        // Spaces around the prefix and the name are dropped, and block names are lowercased.
        assertEquals(new ItemRef(ItemRef.Kind.BLOCK, "gem", null), ItemRef.parse(" Block: Gem", null, "x"));
        assertEquals(new ItemRef(ItemRef.Kind.MODEL, "lamp", "OAK_LOG"), ItemRef.parse("model:lamp as oak log", null, "x"));
        // With the minecraft: prefix, the name is upper-cased with spaces turned into underscores.
        assertEquals(new ItemRef(ItemRef.Kind.ITEM, "OAK_PLANKS", null), ItemRef.parse("minecraft:Oak Planks", null, "x"));
        assertEquals("x can't be 'self'", assertThrows(DefException.class, () -> ItemRef.parse("self", null, "x")).getMessage());
        // A null name is refused even when the second argument is given.
        assertEquals("x names no item", assertThrows(DefException.class, () -> ItemRef.parse(null, "b", "x")).getMessage());
        // diamon has 6 letters, so distances up to 2 count, and diamond, 1 away, is offered. glorp
        // has nothing close, so its message ends at the name.
        assertEquals("x: there is no item or block 'diamon'; did you mean 'diamond'?",
            assertThrows(DefException.class, () -> ItemRef.parse("diamon", null, "x")).getMessage());
        assertEquals("x: there is no item or block 'glorp'",
            assertThrows(DefException.class, () -> ItemRef.parse("glorp", null, "x")).getMessage());
    }

    @Test void suggestions() {
        // chiar has 5 letters, so the limit starts at 2. Swapping "ia" counts as one edit, so
        // chair, at distance 1, is chosen.
        assertEquals("; did you mean 'chair'?", Names.didYouMean("chiar", List.of("bench", "chair")));
        // Oak_Logg is lowercased to 8 letters, allowing distances below 3. oak_log is 1 away and
        // oak is 5, so oak_log is offered in its own spelling.
        assertEquals("; did you mean 'oak_log'?", Names.didYouMean("Oak_Logg", List.of("oak_log", "oak")));
        // stool is more than 1 edit from both names, the limit for 5 letters, so nothing is
        // offered. The next line shows an exact match is skipped too.
        assertEquals("", Names.didYouMean("stool", List.of("bench", "chair")));
        assertEquals("", Names.didYouMean("chair", List.of("chair")));
        assertTrue(Names.isMaterial("OAK_LOG"));
        // Material.valueOf takes only the exact constant name, so oak_log fails just like a name
        // that does not exist.
        assertTrue(!Names.isMaterial("oak_log") && !Names.isMaterial("GLORP"));
    }
}

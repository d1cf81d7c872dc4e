/*
 * Custom blocks of type block in play on the stand-in server: giving, placing, breaking, info,
 * step sounds, picking and ore generation, each as players and the console do them.
 */
package dev.zenlenix.blocks.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.blocks.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a fresh server in its own folder. It then drives custom blocks through the same
 * text commands a player or the console would type, and it checks the printed output or the block
 * states left in the world.
 */
class BlocksInPlayTest {

    /**
     * Each entry covers a separate case. gem_ore has the full rule set. hard has hardness -1, so
     * it can't be broken. chair is furniture, so its item places no block. nether_gem may only
     * generate in world_nether, so generating it in "world" puts nothing.
     */
    static final String BLOCKS = """
        gem_ore:
          type: block
          model: ruby_ore
          hardness: 1.5
          tool: pickaxe
          tool-level: stone
          drops: [{item: diamond, fortune: true}]
          experience: 2
          sounds: {step: block.stone.step}
          generate: {y: -10..10, size: 4-6, per-chunk: 20, replaces: [stone]}
        hard:
          type: block
          model: ruby_ore
          hardness: -1
        chair:
          type: furniture
          model: oak_chair
        nether_gem: {type: block, model: ruby_ore, generate: {worlds: [world_nether], per-chunk: 20}}
        """;

    /**
     * JUnit gives every test a new empty folder, so ids, configs and world data never carry over
     * from one test to the next.
     */
    @TempDir Path dir;
    TestServer s;

    /**
     * The models and the block file must be on disk before start, because the plugin reads them
     * while starting. Steve joins last, so every command naming him finds an online player.
     */
    @BeforeEach void start() {
        TestServer.sampleModels(dir);
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/test.yml"), BLOCKS);
        s = TestServer.start(dir);
        s.run("join Steve");
    }

    /**
     * Closing after each test frees the server before the next test builds a new one in a fresh
     * folder.
     */
    @AfterEach void stop() { s.close(); }

    /**
     * Giving 150 shows how stacks fill: 64 go in slot 0, 64 in slot 1 and 22 in slot 2, which adds
     * up to 150.
     */
    @Test void giveFillsStacksAndDropsTheRest() {
        assertEquals("Gave 150 gem_ore to Steve.\n", s.text("hyperblocks give Steve gem_ore 150"));
        String inv = s.text("inv Steve");
        assertTrue(inv.contains("slot 0: 64 paper \"Gem Ore\"") && inv.contains("slot 1: 64 paper") && inv.contains("slot 2: 22 paper"), inv);
        // Slots 3 to 35 are filled with stone, so slot 2's free room of 42 is the only space left.
        // Of the next 70, 28 don't fit, and they show up as dropped stacks of 22 and 6.
        for (int i = 3; i < 36; i++) s.run("item Steve " + i + " stone 64");
        String over = s.text("hyperblocks give Steve gem_ore 70");
        assertTrue(over.contains("drop 22 paper") && over.contains("drop 6 paper"), over);
        // An unknown name is answered with the closest defined name rather than a bare error.
        assertEquals("There is no custom block 'gem_or'; did you mean 'gem_ore'?\n", s.text("hyperblocks give Steve gem_or"));
        assertEquals("No player named Alex is online.\n", s.text("hyperblocks give Alex gem_ore"));
        assertEquals("The amount must be a whole number, not abc.\n", s.text("hyperblocks give Steve gem_ore abc"));
    }

    @Test void placingSetsTheBlocksStateAndUsesOneItem() {
        s.run("hyperblocks give Steve gem_ore 2");
        // Using the top face of 0 63 2 places the block one cell up, at 0 64 2, and the place
        // sound plays at that cell's centre.
        assertTrue(s.text("use Steve 0 63 2 up").contains("sound block.stone.place at world 0.50 64.50 2.50"));
        // In the world, a custom block is a note block in a fixed state, and the test compares it
        // as text.
        assertEquals("world 0 64 2: minecraft:note_block[instrument=custom_head,note=1,powered=true]\n", s.text("block 0 64 2"));
        // Of the two items given, one was used by the placement.
        assertTrue(s.text("inv Steve").contains("slot 0: 1 paper"));
        s.run("gamemode Steve creative");
        s.run("use Steve 1 63 2 up");
        assertTrue(s.text("inv Steve").contains("slot 0: 1 paper"), "creative keeps the item");
        // short_grass can be replaced, so the use places into that cell itself instead of the cell
        // above it.
        s.text("setblock 42 64 2 short_grass", "use Steve 42 64 2 up");
        assertEquals("world 42 64 2: minecraft:note_block[instrument=custom_head,note=1,powered=true]\n", s.text("block 42 64 2"),
            "placed into grass, as it is");
        // The block is not placed, because the player is standing in that cell.
        s.run("use Steve 0 63 0 up");
        assertEquals("world 0 64 0: minecraft:air\n", s.text("block 0 64 0"), "Steve stands there");
        // The chair goes into slot 1 and is placed at 4 64 4. Then gem_ore from slot 0 is aimed at
        // the same cell and must be refused, even though the chair leaves the cell as air.
        s.run("hyperblocks give Steve chair");
        s.run("slot Steve 1");
        s.run("use Steve 4 63 4 up");
        s.run("slot Steve 0");
        s.run("use Steve 4 63 4 up");
        assertEquals("world 4 64 4: minecraft:air\n", s.text("block 4 64 4"), "the chair stands there");
        // Alex is made op before he joins, so an op is now on the server. Non-op Steve then places
        // near spawn at 3 63 3 and far away at 30 63 3, while Alex places at 6 63 3.
        s.text("op Alex", "join Alex", "hyperblocks give Alex gem_ore", "use Steve 3 63 3 up", "use Alex 6 63 3 up", "use Steve 30 63 3 up");
        assertEquals("world 3 64 3: minecraft:air\n", s.text("block 3 64 3"), "spawn protection, with an op on the server");
        // The regex requires two lines that are both note blocks, which covers the op's placement
        // near spawn and Steve's placement away from spawn.
        assertTrue(s.text("block 6 64 3", "block 30 64 3").matches("(?s)(world \\d+ 64 3: minecraft:note_block.*){2}"), "an op; away from spawn");
    }

    /**
     * Slot 0 holds 3 gem_ore and slot 1 holds one hard. Two gem_ore are placed at x 0 and 1 and
     * the hard block at x 2. Slot 5 is empty, so the first dig is by bare hand.
     */
    @Test void breakingTakesTheTimeTheToolGives() {
        s.run("hyperblocks give Steve gem_ore 3");
        s.run("hyperblocks give Steve hard");
        s.run("use Steve 0 63 2 up");
        s.run("use Steve 1 63 2 up");
        s.run("slot Steve 1");
        s.run("use Steve 2 63 2 up");
        s.run("slot Steve 5");
        String bare = s.text("dig Steve 0 64 2");
        // The bare hand counts as the wrong tool on a block that needs a pickaxe: 1 / 1.5 / 100
        // per tick gives 150 ticks and no drop.
        assertTrue(bare.contains("Steve broke world 0 64 2 after 150 ticks"), bare);
        assertTrue(bare.contains("sound block.stone.break"));
        assertFalse(bare.contains("drop"));
        s.run("item Steve 5 stone_pickaxe");
        String pick = s.text("dig Steve 1 64 2");
        // The stone pickaxe meets tool-level stone: 4 / 1.5 / 30 = 0.0889 per tick, so 11.25 ticks
        // are rounded up to 12. The drop and the experience of 2 from the config follow.
        assertTrue(pick.contains("after 12 ticks") && pick.contains("drop 1 diamond") && pick.contains("experience 2"), pick);
        // The trailing 60 caps the dig. The hard block never finishes, so digging stops when the
        // cap is reached.
        assertTrue(s.text("dig Steve 2 64 2 60").contains("Steve stops digging world 2 64 2 after 60 ticks"));
        s.run("gamemode Steve creative");
        String creative = s.text("dig Steve 2 64 2");
        // Creative breaks even the hardness -1 block at once and drops nothing.
        assertTrue(creative.contains("broke world 2 64 2 at once") && !creative.contains("drop"), creative);
    }

    @Test void infoNamesWhatThePlayerLooksAt() {
        s.run("hyperblocks give Steve gem_ore");
        s.run("use Steve 0 63 2 up");
        // info reports the block the player is looking at, so Steve's gaze is set to it first.
        s.run("look Steve 0 64 2");
        assertEquals("[Steve] Custom block gem_ore at 0 64 2, minecraft:note_block[instrument=custom_head,note=1,powered=true]\n",
            s.text("as Steve hyperblocks info"));
        s.run("setblock 3 64 0 stone");
        s.run("look Steve 3 64 0");
        assertEquals("[Steve] That is no custom block: minecraft:stone.\n", s.text("as Steve hyperblocks info"));
    }

    /**
     * Moving onto the block, from a cell beside it, is what triggers the step sound, and it plays
     * at Steve's feet at y 65. The ticks in between let the server see each position.
     */
    @Test void steppingOntoABlockPlaysItsStepSound() {
        s.run("hyperblocks give Steve gem_ore");
        s.run("use Steve 3 63 3 up");
        s.run("tp Steve 2.5 64 3.5");
        s.run("tick 5");
        s.run("tp Steve 3.5 65 3.5");
        assertTrue(s.text("tick 5").contains("sound block.stone.step at world 3.50 65 3.50"));
        s.run("tp Steve 2.5 64 3.5");
        s.run("tick 5");
        // The same move while sneaking must play no sound.
        s.run("sneak Steve on");
        s.run("tp Steve 3.5 65 3.5");
        assertFalse(s.text("tick 5").contains("sound"));
    }

    /**
     * Two are given and one is placed, which leaves 1 in slot 0. Picking while slot 4 is held
     * selects slot 0 instead of adding a new item.
     */
    @Test void pickingSelectsMovesOrGivesTheItem() {
        s.run("hyperblocks give Steve gem_ore 2");
        s.run("use Steve 3 63 3 up");
        s.run("slot Steve 4");
        assertTrue(s.text("pick Steve 3 64 3").startsWith("Steve holds slot 0: 1 paper \"Gem Ore\""));
        // Dirt in slots 0 to 19 overwrites slot 0, so the next gem_ore lands in slot 20. Slot 3 is
        // then cleared, so picking must move the item into slot 3.
        for (int i = 0; i < 20; i++) s.run("item Steve " + i + " dirt");
        s.run("hyperblocks give Steve gem_ore");
        s.run("item Steve 3 air");
        s.run("slot Steve 0");
        assertTrue(s.text("pick Steve 3 64 3").startsWith("Steve holds slot 3: 1 paper \"Gem Ore\""), "moved from slot 20");
        assertFalse(s.text("inv Steve").contains("slot 20"));
        s.run("gamemode Steve creative");
        // Dirt overwrites the gem_ore in slot 3, so none is left. In creative, picking must then
        // make a new one in the freed slot 5.
        s.run("item Steve 3 dirt");
        s.run("item Steve 5 air");
        assertTrue(s.text("pick Steve 3 64 3").startsWith("Steve holds slot 5: 1 paper \"Gem Ore\""), "a new one in creative");
    }

    @Test void oresGoWhereTheirRulesAllow() {
        String first = s.text("as Steve hyperblocks generate gem_ore here");
        // The block count is pulled out of the command's reply. The regex accepts both "block" and
        // "blocks".
        int placed = Integer.parseInt(first.replaceAll("(?s).*Put (\\d+) blocks? of gem_ore into chunk 0 0.*", "$1"));
        assertTrue(placed > 0, first);
        List<String> cells = noteBlocks(0, 0);
        assertEquals(placed, cells.size());
        for (String c : cells) {
            int y = Integer.parseInt(c.split(" ")[1]);
            // The test requires y 0 to 10, which is narrower than the rule's -10..10, so any cell
            // below 0 fails.
            assertTrue(y >= 0 && y <= 10, "only stone is replaced, and within y -10..10: " + c);
            // Each cell is turned back into stone, so the second run sees the same ground as the
            // first.
            s.run("setblock " + c + " stone");
        }
        // A chunk named by world and coordinates must give the same count and, below, the same
        // cells. So generation in a chunk comes out the same each time it runs.
        assertTrue(s.text("hyperblocks generate gem_ore world 0 0").contains("Put " + placed + " blocks"));
        assertEquals(cells, noteBlocks(0, 0), "the same chunk gives the same veins");
        assertEquals("hard has no generate option.\n", s.text("hyperblocks generate hard world 0 0"));
        assertTrue(s.text("hyperblocks generate nether_gem world 0 0").contains("Put 0 blocks"), "not a world of its ore");
        // A chunk made fresh at 40 40 must get ore without any command, through world generation.
        s.run("chunk new 40 40");
        assertFalse(noteBlocks(40, 40).isEmpty(), "the populator puts ore into new chunks");
    }

    /** The cells of a chunk's note blocks between y -20 and 20, as x y z. */
    private List<String> noteBlocks(int cx, int cz) {
        // Every note block counts, whatever the custom block is, so any stray note block would
        // change the result.
        StringBuilder found = new StringBuilder();
        // The loops run in the order x, then z, then y, which makes two scans of the same world
        // produce equal lists that can be compared directly.
        for (int x = cx * 16; x < cx * 16 + 16; x++) for (int z = cz * 16; z < cz * 16 + 16; z++) for (int y = -20; y <= 20; y++) {
            if (s.server.world().getBlockAt(x, y, z).getType() == org.bukkit.Material.NOTE_BLOCK) found.append(x + " " + y + " " + z + "\n");
        }
        // An empty scan gives an empty list, because an empty string has no lines.
        return found.toString().lines().toList();
    }
}

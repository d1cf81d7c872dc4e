/*
 * Note blocks and the world on the stand-in server: vanilla note blocks beside custom ones, old
 * note blocks made plain or left alone, custom blocks against pistons, blasts, mobs and falling
 * blocks, ids.yml kept the one the worlds were made with, and InertGuard while HyperBlocks is off.
 */
package dev.zenlenix.blocks.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.blocks.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Most tests run a server with HyperBlocks and check block states, sounds and log lines. Some
 * tests restart on the same folder to see what the worlds and ids.yml keep.
 */
class NoteBlocksAndWorldTest {

    /**
     * stay uses the defaults. movable is pushed by pistons, and fragile breaks instead. fragile's
     * resistance of 1 loses to blasts, while tough's 1200 holds.
     */
    static final String BLOCKS = """
        stay: {type: block, model: ruby_ore}
        movable: {type: block, model: ruby_ore, push: push}
        fragile: {type: block, model: ruby_ore, push: break, blast-resistance: 1}
        tough: {type: block, model: ruby_ore, blast-resistance: 1200}
        chair: {type: furniture, model: oak_chair}
        """;

    @TempDir Path dir;

    /**
     * The plugins named are left out of the server. The tick after start lets the plugin finish
     * its startup work before the test acts.
     */
    private TestServer start(String... without) {
        TestServer.sampleModels(dir);
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/t.yml"), BLOCKS);
        TestServer s = TestServer.start(dir, without);
        s.run("tick");
        return s;
    }

    /**
     * This builds the script command that turns one cell into the named custom block.
     */
    private static String set(String block, int x, int y, int z) {
        return "script set custom block at " + x + ", " + y + ", " + z + " in \"world\" to \"" + block + "\"";
    }

    @Test void vanillaNoteBlocksStillWork() {
        try (TestServer s = start()) {
            s.run("join Steve");
            s.run("setblock 2 63 2 stone");
            s.run("item Steve 0 note_block");
            s.run("use Steve 2 63 2 up");
            s.run("tick");
            // A placed vanilla note block keeps its plain look of harp note 0 even though it sits
            // on stone.
            assertEquals("world 2 64 2: minecraft:note_block[instrument=harp,note=0,powered=false]\n", s.text("block 2 64 2"));
            // Each use plays the sound of the block below it, basedrum for stone. The pitch rises
            // from 0.53 to 0.56, yet the shown state stays at note 0, so the note is held outside
            // the block state.
            assertTrue(s.text("use Steve 2 64 2 up").startsWith("sound minecraft:block.note_block.basedrum at world 2.50 64.50 2.50 (records, volume 3, pitch 0.53)"));
            assertTrue(s.text("use Steve 2 64 2 up").startsWith("sound minecraft:block.note_block.basedrum at world 2.50 64.50 2.50 (records, volume 3, pitch 0.56)"));
            assertEquals("world 2 64 2: minecraft:note_block[instrument=harp,note=0,powered=false]\n", s.text("block 2 64 2"));
            // Powering the block from beside it plays it once. More updates and ticks afterwards
            // must play nothing.
            assertTrue(s.text("setblock 3 64 2 redstone_block").startsWith("sound minecraft:block.note_block.basedrum"));
            assertEquals("", s.text("tick", "setblock 3 65 2 stone", "tick"), "played once");
            s.text("setblock 6 63 2 dark_oak_slab", "setblock 6 64 2 note_block");
            // The dark oak slab below counts as wood, so the note block plays bass.
            assertTrue(s.text("use Steve 6 64 2 up").startsWith("sound minecraft:block.note_block.bass"), "dark oak is wood");
        }
    }

    @Test void oldNoteBlocksAreMadePlainKeepingTheirNotes() {
        // This first run has no HyperBlocks, so the world ends up holding an old note block at
        // note 7.
        try (TestServer s = TestServer.start(dir, "HyperBlocks")) {
            s.run("setblock 2 64 2 minecraft:note_block[instrument=harp,note=7,powered=false]");
        }
        try (TestServer s = start()) {
            s.run("tick");
            // On the next run with HyperBlocks, the block looks plain. One use gives note 8, which
            // shows the old note 7 was kept.
            assertEquals("world 2 64 2: minecraft:note_block[instrument=harp,note=0,powered=false]\n", s.text("block 2 64 2"));
            s.run("join Steve");
            assertTrue(s.text("use Steve 2 64 2 up").contains("pitch 0.79"), "note 8");
        }
    }

    @Test void aNoteBlockOfAnotherPluginPausesTheConversion() {
        try (TestServer s = TestServer.start(dir, "HyperBlocks")) {
            s.run("setblock 2 64 2 minecraft:note_block[instrument=harp,note=7,powered=false]");
            // A flute note block on grass doesn't match the block below it. The plugin takes that
            // as another plugin's block, stops converting and leaves both blocks as they were.
            s.run("setblock 5 64 5 minecraft:note_block[instrument=flute,note=3,powered=false]");
        }
        try (TestServer s = start()) {
            s.run("tick 3");
            assertTrue(s.log().contains("[SEVERE] [HyperBlocks] Note blocks from before HyperBlocks are no longer made plain: chunk 0 0 of world"
                + " has a note block whose sound is not that of the block below it (minecraft:note_block[instrument=flute,note=3,powered=false]"
                + " on grass_block)"));
            // The marker file keeps the conversion paused.
            assertTrue(Files.exists(s.data("note-blocks-paused.txt")));
            assertEquals("world 2 64 2: minecraft:note_block[instrument=harp,note=7,powered=false]\n"
                + "world 5 64 5: minecraft:note_block[instrument=flute,note=3,powered=false]\n", s.text("block 2 64 2", "block 5 64 5"));
        }
    }

    @Test void pistonsFollowEachBlocksPush() {
        try (TestServer s = start()) {
            s.text(set("movable", 2, 64, 2), set("stay", 2, 64, 5), set("fragile", 2, 64, 8), "tick");
            // movable is pushed one cell, and after 12 ticks it stands at 3 64 2 in its own state.
            assertEquals("The piston at world 1 64 2 pushed 1 blocks\n", s.text("piston 1 64 2 east push"));
            s.run("tick 12");
            assertEquals("world 3 64 2: minecraft:note_block[instrument=custom_head,note=2,powered=true]\n", s.text("block 3 64 2"));
            assertEquals("The piston at world 1 64 5 does not move\n", s.text("piston 1 64 5 east push"));
            // fragile can't be pushed, so it breaks and drops its item.
            String broke = s.text("piston 1 64 8 east push");
            assertTrue(broke.startsWith("drop 1 paper \"Fragile\""), broke);
            assertEquals("world 2 64 8: minecraft:air\n", s.text("block 2 64 8"));
            // A fragile block in front of a pulling piston is left in place.
            assertEquals("The piston at world 1 64 8 does not move\n", s.text(set("fragile", 3, 64, 8), "tick", "piston 1 64 8 east pull"),
                "break blocks are not pulled");
        }
    }

    @Test void blastsAndMobsMeetTheBlocksOwnRules() {
        try (TestServer s = start()) {
            s.text(set("fragile", 10, 64, 10), set("tough", 11, 64, 10), set("stay", 20, 64, 20), set("tough", 21, 64, 20), "tick");
            // A blast of power 4 near them removes fragile, with resistance 1, but keeps tough.
            s.run("explode 11 64 11 4");
            assertEquals("world 10 64 10: minecraft:air\nworld 11 64 10: minecraft:note_block[instrument=custom_head,note=4,powered=true]\n",
                s.text("block 10 64 10", "block 11 64 10"));
            // Endermen may never take custom blocks. A wither breaks stay but not tough.
            assertTrue(s.text("enderman 20 64 20").startsWith("The enderman may not take"));
            assertTrue(s.text("wither 20 64 20").startsWith("drop 1 paper \"Stay\""));
            assertEquals("world 20 64 20: minecraft:air\n", s.text("block 20 64 20"));
            s.run("wither 21 64 20");
            assertEquals("world 21 64 20: minecraft:note_block[instrument=custom_head,note=4,powered=true]\n", s.text("block 21 64 20"));
        }
    }

    @Test void furnitureCellsStayFree() {
        try (TestServer s = start()) {
            s.run("script place custom block \"chair\" at 5, 64, 5 in \"world\"");
            s.run("join Steve");
            s.run("item Steve 0 stone");
            // A furniture cell stays air, yet it takes no block from a player.
            assertEquals("Steve can't place stone there\n", s.text("use Steve 5 63 5 up"));
            // Falling sand can't land there either, so it drops as an item.
            assertEquals("drop 1 sand at world 5.50 64 5.50\nA falling sand did not land at world 5 64 5\n", s.text("fall 5 64 5 sand"));
        }
    }

    @Test void aBlockChangedBesideItIsPutBackIfItKeptItsNote() {
        try (TestServer s = start()) {
            s.run("join Steve");
            s.run(set("stay", 2, 64, 2));
            // The gold block below changes the note block's instrument to bell. info still sees
            // stay, because its note is kept. On the next tick the custom state is put back.
            s.run("setblock 2 63 2 gold_block");
            assertEquals("world 2 64 2: minecraft:note_block[instrument=bell,note=1,powered=true]\n", s.text("block 2 64 2"));
            s.run("look Steve 2 64 2");
            assertTrue(s.text("as Steve hyperblocks info").startsWith("[Steve] Custom block stay at 2 64 2"));
            s.run("tick");
            assertEquals("world 2 64 2: minecraft:note_block[instrument=custom_head,note=1,powered=true]\n", s.text("block 2 64 2"));
        }
    }

    @Test void idsYmlIsWrittenAgainFromTheWorldsCopy() throws Exception {
        try (TestServer s = start()) {
            // A copy of the ids is also stored with the worlds, and reload rewrites ids.yml from
            // it word for word.
            String before = TestServer.read(s.data("ids.yml"));
            Files.delete(s.data("ids.yml"));
            assertTrue(s.text("hyperblocks reload").contains("[WARN] [HyperBlocks] plugins/HyperBlocks/ids.yml was missing;"
                + " it was written again from the copy kept with the worlds."));
            assertEquals(before, TestServer.read(s.data("ids.yml")));
        }
    }

    @Test void idsYmlOfAnotherInstallIsRefused() {
        try (TestServer s = start()) {
            s.run("tick 3");
            // A file from another install, numbered 77, is refused on reload. It is moved aside as
            // ids.yml.new, and with it every block-type block is dropped from use.
            TestServer.write(s.data("ids.yml"), "install: 77\nnext: 1\nblocks:\n  stay: 0\n");
            assertTrue(s.text("hyperblocks reload").contains("[SEVERE] [HyperBlocks] plugins/HyperBlocks/ids.yml is not the one the blocks in chunk"));
            assertTrue(Files.exists(s.data("ids.yml.new")) && !Files.exists(s.data("ids.yml")));
            // Only the furniture chair is left, and no block states are in use.
            assertEquals("1 custom block (0 of 1149 block states used):\n- chair, furniture, model oak_chair (t.yml)\n", s.text("hyperblocks list"));
        }
    }

    @Test void afterARefusalTheWorldsCopyBringsTheRightIdsBack() {
        String right;
        try (TestServer s = start()) {
            // The ticks let the fragile block and ids.yml be saved before the server closes.
            s.text(set("fragile", 2, 64, 2), "tick 3");
            right = TestServer.read(s.data("ids.yml"));
        }
        // The file from another install is written while no server runs, so the next start refuses
        // it.
        TestServer.write(dir.resolve("plugins/HyperBlocks/ids.yml"), "install: 77\nnext: 1\nblocks:\n  stay: 0\n");
        try (TestServer s = start()) {
            assertTrue(s.log().contains("[SEVERE] [HyperBlocks] plugins/HyperBlocks/ids.yml is not the one the blocks in chunk"));
            // Chunk 8 8 is made while the ids are refused.
            s.text("chunk new 8 8", "tick 2");
        }
        try (TestServer s = start()) {
            // On the third start ids.yml is missing and comes back from the worlds' copy. Loading
            // chunk 8 8 must then raise no SEVERE line.
            s.text("chunk load 8 8", "tick 2", "join Steve", "look Steve 2 64 2");
            assertTrue(s.log().contains("[WARN] [HyperBlocks] plugins/HyperBlocks/ids.yml was missing; it was written again from"
                + " the copy kept with the worlds.") && !s.log().contains("SEVERE"), s.log());
            assertEquals(right, TestServer.read(s.data("ids.yml")));
            assertTrue(s.text("as Steve hyperblocks info").startsWith("[Steve] Custom block fragile at 2 64 2"));
        }
    }

    @Test void idsThatCouldNotBeSavedAreNotHandedOut() throws Exception {
        try (TestServer s = start()) {
            // A directory at ids.yml.tmp makes saving fail. The new block late then gets no id,
            // and the old ids stay in use.
            Files.createDirectory(s.data("ids.yml.tmp"));
            TestServer.write(s.data("blocks/late.yml"), "late: {type: block, model: ruby_ore}\n");
            assertTrue(s.text("hyperblocks reload").contains(": Is a directory. The ids from before stay in use."));
            assertFalse(s.text("hyperblocks list").contains("- late,"));
        }
    }

    @Test void idsYmlMissingWhileTheWorldsHoldBlocksIsRefused() throws Exception {
        try (TestServer s = start()) {
            s.run("tick 3");
            // With the worlds' copy gone too, nothing can restore the file. Reload refuses it and
            // keeps the old ids in the running server.
            s.server.world().getPersistentDataContainer().remove(new NamespacedKey("hyperblocks", "ids"));
            Files.delete(s.data("ids.yml"));
            assertTrue(s.text("hyperblocks reload").contains("[SEVERE] [HyperBlocks] plugins/HyperBlocks/ids.yml: is missing, and the"
                + " worlds have blocks of HyperBlocks from before. The ids from before stay in use."));
            assertTrue(s.text("hyperblocks list").contains("- stay, block"));
        }
        // On the next start, no ids can be trusted, so stay is not listed.
        try (TestServer s = start()) {
            assertTrue(s.log().contains("[SEVERE] [HyperBlocks] plugins/HyperBlocks/ids.yml: is missing, and the worlds have blocks"
                + " of HyperBlocks from before. Put it right or restore it from a backup; until then there are no blocks of type block."));
            assertFalse(s.text("hyperblocks list").contains("stay"));
        }
    }

    @Test void whileHyperBlocksIsOffItsBlocksAreKept() {
        try (TestServer s = start()) {
            // This run leaves two stay blocks and one plain note block in the world.
            s.text(set("stay", 2, 64, 2), set("stay", 8, 64, 2), "setblock 5 64 5 note_block", "tick");
        }
        // The next run starts without HyperBench. Each check shows the custom blocks kept as they
        // were while still behaving as blocks.
        try (TestServer s = start("HyperBench")) {
            String stay = "world 2 64 2: minecraft:note_block[instrument=custom_head,note=1,powered=true]\n";
            s.run("join Steve");
            // Using or clicking a custom block must neither tune it nor play it.
            assertEquals("", s.text("use Steve 2 64 2 up", "click Steve 2 64 2"), "no tune, no play");
            s.text("setblock 2 63 2 gold_block", "setblock 3 64 2 redstone_block", "tick");
            assertEquals(stay, s.text("block 2 64 2"), "kept through block updates");
            assertTrue(s.text("dig Steve 2 64 2 40").contains("could not break"));
            // The redstone block is cleared first, so only the custom block's own rule stops the
            // piston.
            assertEquals("The piston at world 1 64 2 does not move\n", s.text("setblock 3 64 2 air", "piston 1 64 2 east push"));
            s.run("explode 8 64 3 3");
            assertEquals(stay.replace("2 64 2", "8 64 2"), s.text("block 8 64 2"));
            // Plain note blocks keep working during this run.
            assertTrue(s.text("use Steve 5 64 5 up").startsWith("sound minecraft:block.note_block.harp"), "plain note blocks still work");
        }
    }

    @Test void chunkDataPacksPlacesNotesAndParts() {
        // The packed value of one position is checked against a fixed number.
        assertEquals(540881, ChunkData.pack(17, 64, -3));
        try (TestServer s = start()) {
            ChunkData data = new ChunkData((JavaPlugin) s.server.getPluginManager().getPlugin("HyperBlocks"));
            // Both cells lie at the edges of their chunks and at the lowest and highest heights,
            // which tests the far ends of the packing.
            Block a = s.server.world().getBlockAt(-1, -64, 31), b = s.server.world().getBlockAt(-16, 319, 16);
            data.setNote(a, 24, true);
            data.setNote(b, 3, false);
            assertEquals(24, data.note(a));
            assertTrue(data.powered(a));
            assertEquals(3, data.note(b));
            // Writing a note of 0 must replace the earlier note 24, not be skipped.
            data.setNote(a, 0, false);
            assertEquals(0, data.note(a));
            java.util.UUID owner = java.util.UUID.fromString("ffffffff-0000-0001-8000-00000000ffff");
            data.addPart(b, new ChunkData.Part(-16, 319, 16, true, owner, -20, 70, 17));
            java.util.List<ChunkData.Part> parts = new java.util.ArrayList<>();
            // eachPart hands back every stored part of the chunk, and it must return the same part
            // that was added.
            data.eachPart(b.getChunk(), parts::add);
            assertEquals(java.util.List.of(new ChunkData.Part(-16, 319, 16, true, owner, -20, 70, 17)), parts);
            data.removePart(b);
            parts.clear();
            data.eachPart(b.getChunk(), parts::add);
            assertTrue(parts.isEmpty());
            // Older data marks a chunk as checked with a single byte. looked reads that old mark
            // as 0.
            b.getChunk().getPersistentDataContainer().set(new NamespacedKey("hyperblocks", "note_blocks_checked"), PersistentDataType.BYTE, (byte) 1);
            assertEquals(0L, data.looked(b.getChunk()), "the older byte mark");
        }
    }
}

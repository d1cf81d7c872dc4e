/*
 * Starting and stopping HyperBlocks on the stand-in server: the files it writes, the reduced
 * start without a companion, definitions with mistakes, list, reload, tab completion and the
 * resource pack parts handed to HyperBench.
 */
package dev.zenlenix.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.api.ZenleNixAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    /**
     * JUnit gives each test a new empty folder, so each server starts with no plug-in data and
     * writes its files from scratch.
     */
    @TempDir Path dir;

    /**
     * With an empty data folder, start writes the config, an example definitions file and ids.yml,
     * where ruby_ore gets id 0. The list line gives name, type, model and source file.
     */
    @Test void fullStartWritesItsFilesAndStops() {
        try (TestServer s = TestServer.start(dir)) {
            assertTrue(Files.exists(s.data("config.yml")));
            assertTrue(Files.exists(s.data("blocks/examples.yml")));
            assertTrue(TestServer.read(s.data("ids.yml")).contains("'ruby_ore': 0"));
            assertTrue(s.log().contains("[INFO] [HyperBlocks] HyperBlocks 1.0.0 enabled"));
            assertTrue(s.text("hyperblocks list").contains("- ruby_ore, block, model ruby_ore (examples.yml)"));
            assertTrue(ZenleNixAPI.events().contains("custom block place"));
            // Closing here stops the server while the test still runs, so the next check can see
            // that stopping takes the custom block syntax away again.
            s.close();
            assertFalse(ZenleNixAPI.events().contains("custom block place"), "onDisable takes the syntax away");
        }
    }

    @Test void withoutHyperBenchItOnlySaysWhy() {
        // The extra argument leaves that plug-in out, so only the reduced start runs. The reason
        // is logged as severe, the list command answers with that reason alone, and no id file is
        // written.
        try (TestServer s = TestServer.start(dir, "HyperBench")) {
            String why = "HyperBlocks needs HyperBench 1.4.0 or newer.";
            assertTrue(s.log().contains("[SEVERE] [HyperBlocks] " + why));
            assertEquals(why + "\n", s.text("hyperblocks list"));
            assertFalse(Files.exists(s.data("ids.yml")));
        }
    }

    @Test void mistakesAreLoggedAndTheRestLoads() {
        // a.yml holds one usable block with a misspelt option, one block with a bad tool level and
        // the first 'twice'. The misspelling only warns, but the bad level leaves that whole block
        // out.
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/a.yml"), """
            good_a:
              type: block
              model: m
              hardnes: 2
            bad_level:
              type: block
              model: m
              tool: pickaxe
              tool-level: gold-ish
            twice:
              type: furniture
              model: m
            """);
        // b.yml repeats 'twice'. The expected message names a.yml as the holder, so the copy in
        // b.yml is the one dropped, while good_b in the same file still loads.
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/b.yml"), """
            twice:
              type: furniture
              model: m
            good_b:
              type: furniture
              model: m
            """);
        // An unclosed flow list makes the whole of c.yml fail to parse. Only the start of the
        // message is fixed, since a line number follows it.
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/c.yml"), "broken: [unclosed\n  x: y\n");
        try (TestServer s = TestServer.start(dir)) {
            String log = s.log();
            assertTrue(log.contains("blocks/a.yml: good_a: 'hardnes' is not an option of type block; did you mean 'hardness'? (it is ignored)"));
            assertTrue(log.contains("blocks/a.yml: bad_level: tool-level must be wood, stone, iron, diamond or netherite, not 'gold-ish'; this block is left out"));
            assertTrue(log.contains("blocks/b.yml: twice: there is already a block of that name in blocks/a.yml; this one is left out"));
            assertTrue(log.contains("blocks/c.yml is not valid YAML (line "));
            String list = s.text("hyperblocks list");
            // After all the errors, the list still holds both good blocks and 'twice', so one bad
            // entry or file does not stop the others from loading.
            for (String name : new String[] {"good_a", "good_b", "twice"}) assertTrue(list.contains("- " + name + ","), name);
            assertFalse(list.contains("bad_level"));
        }
    }

    @Test void reloadReadsNewFiles() {
        try (TestServer s = TestServer.start(dir)) {
            // A file written after start is read only on reload. The count of 3 includes lamp, so
            // the written examples add two.
            TestServer.write(s.data("blocks/more.yml"), "lamp:\n  type: furniture\n  model: lamp\n");
            assertTrue(s.text("hyperblocks reload").contains("Reloaded 3 custom blocks."));
            assertTrue(s.text("hyperblocks list").contains("- lamp, furniture, model lamp (more.yml)"));
        }
    }

    @Test void tabCompletionOffersWhatFits() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            // 'g' matches two subcommands, listed as give then generate. After give, the next word
            // completes from online player names, and generate offers only ruby_ore.
            assertEquals("completions: give, generate\n", s.text("complete Steve hyperblocks g"));
            assertEquals("completions: Steve\n", s.text("complete Steve hyperblocks give St"));
            assertEquals("completions: ruby_ore\n", s.text("complete Steve hyperblocks generate "));
        }
    }

    @Test void packPartsGoToHyperBench() throws Exception {
        // Copies the ruby_ore and oak_chair sample models, so the example blocks and this file's
        // ruby block have a model to use.
        TestServer.sampleModels(dir);
        // Cube far spans x from 0 to 40, while the logged limit is -16 to 32, so only that cube is
        // dropped and the rest of the model is still used.
        TestServer.write(dir.resolve("plugins/HyperBench/models/wide.bbmodel"), """
            {"meta": {"model_format": "java_block"}, "elements": [
              {"name": "inside", "from": [0, 0, 0], "to": [16, 8, 16]},
              {"name": "far", "from": [0, 0, 0], "to": [40, 8, 16]}]}
            """);
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/wide.yml"),
            "ruby:\n  type: block\n  model: ruby_ore\nwide:\n  type: block\n  model: wide\n");
        try (TestServer s = TestServer.start(dir)) {
            // The pack files are checked only after a tick, so they are written when the server
            // runs rather than during start.
            s.run("tick");
            Path states = dir.resolve("plugins/HyperBench/pack/assets/minecraft/blockstates/note_block.json");
            String json = TestServer.read(states);
            // The key is the state that IdsTest gets from States.of(0), the first id, and it
            // points at the ruby_ore block model.
            assertTrue(json.contains("\"instrument=custom_head,note=1,powered=true\":{\"model\":\"hyperblocks:block/ruby_ore\"}"));
            assertTrue(Files.exists(dir.resolve("plugins/HyperBench/pack/assets/hyperblocks/models/block/ruby_ore.json")));
            assertTrue(s.log().contains("blocks/wide.yml: wide: model 'wide': cube far reaches further than a block model may"
                + " (-16 to 32) and is left out. the block shows the rest of the model"));
            Files.delete(dir.resolve("plugins/HyperBench/models/wide.bbmodel"));
            // Deleting the model and reloading the model plug-in makes the wide block report its
            // model missing. After the next tick the pack loses wide's entry but keeps ruby_ore's.
            assertTrue(s.text("hyperbench reload").contains("wide: there is no model 'wide' in HyperBench"));
            s.run("tick");
            assertFalse(TestServer.read(states).contains("hyperblocks:block/wide"));
            assertTrue(TestServer.read(states).contains("hyperblocks:block/ruby_ore"));
        }
    }
}

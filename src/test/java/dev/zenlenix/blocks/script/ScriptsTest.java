/*
 * HyperBlocks' script syntax, run by the ZenleNix stand-in: the custom block events seen by script
 * handlers, the effects, expressions and condition, and the errors BlocksSyntax gives.
 */
package dev.zenlenix.blocks.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.blocks.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptsTest {

    @TempDir Path dir;
    TestServer s;

    /**
     * Each test starts a fresh server with the sample models, four custom blocks and a script
     * whose handlers print what each custom block event carries. The server then ticks once and
     * Steve joins.
     */
    @BeforeEach void start() {
        TestServer.sampleModels(dir);
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/z.yml"), """
            ruby: {type: block, model: ruby_ore, sounds: {step: block.stone.step}}
            glass: {type: block, model: ruby_ore}
            chair: {type: furniture, model: oak_chair, seats: [0, 0.4, 0]}
            lamp: {type: furniture, model: oak_chair}
            """);
        // The break handler also cancels, so breaking a custom block in these tests never removes
        // it.
        TestServer.write(dir.resolve("plugins/ZenleNix/scripts/e.zn"), """
            on custom block break:
                say {block}
                cancel custom block event
            on custom block place:
                say {kind}
                say {location}
            on custom block click:
                say {block}
            on custom block step:
                say {block}
            on custom block sit:
                say {seat}
            """);
        s = TestServer.start(dir);
        s.run("tick");
        s.run("join Steve");
    }

    @AfterEach void stop() { s.close(); }

    /** What a script line said, or the error it gave. */
    private String said(String line) {
        // Strips both info and warn prefixes, so output and errors compare as plain text. As the
        // errors test shows, lines starting with Steve run with that player, and others have no
        // player.
        return s.text("script " + line).replace("[INFO] [ZenleNix] ", "").replace("[WARN] [ZenleNix] ", "");
    }

    @Test void handlersSeeTheEventsAndMayCancelThem() {
        s.run("hyperblocks give Steve ruby");
        // Using the item on top of 3 63 3 places the block at 3 64 3. The place handler prints the
        // kind, block, and then the location.
        assertTrue(s.text("use Steve 3 63 3 up").startsWith("[INFO] [ZenleNix] block\n[INFO] [ZenleNix] 3, 64, 3 in \"world\"\n"));
        assertTrue(s.text("use Steve 3 64 3 up").startsWith("[INFO] [ZenleNix] ruby\n"), "click");
        s.run("tick 5");
        s.run("tp Steve 3.5 65 3.5");
        // After Steve is moved onto the block, the step handler prints ruby, followed by the step
        // sound set in z.yml.
        assertTrue(s.text("tick 5").contains("[INFO] [ZenleNix] ruby\nsound block.stone.step"));
        s.run("gamemode Steve creative");
        String broken = s.text("dig Steve 3 64 3");
        // Even in creative mode the dig fails, because the break handler cancelled it, so the
        // block keeps its note block state.
        assertTrue(broken.contains("[INFO] [ZenleNix] ruby\n") && broken.contains("could not break"), broken);
        assertEquals("world 3 64 3: minecraft:note_block[instrument=custom_head,note=1,powered=true]\n", s.text("block 3 64 3"));
        s.run("script place custom block \"chair\" at 0, 64, 5 in \"world\"");
        s.run("tp Steve 0.5 64 3.5");
        // Using the chair's seat makes the sit handler print 1 before Steve gets on.
        assertTrue(s.text("useentity Steve 0.5 64.5 5.5").contains("[INFO] [ZenleNix] 1\nSteve gets on"));
        // Outside any custom block event, the cancel effect is refused with its reason.
        assertEquals("'cancel custom block event' only works right in an 'on custom block ...' event, before any wait or async"
            + " (cancel custom block event)\n", said("cancel custom block event"));
    }

    @Test void effects() {
        // An effect that works prints nothing, so success reads as an empty string.
        assertEquals("", said("set custom block at 1, 65, 1 in \"world\" to \"ruby\""));
        assertEquals("world 1 65 1: minecraft:note_block[instrument=custom_head,note=1,powered=true]\n", s.text("block 1 65 1"));
        s.run("tp Steve 4.5 64 4.5");
        assertEquals("", said("Steve place custom block \"chair\" at player facing 90"));
        // facing 90 shows up as yaw 90 on the placed furniture, which sits on the floor face.
        assertTrue(s.text("entities 4.5 64 4.5 0.5").contains("yaw=90.0, face=FLOOR"));
        assertTrue(said("Steve make player sit on custom block at 4, 64, 4 in \"world\"").contains("Steve gets on"));
        assertEquals("", said("remove custom block at 1, 65, 1 in \"world\""));
        assertEquals("world 1 65 1: minecraft:air\n", s.text("block 1 65 1"));
        // rubi has 4 letters, so 1 edit is allowed, and ruby, 1 away, is offered.
        assertEquals("There is no custom block 'rubi'; did you mean 'ruby'? (set custom block at 1, 65, 1 in \"world\" to \"rubi\")\n",
            said("set custom block at 1, 65, 1 in \"world\" to \"rubi\""));
        // A place given with only x and y is refused with a message on what comes next.
        assertEquals("Expected ', <z>' after the x and y of a place (set custom block at 1, 65 in \"world\" to \"ruby\")\n",
            said("set custom block at 1, 65 in \"world\" to \"ruby\""));
    }

    @Test void expressions() {
        s.run("script set custom block at 1, 65, 1 in \"world\" to \"ruby\"");
        assertEquals("ruby\n", said("say custom block at 1, 65, 1 in \"world\""));
        // The names come back in alphabetical order, not in z.yml's order of ruby, glass, chair,
        // lamp.
        assertEquals("chair, glass, lamp, ruby\n", said("say custom blocks"));
        assertEquals("1, 65, 1 in \"world\"\n", said("Steve say custom blocks within 5 of player"));
        // 17 is over the 16-block search-limit, so the expression is refused rather than cut
        // short.
        assertEquals("custom blocks within can look at most 16 blocks far (search-limit in plugins/HyperBlocks/config.yml)"
            + " (say custom blocks within 17 of player)\n", said("Steve say custom blocks within 17 of player"));
        assertEquals("ruby\n", said("say custom block of custom block item \"ruby\""));
        // A custom block item is paper tagged with the block's name, carrying the given display
        // name and lore.
        assertEquals("1 paper (ruby) named \"Ruby\" with lore a / b\n",
            said("say custom block item \"ruby\" named \"Ruby\" with lore \"a\", \"b\""));
    }

    @Test void itemsOfAPlayerWhoJoinsAreBroughtUpToDate() throws Exception {
        s.run("hyperblocks give Steve ruby");
        // The held item starts with model number 2. After a model file aaa is added and the model
        // plug-in reloads, ruby_ore's number is 3, and Steve's item is updated when he joins
        // again.
        assertTrue(s.text("inv Steve").contains("slot 0: 1 paper \"Ruby\" model 2 "));
        s.run("quit Steve");
        java.nio.file.Files.copy(dir.resolve("plugins/HyperBench/models/ruby_ore.bbmodel"), dir.resolve("plugins/HyperBench/models/aaa.bbmodel"));
        s.run("hyperbench reload");
        s.run("join Steve");
        assertTrue(s.text("inv Steve").contains("slot 0: 1 paper \"Ruby\" model 3 "), "the model's number moved with the new model");
    }

    @Test void condition() {
        // "Ruby " matches ruby, so the name is compared trimmed and without case. With no name,
        // the condition asks only whether the value is any custom block item, and plain text is
        // not one.
        assertEquals("true\n", said("say custom block item \"ruby\" is a custom block item \"Ruby \""));
        assertEquals("false\n", said("say custom block item \"ruby\" is not a custom block item \"ruby\""));
        assertEquals("false\n", said("say custom block item \"ruby\" is a custom block item \"glass\""));
        assertEquals("true\n", said("say custom block item \"ruby\" is a custom block item"));
        assertEquals("true\n", said("say \"ruby\" is not a custom block item"));
    }

    @Test void errors() {
        // Without Steve the line has no player, so "at player" has nothing to refer to.
        assertEquals("Which world? Add: in \"<world name>\" (say custom block at 1, 2, 3)\n", said("say custom block at 1, 2, 3"));
        assertEquals("There is no world 'nether' (say custom block at 1, 2, 3 in \"nether\")\n", said("say custom block at 1, 2, 3 in \"nether\""));
        assertEquals("Where? There is no player here; give a location (say custom block at player)\n", said("say custom block at player"));
        assertEquals("Expected a place (such as player's location, or x, y, z in \"world\") but got 'Alex' (say custom block at \"Alex\")\n",
            said("say custom block at \"Alex\""));
        assertEquals("x must be a number, not 'one' (say custom block at \"one\", 2, 3 in \"world\")\n",
            said("say custom block at \"one\", 2, 3 in \"world\""));
        assertEquals("A distance must be a number, not nothing: the value is not set (say custom blocks within {r} of player)\n",
            said("Steve say custom blocks within {r} of player"));
        assertEquals("Who sits? 'Alex' is not a player who is online (make \"Alex\" sit on custom block at 1, 2, 3 in \"world\")\n",
            said("make \"Alex\" sit on custom block at 1, 2, 3 in \"world\""));
        assertEquals("There is no furniture at 1, 2, 3 (make player sit on custom block at 1, 2, 3 in \"world\")\n",
            said("Steve make player sit on custom block at 1, 2, 3 in \"world\""));
        s.run("script place custom block \"lamp\" at 6, 64, 6 in \"world\"");
        assertEquals("Furniture 'lamp' has no seats (make player sit on custom block at 6, 64, 6 in \"world\")\n",
            said("Steve make player sit on custom block at 6, 64, 6 in \"world\""));
        // stone is at least 2 edits from every block name, and its 5 letters allow only 1. So
        // instead of a suggestion, the message lists all the custom blocks.
        assertEquals("There is no custom block 'stone'; the custom blocks are chair, glass, lamp, ruby (say custom block item \"stone\")\n",
            said("say custom block item \"stone\""));
        // Stone set at 8 64 8 fills the spot, so the chair can't be placed there.
        s.run("setblock 8 64 8 stone");
        assertEquals("Furniture 'chair' can't be placed there: there is something in the way"
            + " (place custom block \"chair\" at 8, 64, 8 in \"world\")\n", said("place custom block \"chair\" at 8, 64, 8 in \"world\""));
    }
}

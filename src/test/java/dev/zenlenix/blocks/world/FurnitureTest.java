/*
 * Furniture on the stand-in server: placing on floor and wall, breaking by hits, sitting and
 * getting up, removing, info, and pieces read back after their chunk unloads and loads again.
 */
package dev.zenlenix.blocks.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.blocks.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts with a chair placed at 2 64 4 and a bench and a shelf in Steve's slots 1 and 2.
 */
class FurnitureTest {

    @TempDir Path dir;
    TestServer s;

    @BeforeEach void start() {
        TestServer.sampleModels(dir);
        // The chair has two seats and gives light level 10. The bench has a barrier hitbox 2
        // blocks long, is raised by 0.1 and is drawn at half size. The shelf may only hang on a
        // wall.
        TestServer.write(dir.resolve("plugins/HyperBlocks/blocks/f.yml"), """
            chair:
              type: furniture
              model: oak_chair
              hardness: 1
              seats: [[-0.3, 0.4, 0], [0.3, 0.4, 0]]
              light: 10
            bench:
              type: furniture
              model: oak_chair
              hitbox: {type: barrier, size: [2, 1, 1]}
              offset: [0, 0.1, 0]
              size: 0.5
            shelf:
              type: furniture
              model: oak_chair
              placement: wall
            """);
        // The script logs the seat number on each sit, which the sitting test reads back from the
        // log.
        TestServer.write(dir.resolve("plugins/ZenleNix/scripts/sit.zn"), "on custom block sit:\n    say \"seat \" \n    say {seat}\n");
        s = TestServer.start(dir);
        // One tick before joining lets the server settle after start.
        s.run("tick");
        s.run("join Steve");
        s.run("hyperblocks give Steve chair");
        s.run("hyperblocks give Steve bench");
        s.run("hyperblocks give Steve shelf");
        // Steve looks at the block before using it, which sets the direction the chair is turned
        // to.
        s.run("look Steve 2 63 4");
        s.run("use Steve 2 63 4 up");
    }

    @AfterEach void stop() { s.close(); }

    @Test void placingOnTheFloorAndOnAWall() {
        String chair = s.text("entities 2.5 64 4.5 1");
        assertTrue(chair.contains("item_display") && chair.contains("at world 2.50 64 4.50 {furniture=chair")
            && chair.contains("turned 180, scale 1"), chair);
        // No hitbox is set for the chair, so its interaction takes the model's size.
        assertTrue(chair.contains("0.75 wide, 1.25 high, responsive"), "an interaction as big as the model");
        assertEquals("world 2 64 4: minecraft:light[level=10,waterlogged=false]\n", s.text("block 2 64 4"));
        s.run("slot Steve 1");
        s.run("use Steve 5 63 4 up");
        // The bench's barrier hitbox fills two cells, 5 and 4.
        assertEquals("world 5 64 4: minecraft:barrier\nworld 4 64 4: minecraft:barrier\n", s.text("block 5 64 4", "block 4 64 4"));
        assertTrue(s.text("entities 5.5 64 4.5 1").contains("at world 5.50 64.10 4.50 {furniture=bench"), "the offset moves it");
        s.run("slot Steve 2");
        // A wall piece aimed at the floor is refused silently, with no output.
        assertEquals("", s.text("use Steve 8 63 8 up"), "a wall piece is not put on the floor");
        s.run("setblock 8 64 8 stone");
        assertTrue(s.text("use Steve 8 64 8 west").contains("sound block.wood.place"));
        // Against the stone's west face, the shelf hangs in the cell in front of it, at 7 64 8,
        // turned 90.
        assertTrue(s.text("entities 7.5 64 8.5 1").contains("yaw=90.0, face=WALL"));
        s.run("hyperblocks give Steve chair");
        s.run("slot Steve 0");
        assertEquals("", s.text("use Steve 2 63 4 up"), "the cell is taken");
    }

    @Test void breakingTakesHitsInSurvivalAndOneInCreative() throws InterruptedException {
        assertTrue(s.text("hit Steve 2.5 64.5 4.5").contains("sound block.wood.hit"));
        // Only the first 22 characters are compared: the second hit came too soon to count, so it
        // prints no hit sound.
        assertEquals("Steve hits interaction", s.text("hit Steve 2.5 64.5 4.5").substring(0, 22), "too soon: not counted");
        // The wait is in real time rather than in ticks. 210 ms lets the next hit count, and the
        // third counted hit breaks the chair.
        Thread.sleep(210);
        assertTrue(s.text("hit Steve 2.5 64.5 4.5").contains("sound block.wood.hit"));
        Thread.sleep(210);
        String broken = s.text("hit Steve 2.5 64.5 4.5");
        // Breaking drops the item and removes the interaction, the display and the light block.
        assertTrue(broken.contains("sound block.wood.break") && broken.contains("drop 1 paper \"Chair\""), broken);
        assertFalse(s.text("entities 2.5 64 4.5 1").contains("interaction"));
        assertFalse(s.text("entities 2.5 64 4.5 1").contains("item_display"));
        assertEquals("world 2 64 4: minecraft:air\n", s.text("block 2 64 4"));
        s.run("slot Steve 1");
        s.run("use Steve 5 63 4 up");
        s.run("gamemode Steve creative");
        // In creative, digging one barrier cell is enough to break the whole bench.
        assertTrue(s.text("dig Steve 4 64 4").contains("sound block.wood.break"));
        assertEquals("world 5 64 4: minecraft:air\n", s.text("block 5 64 4"), "both barriers go");
        assertFalse(s.text("entities 5.5 64 4.5 1").contains("item_display"));
    }

    @Test void sittingTakesTheNearestFreeSeat() {
        s.run("join Alex");
        s.run("join Bob");
        s.run("tp Steve 0.5 64 4.5");
        // Steve comes from x 0.5, so he gets the seat nearer to him. The script logs it as 2.
        String steve = s.text("useentity Steve 2.5 64.5 4.5");
        assertTrue(steve.contains("[INFO] [ZenleNix] 2\nSteve gets on item_display"), steve);
        assertTrue(s.text("useentity Alex 2.5 64.5 4.5").contains("[INFO] [ZenleNix] 1\nAlex gets on"));
        // Both seats are taken, so Bob can't sit.
        assertFalse(s.text("useentity Bob 2.5 64.5 4.5").contains("gets on"), "no seat is left");
        s.run("dismount Steve");
        s.run("tick");
        // After getting up, Steve is put back where he stood, not left on the seat.
        assertTrue(s.text("inv Steve").startsWith("Steve at world 0.50 64 4.50, survival,"), "back where he sat down from");
    }

    @Test void removeAndInfo() {
        // info and remove find the nearest furniture near the player, here the chair at 2 64 4.
        s.run("tp Steve 3 64 3");
        assertEquals("[Steve] Furniture chair at 2 64 4, yaw 180.0, floor\n", s.text("as Steve hyperblocks info"));
        assertEquals("[Steve] Removed chair at 2 64 4.\n", s.text("as Steve hyperblocks remove"));
        assertEquals("No entities within 1 of world 2.50 64 4.50\n", s.text("entities 2.5 64 4.5 1"));
        assertEquals("world 2 64 4: minecraft:air\n", s.text("block 2 64 4"));
        // Once the chair is gone, nothing is within the 8-block search.
        assertEquals("[Steve] There is no furniture within 8 blocks.\n", s.text("as Steve hyperblocks remove"));
    }

    @Test void piecesAreFoundAgainAfterTheirChunkLoads() {
        s.run("slot Steve 1");
        // The bench placed here covers 6 and 5, and 5 is the cell the barrier check below uses.
        s.run("use Steve 6 63 4 up");
        // Steve moves far away, so chunk 0 0 has no player and can be unloaded.
        s.run("tp Steve 40 64 40");
        assertEquals("Unloaded chunk 0 0\n", s.text("chunk unload 0 0"));
        s.run("chunk load 0 0");
        s.run("setblock 2 64 4 air");
        s.run("setblock 5 64 4 air");
        // The light and the barrier were cleared by hand. Within 100 ticks they are laid again
        // from what the chunk stored about its pieces.
        s.run("tick 100");
        assertEquals("world 2 64 4: minecraft:light[level=10,waterlogged=false]\nworld 5 64 4: minecraft:barrier\n",
            s.text("block 2 64 4", "block 5 64 4"), "lost light and barrier laid again");
        s.run("tp Steve 3 64 3");
        assertEquals("[Steve] Furniture chair at 2 64 4, yaw 180.0, floor\n", s.text("as Steve hyperblocks info"));
        // Info, sitting and breaking all work on the pieces that were read back.
        assertTrue(s.text("useentity Steve 2.5 64.5 4.5").contains("Steve gets on"));
        s.run("dismount Steve");
        s.run("gamemode Steve creative");
        assertTrue(s.text("hit Steve 2.5 64.5 4.5").contains("sound block.wood.break"));
    }

    @Test void whyAPieceCantStandSomewhere() {
        // A script placement that fits prints nothing. Height 319 still fits.
        assertTrue(s.text("script place custom block \"chair\" at 2, 319, 4 in \"world\"").isEmpty());
        assertTrue(s.text("script place custom block \"bench\" at 9, 319, 9 in \"world\"").isEmpty());
        // The test bench is removed, so it can't block the later checks.
        s.run("script remove custom block at 9, 319, 9 in \"world\"");
        // At 320 the chair would reach above the top of the world.
        assertTrue(s.text("script place custom block \"chair\" at 2, 320, 4 in \"world\"")
            .contains("Furniture 'chair' can't be placed there: it would reach out of the world"));
        // From 79, the bench would reach into a chunk that was never loaded.
        assertTrue(s.text("script place custom block \"bench\" at 79, 64, 4 in \"world\" facing 180")
            .contains("Furniture 'bench' can't be placed there: it would reach into a chunk that is not loaded"));
        // The stone is put where the bench at 6, facing 0, would need room.
        s.run("setblock 7 64 4 stone");
        assertTrue(s.text("script place custom block \"bench\" at 6, 64, 4 in \"world\" facing 0")
            .contains("Furniture 'bench' can't be placed there: there is something in the way"));
        // Facing 180 from 3, the bench would overlap the chair placed in setup.
        assertTrue(s.text("script place custom block \"bench\" at 3, 64, 4 in \"world\" facing 180")
            .contains("Furniture 'bench' can't be placed there: there is furniture already"));
    }
}

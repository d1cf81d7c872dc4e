/*
 * The numbering of note block states and the ids.yml that keeps which block has which: ids are
 * never handed out twice, and a file that does not hold together is refused.
 */
package dev.zenlenix.blocks.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdsTest {

    @TempDir Path dir;

    @Test void everyStateButThePlainOneHasOneId() {
        // The 1149 states are numbered 0 to 1148. The first and last states are pinned, and of and
        // id must undo each other for every number.
        assertEquals(1149, States.COUNT);
        assertEquals(new States.State("custom_head", 1, true), States.of(0));
        assertEquals(new States.State("basedrum", 0, false), States.of(States.COUNT - 1));
        for (int i = 0; i < States.COUNT; i++) assertEquals(i, States.id(States.of(i)));
        // The plain state has no id, so id returns -1 for it.
        assertEquals(-1, States.id(States.VANILLA));
        assertThrows(IllegalArgumentException.class, () -> States.of(States.COUNT));
        assertThrows(IllegalArgumentException.class, () -> States.of(-1));
    }

    @Test void idsAreKeptAndNeverGivenTwice() throws IOException {
        Path file = dir.resolve("ids.yml");
        IdFile ids = IdFile.load(file);
        // A name that already holds an id gets it back, and a new name gets the next number.
        assertEquals(0, ids.give("a"));
        assertEquals(1, ids.give("b"));
        assertEquals(0, ids.give("a"));
        ids.save();
        // Removing b's line relies on the saved layout: two-space indent and quoted names.
        String text = Files.readString(file).replace("  'b': 1\n", "");
        Files.writeString(file, text);
        IdFile again = IdFile.load(file);
        assertEquals(ids.install(), again.install());
        // With b gone from the file, c gets 2, not b's old 1, and b now reads as -1.
        assertEquals(2, again.give("c"), "the id of a block that is gone is not given again");
        assertEquals(-1, again.get("b"));
    }

    @Test void filesThatDoNotHoldTogetherAreRefused() {
        Path file = dir.resolve("ids.yml");
        // 1149 is one past the last state, so it is refused. The next two cases refuse a shared id
        // and broken YAML.
        assertEquals("the id of a is not a number from 0 to 1148",
            assertThrows(IOException.class, () -> IdFile.parse(file, "blocks:\n  a: 1149\n")).getMessage());
        assertEquals("a and b have the same id 3",
            assertThrows(IOException.class, () -> IdFile.parse(file, "blocks:\n  a: 3\n  b: 3\n")).getMessage());
        assertEquals("it is not valid YAML", assertThrows(IOException.class, () -> IdFile.parse(file, "blocks: [\n")).getMessage());
    }

    @Test void aNewFileGetsAnInstallOfItsOwn() throws IOException {
        // Two new files get different install values, each with the low bit set, and parsing a
        // file's own text keeps its value.
        IdFile a = IdFile.load(dir.resolve("a.yml")), b = IdFile.load(dir.resolve("b.yml"));
        assertNotEquals(a.install(), b.install());
        assertTrue((a.install() & 1) == 1);
        assertEquals(a.install(), IdFile.parse(dir.resolve("a.yml"), a.text()).install());
    }
}

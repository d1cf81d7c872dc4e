/*
 * The rules breaking rests on: BreakMath's dig speed, tool and blast rules, and Drops' tool,
 * silk touch, fortune and blast yield.
 */
package dev.zenlenix.blocks.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.blocks.TestServer;
import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.Drop;
import dev.zenlenix.blocks.def.IntRange;
import dev.zenlenix.blocks.def.ItemRef;
import dev.zenlenix.blocks.def.Tool;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The break rules are called directly here, with no config file. Only the drops test needs a
 * running server.
 */
class BreakingRulesTest {

    /**
     * Each call builds a new definition, so a test may change hardness or tool without affecting
     * other tests. The experience range of 3..3 makes the experience check exact.
     */
    static BlockDef gem() {
        BlockDef d = new BlockDef();
        d.type = BlockDef.Type.BLOCK;
        d.name = "gem";
        d.model = "ruby_ore";
        d.itemModel = "ruby_ore";
        d.itemName = "Gem";
        d.hardness = 1.5;
        d.tool = Tool.Kind.PICKAXE;
        // Level 1 is the level the harvesting test treats as met by stone and copper pickaxes but
        // not by wooden or golden ones.
        d.toolLevel = 1;
        d.requiresTool = true;
        d.experience = new IntRange(3, 3);
        return d;
    }

    /**
     * This fills in the positional arguments in order: tool, efficiency level, haste, fatigue, a
     * fixed 1.0, in water, in the air.
     */
    private static BreakMath.Digger digger(String tool, int eff, int haste, int fatigue, boolean water, boolean air) {
        return new BreakMath.Digger(tool, eff, haste, fatigue, 1.0, water, air);
    }

    @Test void digSpeed() {
        BlockDef d = gem();
        // Bare hand on a block that needs a tool: 1 / 1.5 / 100 per tick, which gives 150 ticks.
        assertEquals(150, BreakMath.ticks(d, BreakMath.Digger.with("AIR")));
        // Stone pickaxe: 4 / 1.5 / 30 = 0.0889 per tick, which rounds up from 11.25 to 12 ticks.
        assertEquals(12, BreakMath.ticks(d, BreakMath.Digger.with("STONE_PICKAXE")));
        // The wooden pickaxe's speed is still used, but with the non-harvest divisor 100, which
        // gives 75 ticks.
        assertEquals(75, BreakMath.ticks(d, BreakMath.Digger.with("WOODEN_PICKAXE")), "below the level: its speed, not harvesting");
        assertEquals(4.0 / 1.5 / 30, BreakMath.perTick(d, BreakMath.Digger.with("STONE_PICKAXE")), 1e-12);
        // Efficiency 3 adds 10 to the tool speed before the divisions.
        assertEquals((4.0 + 10) / 1.5 / 30, BreakMath.perTick(d, digger("STONE_PICKAXE", 3, 0, 0, false, false)), 1e-12);
        // Haste 2 multiplies by 1.4, and fatigue 3 on the next line multiplies by 0.0027.
        assertEquals(4.0 * 1.4 / 1.5 / 30, BreakMath.perTick(d, digger("STONE_PICKAXE", 0, 2, 0, false, false)), 1e-12);
        assertEquals(4.0 * 0.0027 / 1.5 / 30, BreakMath.perTick(d, digger("STONE_PICKAXE", 0, 0, 3, false, false)), 1e-12);
        // Being in water and off the ground each divide by 5, so together they divide by 25.
        assertEquals(4.0 / 25 / 1.5 / 30, BreakMath.perTick(d, digger("STONE_PICKAXE", 0, 0, 0, true, true)), 1e-12);
        // An axe on a pickaxe block is treated as a bare hand, not as a tool below the needed
        // level.
        assertEquals(1.0 / 1.5 / 100, BreakMath.perTick(d, BreakMath.Digger.with("DIAMOND_AXE")), 1e-12, "the wrong tool is a hand");
        assertEquals(15, BreakMath.hits(d, BreakMath.Digger.with("AIR")));
        // Hardness 0 breaks in 0 ticks but still takes one hit. Hardness -1 gives -1 for both,
        // whatever the tool.
        d.hardness = 0;
        assertEquals(0, BreakMath.ticks(d, BreakMath.Digger.with("AIR")));
        assertEquals(1, BreakMath.hits(d, BreakMath.Digger.with("AIR")));
        d.hardness = -1;
        assertEquals(-1, BreakMath.ticks(d, BreakMath.Digger.with("NETHERITE_PICKAXE")));
        assertEquals(-1, BreakMath.hits(d, BreakMath.Digger.with("NETHERITE_PICKAXE")));
    }

    @Test void harvesting() {
        BlockDef d = gem();
        assertFalse(BreakMath.harvests(d, "AIR"));
        assertFalse(BreakMath.harvests(d, "GOLDEN_PICKAXE"));
        assertTrue(BreakMath.harvests(d, "COPPER_PICKAXE"));
        assertFalse(BreakMath.harvests(d, "STONE_AXE"));
        // Once the tool is not required, even an empty hand harvests.
        d.requiresTool = false;
        assertTrue(BreakMath.harvests(d, "AIR"));
        // With tool kind NONE, no item counts as the right tool.
        d.tool = Tool.Kind.NONE;
        assertFalse(BreakMath.rightTool(d, "STICK"));
    }

    @Test void blasts() {
        // Judging by the messages, the arguments are resistance, blast power, distance and a value
        // that scales the power. Resistance 1200 holds even when the scale is 0.99.
        assertTrue(BreakMath.blastBreaks(3, 4, 0.5, 0.5));
        assertFalse(BreakMath.blastBreaks(1200, 4, 0.5, 0.99));
        assertFalse(BreakMath.blastBreaks(3, 4, 7, 0.99), "too far away");
        // A scale of 0.0 still leaves 0.7 of the power, which at distance 0.5 is enough against
        // resistance 3.
        assertTrue(BreakMath.blastBreaks(3, 4, 0.5, 0.0), "0.7 of 4 still clears resistance 3 up close");
    }

    @Test void drops(@TempDir Path dir) {
        TestServer.sampleModels(dir);
        try (TestServer s = TestServer.start(dir)) {
            // A Core is built on the running plugin, so drops go through the real server and
            // s.during can capture what it prints.
            Core core = new Core((JavaPlugin) s.server.getPluginManager().getPlugin("HyperBlocks"));
            BlockDef d = gem();
            // Only the diamond drop follows fortune. The fixed 2 coal must never change.
            d.drops = List.of(new Drop(new ItemRef(ItemRef.Kind.ITEM, "DIAMOND", null), new IntRange(1, 1), 1, true),
                new Drop(new ItemRef(ItemRef.Kind.ITEM, "COAL", null), new IntRange(2, 2), 1, false));
            // The definitions are swapped in directly, so silk touch can turn "gem" back into its
            // item.
            core.blocks.set(Map.of("gem", d), null);
            Location at = new Location(s.server.world(), 0.5, 64.5, 0.5);
            ItemStack pick = new ItemStack(Material.IRON_PICKAXE);

            // The wooden pickaxe is below the needed level, so nothing drops at all.
            assertEquals("", s.during(() -> core.drops.drop(d, at, new ItemStack(Material.WOODEN_PICKAXE))), "can't harvest");
            assertEquals("drop 1 diamond at world 0.50 64.50 0.50\ndrop 2 coal at world 0.50 64.50 0.50",
                s.during(() -> core.drops.drop(d, at, pick)));
            assertEquals(3, core.drops.experience(d, pick));

            ItemStack silk = enchanted(Material.IRON_PICKAXE, Enchantment.SILK_TOUCH, 1);
            // Silk touch drops the block's own item, marked with its name, instead of the listed
            // drops, and it gives no experience.
            assertTrue(s.during(() -> core.drops.drop(d, at, silk)).matches("drop 1 paper \"Gem\" .*hyperblocks_block=gem.*"));
            assertEquals(0, core.drops.experience(d, silk));

            ItemStack fortune = enchanted(Material.IRON_PICKAXE, Enchantment.FORTUNE, 3);
            Set<String> amounts = new TreeSet<>();
            // 200 fortune III rolls should hit every diamond amount from 1 to 4, while the coal
            // stays at 2 every time.
            for (int i = 0; i < 200; i++) s.during(() -> core.drops.drop(d, at, fortune)).lines().forEach(amounts::add);
            assertEquals(Set.of("drop 1 diamond", "drop 2 diamond", "drop 3 diamond", "drop 4 diamond", "drop 2 coal"),
                amounts.stream().map(l -> l.replace(" at world 0.50 64.50 0.50", "")).collect(java.util.stream.Collectors.toSet()));

            // The last argument is the blast's yield: 0.0 keeps everything and 1.0 drops every
            // listed item.
            assertEquals("", s.during(() -> core.drops.dropBlasted(d, at, 0.0)));
            assertEquals("drop 1 diamond at world 0.50 64.50 0.50\ndrop 2 coal at world 0.50 64.50 0.50",
                s.during(() -> core.drops.dropBlasted(d, at, 1.0)));
        }
    }

    private static ItemStack enchanted(Material m, Enchantment e, int level) {
        ItemStack s = new ItemStack(m);
        // The server's item meta class is used directly, because enchantments are added to it.
        standin.ItemMetaImpl meta = (standin.ItemMetaImpl) s.getItemMeta();
        meta.addEnchant(e, level);
        s.setItemMeta(meta);
        return s;
    }
}

// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// the vanilla behaviour HyperBlocks' jobs react to, and no more: block updates of note blocks and
// redstone, using, clicking and digging blocks, placing held blocks, explosions, pistons, endermen,
// withers, falling blocks, crafting, smelting and picking.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.GameMode;
import org.bukkit.Instrument;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.NotePlayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** What the game itself does when players and the world act. */
final class Vanilla {
    private Vanilla() {}

    // ---- block updates --------------------------------------------------------------------------

    /**
     * A block changed: it and its six neighbours get a physics update. A neighbour note block whose
     * update goes through takes its instrument anew when the change was above or below it, and
     * follows redstone power, unless Paper's setting turns note block updates off.
     */
    static void physics(StandInServer server, BlockImpl changed) {
        List<BlockImpl> all = new ArrayList<>(List.of(changed));
        for (BlockFace f : BlockFace.values()) all.add(changed.getRelative(f));
        for (BlockImpl b : all) {
            if (!b.world().isChunkLoaded(b.x() >> 4, b.z() >> 4) || b.y() < WorldImpl.MIN || b.y() >= WorldImpl.MAX) continue;
            BlockPhysicsEvent e = new BlockPhysicsEvent(b, b.getBlockData(), changed);
            server.getPluginManager().callEvent(e);
            if (!e.isCancelled() && b != changed && !b.equals(changed) && b.getType() == Material.NOTE_BLOCK
                && !server.noteBlockUpdatesOff()) {
                noteBlockUpdate(server, b, b.x() == changed.x() && b.z() == changed.z());
            }
        }
    }

    /** A note block takes the instrument the blocks above and below give, and follows redstone power. */
    private static void noteBlockUpdate(StandInServer server, BlockImpl b, boolean vertical) {
        BlockDataImpl.Notes data = (BlockDataImpl.Notes) b.getBlockData();
        if (vertical) data.setInstrument(instrument(b));
        boolean power = b.isBlockIndirectlyPowered();
        if (power != data.isPowered()) {
            BlockRedstoneEvent e = new BlockRedstoneEvent(b, data.isPowered() ? 15 : 0, power ? 15 : 0);
            server.getPluginManager().callEvent(e);
            boolean now = e.getNewCurrent() > 0;
            if (now != data.isPowered()) {
                data.setPowered(now);
                b.world().setAt(b.x(), b.y(), b.z(), data, false);
                if (now) play(server, b);
            }
        }
        if (!b.getBlockData().equals(data) && b.getType() == Material.NOTE_BLOCK) b.world().setAt(b.x(), b.y(), b.z(), data, false);
    }

    private static final Map<Material, Instrument> HEADS = Map.of(Material.ZOMBIE_HEAD, Instrument.ZOMBIE,
        Material.SKELETON_SKULL, Instrument.SKELETON, Material.CREEPER_HEAD, Instrument.CREEPER,
        Material.DRAGON_HEAD, Instrument.DRAGON, Material.WITHER_SKELETON_SKULL, Instrument.WITHER_SKELETON,
        Material.PIGLIN_HEAD, Instrument.PIGLIN, Material.PLAYER_HEAD, Instrument.CUSTOM_HEAD);

    /**
     * Only white wool and plain glass are listed here. In vanilla, every wool colour gives the
     * guitar, and stained glass gives the same instrument as glass.
     */
    private static final Map<Material, Instrument> BELOW = Map.ofEntries(Map.entry(Material.CLAY, Instrument.FLUTE),
        Map.entry(Material.GOLD_BLOCK, Instrument.BELL), Map.entry(Material.PACKED_ICE, Instrument.CHIME),
        Map.entry(Material.BONE_BLOCK, Instrument.XYLOPHONE), Map.entry(Material.IRON_BLOCK, Instrument.IRON_XYLOPHONE),
        Map.entry(Material.SOUL_SAND, Instrument.COW_BELL), Map.entry(Material.PUMPKIN, Instrument.DIDGERIDOO),
        Map.entry(Material.EMERALD_BLOCK, Instrument.BIT), Map.entry(Material.HAY_BLOCK, Instrument.BANJO),
        Map.entry(Material.GLOWSTONE, Instrument.PLING), Map.entry(Material.WHITE_WOOL, Instrument.GUITAR),
        Map.entry(Material.GLASS, Instrument.STICKS), Map.entry(Material.SEA_LANTERN, Instrument.STICKS),
        Map.entry(Material.BEACON, Instrument.STICKS));

    /** A head above decides, else the block below: stone-like blocks drum, wood plays bass, sand snare. */
    static Instrument instrument(Block b) {
        Instrument head = HEADS.get(b.getRelative(BlockFace.UP).getType());
        if (head != null) return head;
        Material m = b.getRelative(BlockFace.DOWN).getType();
        if (BELOW.containsKey(m)) return BELOW.get(m);
        // Concrete powder falls through to the later checks here. In vanilla, concrete powder
        // gives the snare drum like sand and gravel.
        if (m == Material.SAND || m == Material.RED_SAND || m == Material.GRAVEL) return Instrument.SNARE_DRUM;
        if (m.preferredTool().equals("AXE")) return Instrument.BASS_GUITAR;
        if (m.preferredTool().equals("PICKAXE") || m == Material.BEDROCK || m == Material.OBSIDIAN) return Instrument.BASS_DRUM;
        return Instrument.PIANO;
    }

    /** A note block plays its note when the block above is air, unless the event is cancelled. */
    static void play(StandInServer server, Block b) {
        // With a mob head on top, a note block here never plays, because the head is not air. In
        // vanilla, a head's instrument plays with the head in place, and only the other
        // instruments need air above.
        if (!b.getRelative(BlockFace.UP).getType().isAir()) return;
        BlockDataImpl.Notes data = (BlockDataImpl.Notes) b.getBlockData();
        NotePlayEvent e = new NotePlayEvent(b, data.getInstrument(), data.getNote());
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        b.getWorld().playSound(b.getLocation().add(0.5, 0.5, 0.5), "minecraft:block.note_block." + e.getInstrument().stateName(),
            SoundCategory.RECORDS, 3, (float) Math.pow(2, (e.getNote().getId() - 12) / 12.0));
    }

    // ---- players' hands -------------------------------------------------------------------------

    /** A right click on a block: the event, then the block's own use, or placing the held block. */
    static void use(StandInServer server, PlayerImpl p, BlockImpl b, BlockFace face) {
        ItemStack held = p.inventory.getItemInMainHand();
        ItemStack item = held.getType().isAir() ? null : held;
        // The block acts as it was clicked, whatever the event's handlers put there.
        BlockDataImpl clicked = (BlockDataImpl) b.getBlockData();
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, b, face, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(e);
        boolean sneakUse = p.sneaking && (item != null || !p.inventory.getItemInOffHand().getType().isAir());
        if (e.useInteractedBlock() != Event.Result.DENY && !sneakUse && clicked.getMaterial().isInteractable()) {
            if (clicked instanceof BlockDataImpl.Notes data) {
                data.setNote(new Note((data.getNote().getId() + 1) % 25));
                b.world().setAt(b.x(), b.y(), b.z(), data, false);
                play(server, b);
            } else {
                server.print(p.getName() + " uses the " + lower(clicked.getMaterial()));
            }
            return;
        }
        if (e.useItemInHand() == Event.Result.DENY || item == null) return;
        if (item.getType().isBlock()) place(server, p, b, face, item);
        else eat(server, p, item);
    }

    /** A right click on the air: the event, then the held item's own use. */
    static void useAir(StandInServer server, PlayerImpl p) {
        ItemStack held = p.inventory.getItemInMainHand();
        ItemStack item = held.getType().isAir() ? null : held;
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(e);
        if (e.useItemInHand() == Event.Result.DENY || item == null) {
            server.print(p.getName() + " uses nothing");
            return;
        }
        if (!eat(server, p, item)) server.print(p.getName() + " uses the " + lower(item.getType()));
    }

    private static boolean eat(StandInServer server, PlayerImpl p, ItemStack item) {
        // Food goes at once here: there is no eating time, no hunger check, and a creative player
        // also loses one. In vanilla, eating takes 32 ticks, a full player can eat only the few
        // always-edible foods, and creative players keep their food.
        if (!item.getType().isEdible()) return false;
        PlayerItemConsumeEvent c = new PlayerItemConsumeEvent(p, item.clone(), EquipmentSlot.HAND);
        server.getPluginManager().callEvent(c);
        if (c.isCancelled()) return true;
        item.setAmount(item.getAmount() - 1);
        p.inventory.setItemInMainHand(item);
        server.print(p.getName() + " eats " + lower(item.getType()));
        return true;
    }

    /** Placing the held block against a face, or into a replaceable block. */
    private static void place(StandInServer server, PlayerImpl p, BlockImpl clicked, BlockFace face, ItemStack item) {
        BlockImpl at = clicked.isReplaceable() && !clicked.getType().isAir() ? clicked : clicked.getRelative(face);
        if (!at.isReplaceable() || at.y() < WorldImpl.MIN || at.y() >= WorldImpl.MAX) {
            server.print(p.getName() + " can't place " + lower(item.getType()) + " there");
            return;
        }
        BlockState replaced = at.getState();
        BlockDataImpl placed = BlockDataImpl.of(item.getType());
        if (placed instanceof BlockDataImpl.Notes n) n.setInstrument(instrument(at));
        at.world().setAt(at.x(), at.y(), at.z(), placed, false);
        BlockPlaceEvent e = new BlockPlaceEvent(at, replaced, clicked, item, p, true, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled() || !e.canBuild()) {
            replaced.update(true, false);
            server.print(p.getName() + " can't place " + lower(item.getType()) + " there");
            return;
        }
        if (p.gameMode != GameMode.CREATIVE) {
            item.setAmount(item.getAmount() - 1);
            p.inventory.setItemInMainHand(item);
        }
        physics(server, at);
        server.print(p.getName() + " placed " + at.getBlockData().getAsString() + " at " + at);
    }

    /** A left click on a block: the event, then a note block plays. */
    static void click(StandInServer server, PlayerImpl p, BlockImpl b, BlockFace face) {
        ItemStack held = p.inventory.getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, held.getType().isAir() ? null : held, b,
            face, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(e);
        if (e.useInteractedBlock() != Event.Result.DENY && b.getType() == Material.NOTE_BLOCK && p.gameMode != GameMode.CREATIVE) {
            play(server, b);
        }
    }

    /** Digging until the block is gone or the ticks run out; creative breaks at once. */
    static void dig(StandInServer server, PlayerImpl p, BlockImpl b, int most) {
        ItemStack tool = p.inventory.getItemInMainHand();
        BlockDamageEvent e = new BlockDamageEvent(p, b, tool, p.gameMode == GameMode.CREATIVE);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print(p.getName() + " can't dig " + b);
            return;
        }
        if (e.getInstaBreak() || p.gameMode == GameMode.CREATIVE) {
            server.print(p.getName() + (p.breakBlock(b) ? " broke " : " could not break ") + b + " at once");
            return;
        }
        BlockDataImpl was = (BlockDataImpl) b.getBlockData();
        double progress = 0;
        for (int t = 1; t <= most; t++) {
            server.tick();
            if (b.getType() != was.material) {
                server.print(p.getName() + " broke " + b + " after " + t + " ticks");
                return;
            }
            progress += perTick(p, was.material, p.inventory.getItemInMainHand());
            if (progress >= 1) {
                boolean broke = p.breakBlock(b);
                server.print(p.getName() + (broke ? " broke " : " could not break ") + b + " after " + t + " ticks");
                return;
            }
        }
        server.getPluginManager().callEvent(new BlockDamageAbortEvent(p, b, p.inventory.getItemInMainHand()));
        server.print(p.getName() + " stops digging " + b + " after " + most + " ticks");
    }

    /** Vanilla dig progress a tick: tool speed and efficiency, haste, mining fatigue, ground. */
    private static double perTick(PlayerImpl p, Material m, ItemStack tool) {
        if (m.hardness() < 0) return 0;
        if (m.hardness() == 0) return 1;
        String t = tool.getType().name();
        boolean right = !m.preferredTool().equals("NONE") && t.endsWith("_" + m.preferredTool());
        double speed = 1;
        if (right) {
            speed = t.startsWith("WOODEN") ? 2 : t.startsWith("STONE") ? 4 : t.startsWith("IRON") ? 6
                : t.startsWith("DIAMOND") ? 8 : t.startsWith("NETHERITE") ? 9 : t.startsWith("GOLDEN") ? 12 : 1;
            int eff = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
            if (eff > 0) speed += eff * eff + 1;
        }
        PotionEffect haste = p.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) speed *= 1 + 0.2 * (haste.getAmplifier() + 1);
        PotionEffect tired = p.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (tired != null) speed *= switch (tired.getAmplifier()) {
            case 0 -> 0.3;
            case 1 -> 0.09;
            case 2 -> 0.0027;
            default -> 0.00081;
        };
        // Only the airborne penalty is applied. In vanilla, digging with the head under water and
        // no aqua affinity also divides speed by 5.
        if (!p.isOnGround()) speed /= 5;
        // Any pickaxe counts as harvesting here. In vanilla, the pickaxe's tier must be high
        // enough, so a wooden pickaxe gets the slower divisor of 100 on iron or diamond ore.
        boolean harvests = !m.needsPickaxe() || t.endsWith("_PICKAXE");
        return speed / m.hardness() / (harvests ? 30 : 100);
    }

    /** What a block drops when broken with a tool: stone gives cobblestone, grass dirt; pickaxe blocks need one. */
    static ItemStack drop(Material m, ItemStack tool) {
        // Any pickaxe gets the drop here, and there is no silk touch or fortune.
        if (m.needsPickaxe() && (tool == null || !tool.getType().name().endsWith("_PICKAXE"))) return null;
        Material item = switch (m) {
            case STONE -> Material.COBBLESTONE;
            case DEEPSLATE -> Material.COBBLED_DEEPSLATE;
            case GRASS_BLOCK -> Material.DIRT;
            case BARRIER, LIGHT, SHORT_GRASS, TALL_GRASS -> null;
            // Most blocks drop themselves here. In vanilla, diamond ore drops a diamond rather
            // than the ore, and glass drops nothing without silk touch, whereas here both drop the
            // block.
            default -> m.isItem() ? m : null;
        };
        return item == null ? null : new ItemStack(item);
    }

    // ---- the world ------------------------------------------------------------------------------

    /** Primed TNT at a place: the blocks a blast of that power reaches go, unless a listener keeps them. */
    static void explode(StandInServer server, WorldImpl w, Location at, float power) {
        EntityImpl tnt = new EntityImpl(w, at, "tnt", 0.98, 0.98);
        w.add(tnt);
        ExplosionPrimeEvent prime = new ExplosionPrimeEvent(tnt, power, false);
        server.getPluginManager().callEvent(prime);
        if (prime.isCancelled()) {
            tnt.remove();
            server.print("The TNT at " + at + " fizzles out");
            return;
        }
        float r = prime.getRadius();
        Random random = new Random(at.getBlockX() * 31L + at.getBlockY() * 17L + at.getBlockZ());
        List<org.bukkit.block.Block> reach = new ArrayList<>();
        int n = (int) Math.ceil(r);
        // Each block in the sphere is tested on its own with one random draw, seeded from the
        // blast's block position, so the same spot always takes the same blocks. Vanilla instead
        // casts rays outward from the centre, and each ray loses strength to every block it
        // passes.
        for (int x = -n; x <= n; x++) for (int y = -n; y <= n; y++) for (int z = -n; z <= n; z++) {
            BlockImpl b = w.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
            double d = b.getLocation().add(0.5, 0.5, 0.5).distance(at);
            Material m = b.getType();
            if (d > r || m.isAir() || m == Material.WATER || m == Material.LAVA) continue;
            if (r * (0.7 + 0.6 * random.nextDouble()) - 0.75 * Math.max(0, d - 0.5) - (m.resistance() + 0.3) * 0.3 > 0) reach.add(b);
        }
        EntityExplodeEvent e = new EntityExplodeEvent(tnt, at, reach, 1f / r);
        server.getPluginManager().callEvent(e);
        tnt.remove();
        if (e.isCancelled()) {
            server.print("The explosion at " + at + " is called off");
            return;
        }
        for (org.bukkit.block.Block b : e.blockList()) {
            ItemStack drop = drop(b.getType(), new ItemStack(Material.DIAMOND_PICKAXE));
            b.setType(Material.AIR, true);
            if (drop != null && random.nextFloat() < e.getYield()) w.dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), drop);
        }
        server.print("The explosion at " + at + " took " + e.blockList().size() + " blocks");
    }

    /** A piston at a block facing a side pushes the row in front, or pulls the block beyond its head. */
    static void piston(StandInServer server, BlockImpl piston, BlockFace face, boolean push) {
        if (piston.getType() != Material.PISTON && piston.getType() != Material.STICKY_PISTON) {
            piston.world().setAt(piston.x(), piston.y(), piston.z(),
                BlockDataImpl.parse("minecraft:sticky_piston[facing=" + lower(face) + "]"), false);
        }
        List<org.bukkit.block.Block> moved = new ArrayList<>();
        BlockFace way = push ? face : face.getOppositeFace();
        // No piston head is placed and the piston block is not marked extended. Slime and honey
        // blocks do not drag their neighbours along. In vanilla, both happen.
        if (push) {
            for (BlockImpl b = piston.getRelative(face); !b.isReplaceable(); b = b.getRelative(face)) {
                if (b.getType().immovable() || b.getType().hardness() < 0 || moved.size() == 12) {
                    server.print("The piston at " + piston + " can't move that");
                    return;
                }
                moved.add(b);
            }
        } else {
            // The block two ahead is pulled whatever the piston type. In vanilla, only a sticky
            // piston pulls, and a normal piston just retracts its head.
            BlockImpl b = piston.getRelative(face).getRelative(face);
            if (!b.isReplaceable() && !b.getType().immovable() && b.getType().hardness() >= 0) moved.add(b);
        }
        org.bukkit.event.block.BlockPistonEvent e = push ? new BlockPistonExtendEvent(piston, moved, way)
            : new BlockPistonRetractEvent(piston, moved, way);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print("The piston at " + piston + " does not move");
            return;
        }
        List<BlockDataImpl> data = new ArrayList<>();
        for (org.bukkit.block.Block b : moved) data.add((BlockDataImpl) b.getBlockData());
        for (org.bukkit.block.Block b : moved) ((BlockImpl) b).world().setAt(b.getX(), b.getY(), b.getZ(), BlockDataImpl.of(Material.AIR), false);
        List<BlockImpl> to = new ArrayList<>();
        for (int i = 0; i < moved.size(); i++) {
            BlockImpl dest = ((BlockImpl) moved.get(i)).getRelative(way);
            dest.world().setAt(dest.x(), dest.y(), dest.z(), data.get(i), false);
            to.add(dest);
        }
        for (BlockImpl b : to) physics(server, b);
        server.print("The piston at " + piston + (push ? " pushed " : " pulled ") + moved.size() + " blocks");
    }

    /** An entity takes a block away (an enderman) or breaks it (a wither), unless a listener says no. */
    static void change(StandInServer server, EntityImpl by, BlockImpl b) {
        EntityChangeBlockEvent e = new EntityChangeBlockEvent(by, b, BlockDataImpl.of(Material.AIR));
        String was = b.getBlockData().getAsString();
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print("The " + by.kind() + " may not take " + was + " at " + b + "; it is " + b.getBlockData().getAsString());
        } else {
            b.setType(Material.AIR, true);
            server.print("The " + by.kind() + " took " + was + " at " + b);
        }
        by.remove();
    }

    /** A falling block lands in a cell and becomes that block, unless a listener says no. */
    static void fall(StandInServer server, BlockImpl b, Material m) {
        EntityImpl.Falling f = new EntityImpl.Falling(b.world(), b.getLocation().add(0.5, 0, 0.5), BlockDataImpl.of(m));
        b.world().add(f);
        EntityChangeBlockEvent e = new EntityChangeBlockEvent(f, b, f.data.clone());
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) {
            b.setBlockData(f.data, true);
            server.print("A falling " + lower(m) + " landed at " + b);
        } else {
            server.print("A falling " + lower(m) + " did not land at " + b);
        }
        f.remove();
    }

    // ---- crafting and smelting ------------------------------------------------------------------

    /** The hotbar as a 3 by 3 grid: the recipe's result, if the event leaves it, goes to the player. */
    static void craft(StandInServer server, PlayerImpl p) {
        ItemStack[] grid = new ItemStack[9];
        for (int i = 0; i < 9; i++) grid[i] = p.inventory.getItem(i);
        Recipe r = server.recipes().craft(grid);
        InventoryImpl.Crafting table = new InventoryImpl.Crafting(grid, r);
        server.getPluginManager().callEvent(new PrepareItemCraftEvent(table));
        ItemStack result = table.getResult();
        if (InventoryImpl.empty(result)) {
            server.print(p.getName() + " crafts nothing");
            return;
        }
        // Every non-empty hotbar slot loses one item, including slots the recipe did not use, and
        // there are no leftovers. In vanilla, only the ingredients are used up, and containers
        // remain: for example, the milk buckets in a cake recipe come back as empty buckets.
        for (int i = 0; i < 9; i++) {
            ItemStack s = p.inventory.getItem(i);
            if (s != null) {
                s.setAmount(s.getAmount() - 1);
                p.inventory.setItem(i, s);
            }
        }
        give(p, result);
        server.print(p.getName() + " crafted " + result);
    }

    /** The held stack goes into the furnace the player looks at, with coal; the smelted item comes out. */
    static void smelt(StandInServer server, PlayerImpl p) {
        ItemStack held = p.inventory.getItemInMainHand();
        org.bukkit.block.Block furnace = p.getTargetBlockExact(5);
        if (furnace == null || furnace.getType() != Material.FURNACE || held.getType().isAir()) {
            server.print(p.getName() + " must look at a furnace with something in hand");
            return;
        }
        InventoryImpl.Furnace inv = ((BlockImpl) furnace).world().furnace(furnace);
        ItemStack one = held.clone();
        one.setAmount(1);
        inv.setSmelting(one);
        inv.setFuel(new ItemStack(Material.COAL));
        try {
            FurnaceBurnEvent burn = new FurnaceBurnEvent(furnace, new ItemStack(Material.COAL), 1600);
            server.getPluginManager().callEvent(burn);
            if (burn.isCancelled()) {
                server.print("The furnace does not light");
                return;
            }
            CookingRecipe<?> r = server.recipes().cook(FurnaceRecipe.class, one);
            if (r == null) {
                server.print("Nothing smelts from " + one);
                return;
            }
            // Smelting finishes at once here, and the coal is set and then removed without being
            // burnt down. In vanilla, a furnace takes 200 ticks per item, and one coal lasts 1600
            // ticks, enough for 8 items.
            FurnaceSmeltEvent smelt = new FurnaceSmeltEvent(furnace, one, r.getResult());
            server.getPluginManager().callEvent(smelt);
            if (smelt.isCancelled()) {
                server.print("The furnace does not smelt " + one);
                return;
            }
            held.setAmount(held.getAmount() - 1);
            p.inventory.setItemInMainHand(held);
            give(p, smelt.getResult());
            server.print(p.getName() + " smelted " + one + " into " + smelt.getResult());
        } finally {
            inv.setSmelting(null);
            inv.setFuel(null);
        }
    }

    /** Into the inventory; what does not fit drops at the player's feet. */
    static void give(PlayerImpl p, ItemStack item) {
        p.inventory.addItem(item).values().forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest));
    }

    /** A middle click on a block: its item is selected from the hotbar or storage, or given in creative. */
    static void pick(StandInServer server, PlayerImpl p, BlockImpl b) {
        io.papermc.paper.event.player.PlayerPickBlockEvent e = new io.papermc.paper.event.player.PlayerPickBlockEvent(p, b);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled() && b.getType().isItem()) {
            InventoryImpl.Player inv = p.inventory;
            int found = -1;
            for (int s = 0; s < 36 && found < 0; s++) {
                ItemStack i = inv.getItem(s);
                if (i != null && i.getType() == b.getType() && !i.hasItemMeta()) found = s;
            }
            if (found >= 0 && found < 9) inv.setHeldItemSlot(found);
            else if (found >= 9) {
                ItemStack there = inv.getItem(inv.held);
                inv.setItem(inv.held, inv.getItem(found));
                inv.setItem(found, there);
            } else if (p.gameMode == GameMode.CREATIVE) {
                inv.setItem(inv.held, new ItemStack(b.getType()));
            }
        }
        ItemStack now = p.inventory.getItemInMainHand();
        server.print(p.getName() + " holds slot " + p.inventory.held + ": " + (now.getType().isAir() ? "nothing" : now));
    }

    static String lower(Enum<?> e) { return e.name().toLowerCase(Locale.ROOT); }
}

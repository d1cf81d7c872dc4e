// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls, and the materials its jobs meet. Vanilla hardness and blast resistance are kept for
// the stand-in server's digging and explosions.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Blocks and items. Flags: B block, I item, S solid, R replaceable, A air, X interactable, E edible,
 * G falls, P needs a pickaxe to drop, M can't be moved by pistons, T one to a stack; the preferred
 * tool is p pickaxe, a axe, s shovel.
 */
public enum Material {
    AIR(0, 0, "BRA"), CAVE_AIR(0, 0, "BRA"), VOID_AIR(0, 0, "BRA"),
    WATER(100, 100, "BR"), LAVA(100, 100, "BR"),
    BEDROCK(-1, 3600000, "BISM"), STONE(1.5, 6, "BISPp"), COBBLESTONE(2, 6, "BISPp"),
    DEEPSLATE(3, 6, "BISPp"), COBBLED_DEEPSLATE(3.5, 6, "BISPp"), GRANITE(1.5, 6, "BISPp"),
    DIRT(0.5, 0.5, "BISs"), GRASS_BLOCK(0.6, 0.6, "BISs"), SHORT_GRASS(0, 0, "BIR"), TALL_GRASS(0, 0, "BIR"),
    SAND(0.5, 0.5, "BISGs"), RED_SAND(0.5, 0.5, "BISGs"), GRAVEL(0.6, 0.6, "BISGs"), CLAY(0.6, 0.6, "BISs"),
    OBSIDIAN(50, 1200, "BISPMp"), NETHERRACK(0.4, 0.4, "BISPp"), GLASS(0.3, 0.3, "BIS"),
    GLOWSTONE(0.3, 0.3, "BIS"), SOUL_SAND(0.5, 0.5, "BISs"), PACKED_ICE(0.5, 0.5, "BISp"),
    BONE_BLOCK(2, 2, "BISPp"), HAY_BLOCK(0.5, 0.5, "BIS"), PUMPKIN(1, 1, "BISXa"),
    SEA_LANTERN(0.3, 0.3, "BIS"), WHITE_WOOL(0.8, 0.8, "BIS"),
    COAL_ORE(3, 3, "BISPp"), IRON_ORE(3, 3, "BISPp"), DIAMOND_ORE(4.5, 3, "BISPp"),
    DEEPSLATE_DIAMOND_ORE(4.5, 3, "BISPp"), REDSTONE_ORE(3, 3, "BISPXp"),
    IRON_BLOCK(5, 6, "BISPp"), GOLD_BLOCK(3, 6, "BISPp"), DIAMOND_BLOCK(5, 6, "BISPp"),
    EMERALD_BLOCK(5, 6, "BISPp"), COAL_BLOCK(5, 6, "BISPp"), REDSTONE_BLOCK(5, 6, "BISPp"),
    OAK_LOG(2, 2, "BISa"), OAK_PLANKS(2, 3, "BISa"), SPRUCE_PLANKS(2, 3, "BISa"), BIRCH_PLANKS(2, 3, "BISa"),
    OAK_SLAB(2, 3, "BISa"), DARK_OAK_SLAB(2, 3, "BISa"), OAK_STAIRS(2, 3, "BISXa"), OAK_FENCE(2, 3, "BISXa"),
    NOTE_BLOCK(0.8, 0.8, "BISXa"), JUKEBOX(2, 6, "BISXa"), CRAFTING_TABLE(2.5, 2.5, "BISXa"),
    FURNACE(3.5, 3.5, "BISXPMp"), BLAST_FURNACE(3.5, 3.5, "BISXPMp"), SMOKER(3.5, 3.5, "BISXPMp"),
    CHEST(2.5, 2.5, "BISXMa"), BARREL(2.5, 2.5, "BISXMa"), PISTON(1.5, 1.5, "BISp"),
    STICKY_PISTON(1.5, 1.5, "BISp"), TNT(0, 0, "BIS"), BARRIER(-1, 3600000.8, "BISM"),
    LIGHT(-1, 3600000.8, "BIRM"), COMPOSTER(0.6, 0.6, "BISXa"), LECTERN(2.5, 2.5, "BISXMa"),
    CAMPFIRE(2, 2, "BISXa"), STONECUTTER(3.5, 3.5, "BISXPp"), DISPENSER(3.5, 3.5, "BISXPMp"),
    HOPPER(3, 4.8, "BISXPMp"), BREWING_STAND(0.5, 0.5, "BISXPMp"), BEACON(3, 3, "BISXM"),
    OBSERVER(3, 3, "BISPp"), LEVER(0.5, 0.5, "BIX"), TORCH(0, 0, "BI"),
    ZOMBIE_HEAD(1, 1, "BI"), SKELETON_SKULL(1, 1, "BI"), CREEPER_HEAD(1, 1, "BI"), DRAGON_HEAD(1, 1, "BI"),
    WITHER_SKELETON_SKULL(1, 1, "BI"), PIGLIN_HEAD(1, 1, "BI"), PLAYER_HEAD(1, 1, "BI"),
    WOODEN_PICKAXE(0, 0, "IT"), STONE_PICKAXE(0, 0, "IT"), IRON_PICKAXE(0, 0, "IT"), GOLDEN_PICKAXE(0, 0, "IT"),
    DIAMOND_PICKAXE(0, 0, "IT"), NETHERITE_PICKAXE(0, 0, "IT"),
    WOODEN_AXE(0, 0, "IT"), STONE_AXE(0, 0, "IT"), IRON_AXE(0, 0, "IT"), GOLDEN_AXE(0, 0, "IT"),
    DIAMOND_AXE(0, 0, "IT"), NETHERITE_AXE(0, 0, "IT"),
    WOODEN_SHOVEL(0, 0, "IT"), STONE_SHOVEL(0, 0, "IT"), IRON_SHOVEL(0, 0, "IT"), GOLDEN_SHOVEL(0, 0, "IT"),
    DIAMOND_SHOVEL(0, 0, "IT"), NETHERITE_SHOVEL(0, 0, "IT"),
    WOODEN_HOE(0, 0, "IT"), IRON_HOE(0, 0, "IT"), DIAMOND_HOE(0, 0, "IT"),
    WOODEN_SWORD(0, 0, "IT"), IRON_SWORD(0, 0, "IT"), DIAMOND_SWORD(0, 0, "IT"), SHEARS(0, 0, "IT"),
    COAL(0, 0, "I"), CHARCOAL(0, 0, "I"), IRON_INGOT(0, 0, "I"), GOLD_INGOT(0, 0, "I"), COPPER_INGOT(0, 0, "I"),
    DIAMOND(0, 0, "I"), EMERALD(0, 0, "I"), REDSTONE(0, 0, "I"), RAW_IRON(0, 0, "I"), STICK(0, 0, "I"),
    PAPER(0, 0, "I"), BOOK(0, 0, "I"), LEATHER(0, 0, "I"), SUGAR_CANE(0, 0, "I"), APPLE(0, 0, "IE"),
    BREAD(0, 0, "IE"), NAME_TAG(0, 0, "I"), SADDLE(0, 0, "IT"), LEAD(0, 0, "I"), BUCKET(0, 0, "I");

    private final double hardness;
    private final double resistance;
    private final String flags;

    Material(double hardness, double resistance, String flags) {
        this.hardness = hardness;
        this.resistance = resistance;
        this.flags = flags;
    }

    private boolean has(char flag) { return flags.indexOf(flag) >= 0; }

    public boolean isBlock() { return has('B'); }

    public boolean isItem() { return has('I'); }

    public boolean isSolid() { return has('S'); }

    public boolean isAir() { return has('A'); }

    public boolean isInteractable() { return has('X'); }

    public boolean isEdible() { return has('E'); }

    public int getMaxStackSize() { return has('T') ? 1 : 64; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return standin.BlockDataImpl.of(this);
    }

    /** The stand-in server's vanilla facts: hardness (-1 unbreakable), blast resistance. */
    public double hardness() { return hardness; }

    public double resistance() { return resistance; }

    /** Whether the block can be replaced by placing into it, as air, water and grass can. */
    public boolean replaceable() { return has('R'); }

    public boolean falls() { return has('G'); }

    public boolean needsPickaxe() { return has('P'); }

    public boolean immovable() { return has('M'); }

    /** The kind of tool that digs it fastest: PICKAXE, AXE, SHOVEL or NONE. */
    public String preferredTool() {
        return has('p') ? "PICKAXE" : has('a') ? "AXE" : has('s') ? "SHOVEL" : "NONE";
    }
}

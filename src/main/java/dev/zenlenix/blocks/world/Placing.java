/*
 * Handles placing cataloged items as custom blocks or furniture, clicks on those placed objects,
 * and keeps vanilla placements and falling blocks out of furniture cells. onInteract handles seats
 * and click scripts first, then decides whether a right click places, and calls place. place picks
 * the target cells and orientation, then calls allowed. allowed fires a synthetic place event that
 * other plugins can veto. The static field ours marks that event so onVanillaPlace doesn't cancel
 * it, and it is restored afterwards so nested calls keep the outer value.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.blocks.def.BlockDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;

/**
 * Placing custom blocks and furniture from their items, handling clicks on them,
 * and keeping vanilla placements and falling blocks out of furniture.
 */
final class Placing implements Listener {

    // The placement event we are firing ourselves, so our own listener lets it through.
    private static BlockPlaceEvent ours;

    /**
     * Compared by identity, so only the exact event object being fired counts.
     */
    static boolean isOurs(BlockPlaceEvent e) { return e == ours; }

    private final Core core;

    Placing(Core core) { this.core = core; }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onVanillaPlace(BlockPlaceEvent e) {
        if (isOurs(e)) return;
        // Any item with a catalog name is never placed by vanilla. Such items are placed only
        // through onInteract.
        if (Items.nameOf(e.getItemInHand()) != null) {
            e.setCancelled(true);
            return;
        }
        // No vanilla block may go into a cell taken by furniture.
        List<BlockState> all = e instanceof BlockMultiPlaceEvent m
                ? m.getReplacedBlockStates() : List.of(e.getBlockReplacedState());
        for (BlockState st : all) {
            if (core.furniture.occupied(st.getBlock())) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLand(EntityChangeBlockEvent e) {
        // Applies only when something non-air would land in a furniture cell that holds no custom
        // block. Only falling blocks whose material has an item form are turned into a dropped
        // item.
        if (!e.getTo().isAir() && core.furniture.occupied(e.getBlock())
                && core.blocks.nameAt(e.getBlock()) == null) {
            // A falling block landing inside a piece drops as an item instead.
            e.setCancelled(true);
            if (e.getEntity() instanceof FallingBlock f
                    && f.getBlockData().getMaterial().isItem()) {
                f.remove();
                f.getWorld().dropItemNaturally(f.getLocation(),
                        new ItemStack(f.getBlockData().getMaterial()));
            }
        }
    }

    // --- placing a cataloged item ---

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent e) {
        // Only right clicks on a block are handled.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        Block clicked = e.getClickedBlock();
        Player p = e.getPlayer();
        // A null hand is treated as the main hand.
        EquipmentSlot hand = e.getHand() == null ? EquipmentSlot.HAND : e.getHand();

        // Clicks on our blocks and furniture: seats first, then the click script.
        boolean sneakingWithItem = p.isSneaking()
                && (has(p.getInventory().getItemInMainHand()) || has(p.getInventory().getItemInOffHand()));
        String blockName = core.blocks.nameAt(clicked);
        Furniture.Piece piece = blockName == null ? core.furniture.byPart(clicked) : null;
        // Clicks are handled only for the main-hand event, so they don't run twice per click.
        // Spectators are excluded.
        if ((blockName != null || piece != null) && !sneakingWithItem
                && hand == EquipmentSlot.HAND && p.getGameMode() != GameMode.SPECTATOR) {
            // If an earlier listener denied block use, seats and click scripts are skipped.
            boolean denied = e.useInteractedBlock() == Event.Result.DENY;
            if (piece != null && !denied
                    && core.seats.click(p, piece, hitPoint(p, clicked))) {
                e.setUseInteractedBlock(Event.Result.DENY);
                e.setUseItemInHand(Event.Result.DENY);
                return;
            }
            // The click script of a custom block can cancel the interaction.
            BlockDef d = core.blocks.get(blockName);
            if (d != null && !denied
                    && !core.fire("custom block click", d, clicked.getLocation(), p, Map.of())) {
                e.setUseInteractedBlock(Event.Result.DENY);
                e.setUseItemInHand(Event.Result.DENY);
                return;
            }
        }

        ItemStack item = e.getItem();
        String name = Items.nameOf(item);
        // Custom blocks never get vanilla block use. A plain item in hand is still used, through
        // notes.useItemOnly, unless either use was denied. A cataloged item or an empty hand only
        // loses block use, so placement below can still happen.
        if (blockName != null && !sneakingWithItem) {
            // Our blocks take no vanilla interaction; a plain item in hand is still used.
            if (name == null && has(item)) {
                if (e.useItemInHand() != Event.Result.DENY && e.useInteractedBlock() != Event.Result.DENY) core.notes.useItemOnly(p);
                else e.setUseInteractedBlock(Event.Result.DENY);
            } else {
                e.setUseInteractedBlock(Event.Result.DENY);
            }
        }

        // Only cataloged items whose use isn't denied go on to placement.
        if (name == null || e.useItemInHand() == Event.Result.DENY) return;
        // A non-sneaking click on an interactable vanilla block, such as a chest, uses that block
        // instead of placing. Block use must not be denied.
        if (!p.isSneaking() && usable(clicked, blockName) && e.useInteractedBlock() != Event.Result.DENY) return;
        // From here on, the item's own vanilla use is always denied.
        e.setUseItemInHand(Event.Result.DENY);
        if (p.getGameMode() == GameMode.ADVENTURE || p.getGameMode() == GameMode.SPECTATOR) return;

        BlockDef d = core.blocks.get(name);
        // Placing needs both the definition and its model to be known to HyperBenchApi. Otherwise
        // the player gets a message and nothing is placed.
        if (d == null || !HyperBenchApi.get().hasModel(d.model)) {
            p.sendMessage("§cThis block can't be placed now: the server has no "
                    + (d == null ? "block '" + name : "model '" + d.model) + "'.");
            return;
        }
        place(d, p, clicked, e.getBlockFace(), item, hand);
    }

    private static boolean has(ItemStack s) {
        return s != null && s.getType() != Material.AIR;
    }

    // Where the player's aim hits a block, or the clicked block's center if the ray trace misses.
    private static Location hitPoint(Player p, Block clicked) {
        // The ray reaches 6 blocks and can hit a different point than the clicked block's center.
        RayTraceResult hit = p.rayTraceBlocks(6.0);
        return hit != null && hit.getHitBlock() != null
                ? hit.getHitPosition().toLocation(p.getWorld())
                : clicked.getLocation().add(0.5, 0.5, 0.5);
    }

    private boolean usable(Block b, String customName) {
        // Custom blocks never count as usable. The listed materials are treated as not usable even
        // when the material reports itself interactable, so a click on them places the item.
        if (customName != null) return false;
        String m = b.getType().name();
        return b.getType().isInteractable() && !m.endsWith("_STAIRS") && !m.endsWith("_FENCE")
                && !m.equals("IRON_DOOR") && !m.equals("IRON_TRAPDOOR") && !m.endsWith("REDSTONE_ORE")
                && !m.equals("TNT") && !m.equals("PUMPKIN") && !m.equals("BARRIER")
                && !m.equals("LIGHT") && !m.equals("MOVING_PISTON") && !m.equals("REDSTONE_WIRE");
    }

    private void place(BlockDef d, Player p, Block clicked, BlockFace side, ItemStack item, EquipmentSlot hand) {
        // Clicking a replaceable non-air block, such as grass, places into that cell instead of
        // beside it.
        boolean inIt = Compat.replaceable(clicked) && !clicked.getType().isAir();
        Block at = inIt ? clicked : clicked.getRelative(side);
        World w = at.getWorld();
        // The maximum height is exclusive. The border is tested at the cell's horizontal center.
        if (at.getY() < w.getMinHeight() || at.getY() >= w.getMaxHeight()
                || !w.getWorldBorder().isInside(at.getLocation().add(0.5, 0, 0.5))) return;

        float yaw = 0;
        BlockDef.Face face = null;
        List<Block> cells;
        if (d.isBlock()) {
            // A custom block needs a replaceable cell free of furniture and with no blocking
            // entity in it.
            if (!Compat.replaceable(at) || core.furniture.occupied(at)) return;
            cells = List.of(at);
            if (blocked(at)) return;
        } else {
            // Placing into the clicked cell counts as placing against its top face.
            BlockFace against = inIt ? BlockFace.UP : side;
            face = against == BlockFace.UP ? BlockDef.Face.FLOOR
                    : against == BlockFace.DOWN ? BlockDef.Face.CEILING : BlockDef.Face.WALL;
            if (!d.faces.contains(face)) {
                // A floor-only piece clicked against a wall still goes on the floor
                // when there is solid ground below.
                if (face == BlockDef.Face.WALL && d.faces.contains(BlockDef.Face.FLOOR)
                        && at.getRelative(BlockFace.DOWN).getType().isSolid()) {
                    face = BlockDef.Face.FLOOR;
                } else return;
            }
            // Wall pieces take their yaw from the clicked side. Other pieces use the player's yaw
            // turned 180 degrees, snapped to the definition's rotations.
            yaw = face == BlockDef.Face.WALL ? yaw(against)
                    : Turn.snap(p.getLocation().getYaw() + 180, d.rotations);
            // A non-null reason from whyNot means the piece can't go there, and placement stops
            // without a message.
            if (core.furniture.whyNot(d, at, yaw, face) != null) return;
            cells = core.furniture.cells(d, at, yaw, face);
            // Only barrier hitboxes are checked for entities standing in their cells.
            if (d.hitbox.kind() == BlockDef.HitboxKind.BARRIER
                    && cells.stream().anyMatch(this::blocked)) return;
        }

        // The world is changed only after allowed passes.
        if (!allowed(d, p, cells, clicked, item, hand)) return;
        if (d.isBlock()) core.notes.put(at, core.blocks.dataOf(d.name));
        else core.furniture.place(d, at, yaw, face);
        core.placeSound(d, at);

        // Use up one item outside creative mode.
        if (p.getGameMode() != GameMode.CREATIVE) {
            // The stack is read again from the hand that was used, and its amount is reduced by
            // one.
            ItemStack held = hand == EquipmentSlot.OFF_HAND
                    ? p.getInventory().getItemInOffHand() : p.getInventory().getItemInMainHand();
            held.setAmount(held.getAmount() - 1);
            if (hand == EquipmentSlot.OFF_HAND) p.getInventory().setItemInOffHand(held);
            else p.getInventory().setItemInMainHand(held);
        }
        if (hand == EquipmentSlot.OFF_HAND) p.swingOffHand(); else p.swingMainHand();
    }

    /**
     * Maps the clicked wall side to a yaw. SOUTH and every non-horizontal side map to 0.
     */
    private static float yaw(BlockFace side) {
        return switch (side) {
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> 270;
            default -> 0;
        };
    }

    private boolean blocked(Block b) {
        for (Entity e : b.getWorld().getNearbyEntities(BoundingBox.of(b))) {
            // Only living entities and vehicles that are not dead can block a cell. Spectating
            // players and marker armor stands never block.
            if ((!(e instanceof LivingEntity) && !(e instanceof Vehicle))
                    || e.isDead()) continue;
            if (e instanceof Player pl && pl.getGameMode() == GameMode.SPECTATOR) continue;
            if (e instanceof ArmorStand a && a.isMarker()) continue;
            return true;
        }
        return false;
    }

    /**
     * Fires a placement event for all cells with the new blocks briefly set, then
     * restores them; true if nothing cancelled it and the player is still online.
     */
    private boolean allowed(BlockDef d, Player p, List<Block> cells, Block against, ItemStack item, EquipmentSlot hand) {
        // Cells are set without physics: custom block data for a block, barriers for furniture.
        // Listeners then see the new blocks. The saved states are put back in the finally block
        // even if a listener throws.
        List<BlockState> before = new ArrayList<>();
        BlockData shown = d.isBlock()
                ? core.blocks.dataOf(d.name) : Material.BARRIER.createBlockData();
        for (Block b : cells) {
            before.add(b.getState());
            b.setBlockData(shown, false);
        }
        Block first = cells.get(0);
        boolean canBuild = canBuild(p, cells);
        // More than one cell fires a multi-place event. Otherwise a single-place event with the
        // hand fires.
        BlockPlaceEvent event = cells.size() > 1
                ? new BlockMultiPlaceEvent(before, against, item, p, canBuild)
                : new BlockPlaceEvent(first, before.get(0), against, item, p, canBuild, hand);
        // The outer value is kept so a placement fired from inside a listener doesn't leave ours
        // pointing at the wrong event.
        BlockPlaceEvent outer = ours;
        ours = event;
        boolean yes;
        try {
            Bukkit.getPluginManager().callEvent(event);
            // Because && short-circuits, the place script runs only when the event was neither
            // cancelled nor denied building.
            yes = !event.isCancelled() && event.canBuild()
                    && core.fire("custom block place", d, first.getLocation(), p, Map.of());
        } finally {
            ours = outer;
            for (BlockState s : before) s.update(true, false);
        }
        // The player may have gone offline during the handlers. In that case placement is refused.
        return yes && p.isOnline();
    }

    // Spawn protection: non-ops can't build within the spawn radius of the main world.
    private static boolean canBuild(Player p, List<Block> cells) {
        // Spawn protection is off when the radius is 0 or less, for ops, when the server has no
        // ops, or outside the first world. Distance is the larger of the x and z offsets. For
        // example, with spawn at (0,0) and radius 16, a cell at (16,-5) is refused and one at
        // (17,0) is allowed.
        int radius = Bukkit.getSpawnRadius();
        if (radius <= 0 || p.isOp() || Bukkit.getOperators().isEmpty()
                || !p.getWorld().equals(Bukkit.getWorlds().get(0))) return true;
        Location spawn = p.getWorld().getSpawnLocation();
        for (Block b : cells) {
            if (Math.max(Math.abs(b.getX() - spawn.getBlockX()),
                    Math.abs(b.getZ() - spawn.getBlockZ())) <= radius) return false;
        }
        return true;
    }
}

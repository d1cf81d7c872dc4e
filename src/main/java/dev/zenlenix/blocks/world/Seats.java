/*
 * Tracks which player sits on which seat of which furniture piece, keyed by the UUID of the item
 * display they ride. A click leads to sit, which picks the nearest free seat, fires the sit event,
 * then spawns, marks and records the vehicle. Dismounting, quitting, dying, removing the piece and
 * stop all drop the record and remove the vehicle, and most of them put the player back where they
 * sat down from. The map is the only record of occupancy, so every exit path removes the entry
 * before or as it removes the vehicle.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Sitting on furniture: a player is seated by riding a marked, non-persistent item display spawned
 * at the seat's position.
 */
final class Seats implements Listener {
    private final Core core;
    /**
     * Key of the byte flag set on every seat vehicle, which lets removeStray recognise leftover
     * vehicles that are no longer in byVehicle.
     */
    private final NamespacedKey mark;

    /**
     * One occupied seat: the piece, the 0-based index into the definition's seats, the rider's
     * UUID, the vehicle, and the rider's location at the moment they sat, which stand uses to put
     * them back.
     */
    private static final class Seat {
        final Furniture.Piece piece;
        final int index;
        final UUID player;
        final Entity vehicle;
        final Location from;

        Seat(Furniture.Piece piece, int index, Player player, Entity vehicle) {
            this.piece = piece;
            this.index = index;
            this.player = player.getUniqueId();
            this.vehicle = vehicle;
            this.from = player.getLocation();
        }
    }

    /**
     * Occupied seats by vehicle UUID; a seat counts as taken when any value has the same piece id
     * and index, so sit never puts two riders on one seat.
     */
    private final Map<UUID, Seat> byVehicle = new HashMap<>();

    // How far the seat vehicle is lowered; only versions before 1.20.2 need it.
    private final double drop;

    Seats(Core core) {
        this.core = core;
        this.mark = new NamespacedKey(core.plugin, "seat");
        // 0.25 on servers older than 1.20.2 and 0 otherwise; place subtracts it from every seat
        // height.
        this.drop = Compat.atLeast(1, 20, 2) ? 0.0 : 0.25;
    }

    void register() {
        // Listens to the dismount event under its Bukkit class name, and falls back to the Spigot
        // class name only when that listen reports failure; both route to onDismount.
        if (!Compat.listen(core.plugin, this, EventPriority.MONITOR, true,
                "org.bukkit.event.entity.EntityDismountEvent", this::onDismount)) {
            Compat.listen(core.plugin, this, EventPriority.MONITOR, true,
                    "org.spigotmc.event.entity.EntityDismountEvent", this::onDismount);
        }
        // Players still riding a marked seat vehicle that is not tracked are dismounted.
        for (Player p : Bukkit.getOnlinePlayers()) {
            strayVehicle(p);
        }
    }

    void stop() {
        // Iterates over a copy because leave removes entries from byVehicle; every rider is stood
        // back up.
        for (Seat s : new ArrayList<>(byVehicle.values())) {
            leave(s, true);
        }
    }

    /** Handles a click on a piece; returns whether the click was consumed. */
    boolean click(Player p, Furniture.Piece piece, Location near) {
        // A piece whose definition is not loaded does not consume the click.
        BlockDef d = core.blocks.get(piece.name);
        if (d == null) {
            return false;
        }
        // A cancelled click event still counts as consumed.
        if (!core.fire("custom block click", d, piece.middle(), p, Map.of())) {
            return true;
        }
        // Sneaking players do not sit.
        return !p.isSneaking() && sit(p, piece, near);
    }

    /**
     * Put the player on the free seat of this piece nearest to {@code near}, if there is one.
     * Returns whether the attempt was consumed.
     */
    boolean sit(Player p, Furniture.Piece piece, Location near) {
        BlockDef d = core.blocks.get(piece.name);
        // Refuses players already riding something or dead, definitions without seats, and pieces
        // whose display entity is gone; none of these consume the click.
        if (d == null || d.seats.isEmpty() || p.isInsideVehicle() || p.isDead() || !piece.display.isValid()) {
            return false;
        }
        // Nearest free seat by squared distance to near; e.g. seats 0.5 and 1.5 blocks away give
        // 0.25 and 2.25, so seat 0 wins, and seat 1 wins if seat 0 is taken. When every seat is
        // taken, best stays -1.
        int best = -1;
        double least = Double.MAX_VALUE;
        for (int i = 0; i < d.seats.size(); i++) {
            int index = i;
            if (byVehicle.values().stream().anyMatch(s -> s.piece.id.equals(piece.id) && s.index == index)) {
                continue;
            }
            double far = place(piece, d, i).distanceSquared(near);
            if (far < least) {
                least = far;
                best = i;
            }
        }
        if (best < 0) {
            return false;
        }
        // Fired before anything is spawned, so cancelling leaves nothing behind.
        if (!core.fire("custom block sit", d, piece.middle(), p, Map.of("seat", best + 1d))) {
            return true;
        }
        Location at = place(piece, d, best);
        // The vehicle takes the piece's yaw.
        at.setYaw(piece.yaw);

        ItemDisplay vehicle = p.getWorld().spawn(at, ItemDisplay.class);
        // Not saved with the chunk; the mark lets removeStray still recognise it if it lingers
        // untracked under a rider.
        vehicle.setPersistent(false);
        vehicle.getPersistentDataContainer().set(mark, PersistentDataType.BYTE, (byte) 1);
        byVehicle.put(vehicle.getUniqueId(), new Seat(piece, best, p, vehicle));

        // If mounting fails, the record and the vehicle are undone so the seat is free again, and
        // the click is not consumed.
        if (!vehicle.addPassenger(p)) {
            byVehicle.remove(vehicle.getUniqueId());
            vehicle.remove();
            return false;
        }
        return true;
    }

    private Location place(Furniture.Piece piece, BlockDef d, int index) {
        BlockDef.Offset o = d.seats.get(index);
        // Seat offsets are scaled by the block size and their x and z turned by the piece yaw;
        // e.g. offset (1, 0.5, 0) with size 1 and yaw 90 turns to x 0, z 1, and sits 0.5 minus
        // drop above the piece middle.
        double[] xz = Turn.point(o.x() * d.size, o.z() * d.size, piece.yaw);
        return piece.middle().add(xz[0], o.y() * d.size - drop, xz[1]);
    }

    private void onDismount(Event e, Class<?> type) {
        // The event class depends on the server, so the dismounted entity is read by reflection;
        // results that are not entities or not tracked are ignored.
        Object vehicle = Compat.call(Compat.method(type, "getDismounted"), e);
        Seat s = vehicle instanceof Entity v ? byVehicle.get(v.getUniqueId()) : null;
        if (s == null) {
            return;
        }
        // Removed at once so that stop, empty, onQuit and onDeath no longer see this seat while
        // the task is pending.
        byVehicle.remove(s.vehicle.getUniqueId());
        // The vehicle is removed a tick later, and the player is only put back if alive and not riding again.
        Bukkit.getScheduler().runTask(core.plugin, () -> {
            s.vehicle.remove();
            Player p = Bukkit.getPlayer(s.player);
            if (p != null && !p.isDead() && !p.isInsideVehicle()) {
                stand(p, s);
            }
        });
    }

    /** Put a dismounted player back where they sat down from, unless they are too far from the seat. */
    private void stand(Player p, Seat s) {
        // Squared distances: the player must be within 3 blocks of the vehicle, the sit-down spot
        // within 6 blocks of it, and both in the same world, or the player stays where they are.
        if (!p.getWorld().equals(s.from.getWorld())
                || p.getLocation().distanceSquared(s.vehicle.getLocation()) > 9
                || s.from.distanceSquared(s.vehicle.getLocation()) > 36) {
            return;
        }
        Location to = s.from.clone();
        to.setYaw(p.getLocation().getYaw()); // keep where they are looking, not where they were sitting
        to.setPitch(p.getLocation().getPitch());
        // Only if both the feet and head blocks are passable.
        if (to.getBlock().isPassable() && to.clone().add(0, 1, 0).getBlock().isPassable()) {
            p.teleport(to);
        }
    }

    private void leave(Seat s, boolean back) {
        // Shared exit for stop, empty, quit and death; back false skips putting the player back,
        // which onDeath relies on.
        byVehicle.remove(s.vehicle.getUniqueId());
        // Eject the rider before removing the vehicle.
        s.vehicle.eject();
        s.vehicle.remove();
        Player p = Bukkit.getPlayer(s.player);
        if (back && p != null && !p.isDead()) {
            stand(p, s);
        }
    }

    /** Everyone sitting on a piece that is being removed is put back on the floor first. */
    void empty(Furniture.Piece piece) {
        // Matches by piece id, so every occupied seat of the piece is freed.
        for (Seat s : new ArrayList<>(byVehicle.values())) {
            if (s.piece.id.equals(piece.id)) {
                leave(s, true);
            }
        }
    }

    /**
     * LOWEST priority, so the rider is taken off and put back before other quit handlers run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent e) {
        for (Seat s : new ArrayList<>(byVehicle.values())) {
            if (s.player.equals(e.getPlayer().getUniqueId())) {
                leave(s, true);
            }
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        for (Seat s : new ArrayList<>(byVehicle.values())) {
            if (s.player.equals(e.getEntity().getUniqueId())) {
                // Dead players are not moved; only the seat and its vehicle are cleared.
                leave(s, false);
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // The joining player's vehicle is checked the same way register checks players who are
        // already online.
        strayVehicle(e.getPlayer());
    }

    private void strayVehicle(Player p) {
        // Only the player's direct vehicle is checked.
        Entity v = p.getVehicle();
        if (v != null) {
            removeStray(v);
        }
    }

    /** Removes a marked seat vehicle that is not being tracked, ejecting its riders. */
    void removeStray(Entity e) {
        // All three must hold (an item display, not in byVehicle, and carrying the mark), so
        // tracked seats and other displays are left alone.
        if (e instanceof ItemDisplay && !byVehicle.containsKey(e.getUniqueId())
                && e.getPersistentDataContainer().has(mark, PersistentDataType.BYTE)) {
            e.eject();
            e.remove();
        }
    }
}

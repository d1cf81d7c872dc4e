// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

/** Something in a world that is not a block. */
public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location to);

    void remove();

    boolean isValid();

    boolean isDead();

    boolean isOnGround();

    void setPersistent(boolean persistent);

    boolean addPassenger(Entity passenger);

    List<Entity> getPassengers();

    boolean eject();

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();
}

// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// entities: item displays, interactions, dropped items, experience orbs, falling blocks, and the
// living ones the console brings (endermen, withers, primed TNT as a plain entity).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Wither;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Something in a world with a place, an id and persistent data; it may carry or ride others. */
public class EntityImpl implements Entity {
    final WorldImpl world;
    UUID id = UUID.randomUUID();
    Location location;
    final PdcImpl pdc = new PdcImpl();
    private final String kind;
    private final double width, height;
    boolean dead;
    boolean persistent = true;
    final List<EntityImpl> passengers = new ArrayList<>();
    EntityImpl vehicle;

    EntityImpl(WorldImpl world, Location at, String kind, double width, double height) {
        this.world = world;
        this.location = new Location(world, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        this.kind = kind;
        this.width = width;
        this.height = height;
    }

    public String kind() { return kind; }

    public WorldImpl world() { return world; }

    BoundingBox box() {
        double x = location.getX(), y = location.getY(), z = location.getZ(), w = width / 2;
        return new BoundingBox(x - w, y, z - w, x + w, y + height, z + w);
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public Location getLocation() { return location.clone(); }

    @Override public WorldImpl getWorld() { return world; }

    @Override public PdcImpl getPersistentDataContainer() { return pdc; }

    @Override public boolean teleport(Location to) {
        if (dead || !passengers.isEmpty()) return false;
        if (vehicle != null) leaveVehicle();
        location = new Location(world, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        world.chunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        return true;
    }

    @Override public void remove() {
        if (dead) return;
        eject();
        if (vehicle != null) leaveVehicle();
        dead = true;
        world.forget(this);
    }

    @Override public boolean isValid() { return !dead && world.entity(id) == this; }

    @Override public boolean isDead() { return dead; }

    /**
     * On-ground is worked out here from whether the block just below the feet is solid. In Bukkit
     * it is the server's own physics flag, so slab tops and block edges can give a different
     * answer.
     */
    @Override public boolean isOnGround() {
        return vehicle == null && world.getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01),
            location.getBlockZ()).getType().isSolid();
    }

    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }

    @Override public boolean addPassenger(Entity passenger) {
        EntityImpl p = (EntityImpl) passenger;
        if (p == this || p.dead || dead) return false;
        if (p.vehicle != null && !p.leaveVehicle()) return false;
        passengers.add(p);
        p.vehicle = this;
        // The rider is put at the vehicle's exact coordinates, with no riding offset as in
        // Minecraft. No mount event is fired here, although Bukkit fires EntityMountEvent.
        p.location = new Location(world, location.getX(), location.getY(), location.getZ(), p.location.getYaw(), p.location.getPitch());
        world.server.print(p.name() + " gets on " + name());
        return true;
    }

    @Override public List<Entity> getPassengers() { return List.copyOf(passengers); }

    @Override public boolean eject() {
        boolean any = false;
        for (EntityImpl p : List.copyOf(passengers)) any |= p.leaveVehicle();
        return any;
    }

    @Override public Entity getVehicle() { return vehicle; }

    @Override public boolean isInsideVehicle() { return vehicle != null; }

    /** Gets off, unless a listener keeps it on; it stands where the vehicle is. */
    @Override public boolean leaveVehicle() {
        if (vehicle == null) return false;
        EntityDismountEvent e = new EntityDismountEvent(this, vehicle);
        world.server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        EntityImpl v = vehicle;
        v.passengers.remove(this);
        vehicle = null;
        location = new Location(world, v.location.getX(), v.location.getY(), v.location.getZ(), location.getYaw(), location.getPitch());
        world.server.print(name() + " gets off " + v.name());
        return true;
    }

    /** How the console names it. */
    public String name() { return kind + " " + id.toString().substring(0, 8); }

    /** What the console shows of it. */
    public String describe() {
        return name() + " at " + location + (pdc.values.isEmpty() ? "" : " " + pdc)
            + (passengers.isEmpty() ? "" : " carrying " + passengers.stream().map(EntityImpl::name).toList());
    }

    /** An item display. */
    static final class Display extends EntityImpl implements ItemDisplay {
        ItemStack item;
        ItemDisplayTransform transform = ItemDisplayTransform.FIXED;
        Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

        Display(WorldImpl world, Location at) { super(world, at, "item_display", 0, 0); }

        @Override public ItemStack getItemStack() { return item == null ? new ItemStack(Material.AIR, 0) : item.clone(); }

        @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }

        @Override public ItemDisplayTransform getItemDisplayTransform() { return transform; }

        @Override public void setItemDisplayTransform(ItemDisplayTransform t) { transform = t; }

        @Override public Transformation getTransformation() { return transformation; }

        @Override public void setTransformation(Transformation t) { transformation = t; }

        @Override public String describe() {
            Quaternionf r = transformation.getLeftRotation();
            Vector3f s = transformation.getScale(), t = transformation.getTranslation();
            double yaw = Math.toDegrees(-2 * Math.atan2(r.y, r.w));
            return super.describe() + " showing " + (item == null ? "nothing" : item) + ", moved " + WorldImpl.num(t.x) + " "
                + WorldImpl.num(t.y) + " " + WorldImpl.num(t.z) + ", turned " + WorldImpl.num((yaw + 360) % 360)
                + ", scale " + WorldImpl.num(s.x);
        }
    }

    /** An interaction box. */
    static final class Box extends EntityImpl implements Interaction {
        float w = 1, h = 1;
        boolean responsive;

        Box(WorldImpl world, Location at) { super(world, at, "interaction", 0, 0); }

        @Override BoundingBox box() {
            double x = location.getX(), y = location.getY(), z = location.getZ();
            return new BoundingBox(x - w / 2, y, z - w / 2, x + w / 2, y + h, z + w / 2);
        }

        @Override public float getInteractionWidth() { return w; }

        @Override public void setInteractionWidth(float width) { w = width; }

        @Override public float getInteractionHeight() { return h; }

        @Override public void setInteractionHeight(float height) { h = height; }

        @Override public boolean isResponsive() { return responsive; }

        @Override public void setResponsive(boolean r) { responsive = r; }

        @Override public String describe() {
            return super.describe() + ", " + WorldImpl.num(w) + " wide, " + WorldImpl.num(h) + " high" + (responsive ? ", responsive" : "");
        }
    }

    /** An experience orb. */
    static final class Orb extends EntityImpl implements ExperienceOrb {
        int value;

        Orb(WorldImpl world, Location at) { super(world, at, "experience_orb", 0.5, 0.5); }

        @Override public int getExperience() { return value; }

        @Override public void setExperience(int value) {
            this.value = value;
            world.server.print("experience " + value + " at " + location);
        }

        @Override public String describe() { return super.describe() + ", " + value + " experience"; }
    }

    /** An item lying in the world. */
    static final class Dropped extends EntityImpl implements Item {
        final ItemStack stack;

        Dropped(WorldImpl world, Location at, ItemStack stack) {
            super(world, at, "item", 0.25, 0.25);
            this.stack = stack;
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }

        @Override public String describe() { return super.describe() + ": " + stack; }
    }

    /** A falling block. */
    static final class Falling extends EntityImpl implements FallingBlock {
        final BlockDataImpl data;

        Falling(WorldImpl world, Location at, BlockDataImpl data) {
            super(world, at, "falling_block", 0.98, 0.98);
            this.data = data;
        }

        @Override public BlockData getBlockData() { return data.clone(); }
    }

    /** A living entity other than a player. */
    static class Living extends EntityImpl implements LivingEntity {
        Living(WorldImpl world, Location at, String kind, double width, double height) { super(world, at, kind, width, height); }

        /**
         * The eye is always 1.5 above the feet, whatever the entity kind, where Bukkit uses each
         * entity type's own eye height.
         */
        @Override public Location getEyeLocation() { return getLocation().add(0, 1.5, 0); }

        /**
         * Living entities keep no effects in this stub: this always gives null, adding always
         * returns false and removing does nothing. Bukkit living entities hold and report their
         * effects.
         */
        @Override public PotionEffect getPotionEffect(PotionEffectType type) { return null; }

        @Override public boolean addPotionEffect(PotionEffect effect) { return false; }

        @Override public void removePotionEffect(PotionEffectType type) {}
    }

    /** The wither. */
    static final class WitherImpl extends Living implements Wither {
        WitherImpl(WorldImpl world, Location at) { super(world, at, "wither", 0.9, 3.5); }
    }
}

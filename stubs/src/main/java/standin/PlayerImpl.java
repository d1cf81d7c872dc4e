// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// a player, driven from the console.
package standin;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A player: inventory, game mode, sneaking, effects, what they look at. */
public final class PlayerImpl extends EntityImpl.Living implements Player {
    private final StandInServer server;
    private final String name;
    final InventoryImpl.Player inventory = new InventoryImpl.Player();
    GameMode gameMode = GameMode.SURVIVAL;
    boolean sneaking;
    boolean online = true;
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Map<PotionEffectType, Long> until = new HashMap<>();
    final Map<Statistic, Integer> statistics = new HashMap<>();
    final Set<NamespacedKey> discovered = new LinkedHashSet<>();

    PlayerImpl(StandInServer server, String name, Location at) {
        super((WorldImpl) at.getWorld(), at, "player", 0.6, 1.8);
        this.server = server;
        this.name = name;
        // The same id for the same name in every run, as an offline-mode server gives.
        this.id = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }

    @Override public String name() { return name; }

    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override public InventoryImpl.Player getInventory() { return inventory; }

    @Override public GameMode getGameMode() { return gameMode; }

    @Override public boolean isOnline() { return online; }

    @Override public boolean isOp() { return server.isOp(name); }

    @Override public boolean isSneaking() { return sneaking; }

    @Override public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /**
     * The eye is fixed at 1.62 above the feet even when sneaking, where Minecraft lowers a
     * sneaking player's eyes.
     */
    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return type == null ? null : effects.get(type); }

    @Override public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        until.put(effect.getType(), server.currentTick() + effect.getDuration());
        return true;
    }

    @Override public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        until.remove(type);
    }

    /** Effects run out. */
    void tick() {
        long now = server.currentTick();
        until.entrySet().removeIf(e -> {
            boolean over = e.getValue() <= now;
            if (over) effects.remove(e.getKey());
            return over;
        });
    }

    @Override public Block getTargetBlockExact(int range) {
        RayTraceResult hit = rayTraceBlocks(range);
        return hit == null ? null : hit.getHitBlock();
    }

    /** Walks the line of sight in small steps to the first block that is not air, water or light. */
    @Override public RayTraceResult rayTraceBlocks(double range) {
        Location eye = getEyeLocation();
        Vector d = eye.getDirection();
        Block last = null;
        for (double t = 0; t <= range; t += 0.01) {
            double x = eye.getX() + d.getX() * t, y = eye.getY() + d.getY() * t, z = eye.getZ() + d.getZ() * t;
            Block b = world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            if (b.equals(last)) continue;
            if (!b.getType().isAir() && b.getType() != org.bukkit.Material.WATER && b.getType() != org.bukkit.Material.LIGHT) {
                // The hit point is the first sample inside the block, not the exact face crossing,
                // and no hit face is given, unlike Bukkit's ray trace.
                return new RayTraceResult(new Vector(x, y, z), b);
            }
            last = b;
        }
        return null;
    }

    /** Breaks the block as if dug with the held item: the event, then air, drops and experience. */
    @Override public boolean breakBlock(Block block) {
        if (block.getType().isAir()) return false;
        BlockBreakEvent e = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        Location middle = block.getLocation().add(0.5, 0.5, 0.5);
        ItemStack drop = Vanilla.drop(block.getType(), inventory.getItemInMainHand());
        block.setType(org.bukkit.Material.AIR, true);
        if (e.isDropItems() && gameMode != GameMode.CREATIVE && drop != null) world.dropItemNaturally(middle, drop);
        if (e.getExpToDrop() > 0) world.spawn(middle, org.bukkit.entity.ExperienceOrb.class).setExperience(e.getExpToDrop());
        return true;
    }

    @Override public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz,
                                            double extra, T data) {
        // The particle is only printed; nothing is sent to the player.
        server.print("particle " + Vanilla.lower(particle) + " for " + name + " at " + at + " (count " + count
            + (data == null ? "" : ", " + data) + ")");
    }

    /**
     * These swing methods are empty, where Bukkit plays the swing animation.
     */
    @Override public void swingMainHand() {}

    @Override public void swingOffHand() {}

    @Override public void incrementStatistic(Statistic statistic) { statistics.merge(statistic, 1, Integer::sum); }

    @Override public int discoverRecipes(Collection<NamespacedKey> recipes) {
        int n = 0;
        for (NamespacedKey k : recipes) if (discovered.add(k)) n++;
        if (n > 0) server.print(name + " discovered " + n + " recipe" + (n == 1 ? "" : "s") + ": " + recipes);
        return n;
    }

    @Override public String describe() {
        return name + " at " + location + ", " + Vanilla.lower(gameMode) + (sneaking ? ", sneaking" : "")
            + (vehicle != null ? ", riding " + vehicle.name() : "");
    }
}

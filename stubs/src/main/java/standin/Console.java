// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// the console. A line is a server command, or one of the stand-in's lines that act for players and
// the world (README: the console lines).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.NamespacedKey;
import org.bukkit.util.Vector;

import dev.zenlenix.runtime.ZenleNixPlugin;

/** Runs console lines. */
public final class Console implements CommandSender {
    private final StandInServer server;

    public Console(StandInServer server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print(message); }

    @Override public String getName() { return "CONSOLE"; }

    /** A mistake in a console line, told back in one line. */
    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message, null, false, false); }
    }

    /** Runs one line. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        try {
            line(line, w);
        } catch (Usage | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            server.print(e instanceof ArrayIndexOutOfBoundsException ? "Too few words: " + line.trim() : e.getMessage());
        }
    }

    private void line(String line, String[] w) {
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> server.stop();
            case "tick" -> {
                int n = w.length > 1 ? whole(w[1]) : 1;
                for (int i = 0; i < n; i++) server.tick();
            }
            case "join" -> server.print(server.join(w[1]).getName() + " joined the game");
            case "quit" -> {
                PlayerImpl p = player(w[1]);
                server.quit(p);
                server.print(p.getName() + " left the game");
            }
            case "as" -> dispatch(player(w[1]), rest(line, 2));
            case "op" -> {
                server.op(w[1]);
                server.print("Made " + w[1] + " a server operator");
            }
            case "complete" -> complete(player(w[1]), line.stripLeading().split("\\s+", 3).length < 3 ? ""
                : line.stripLeading().replaceFirst("^\\S+\\s+\\S+\\s", ""));
            case "gamemode" -> player(w[1]).gameMode = GameMode.valueOf(w[2].toUpperCase(Locale.ROOT));
            case "tp" -> {
                PlayerImpl p = player(w[1]);
                Location to = new Location(p.world(), num(w[2]), num(w[3]), num(w[4]), p.getLocation().getYaw(), p.getLocation().getPitch());
                p.teleport(to);
                p.world().loadAround(to);
            }
            case "look" -> look(player(w[1]), num(w[2]) + 0.5, num(w[3]) + 0.5, num(w[4]) + 0.5);
            case "sneak" -> player(w[1]).sneaking = w[2].equalsIgnoreCase("on");
            case "slot" -> {
                PlayerImpl p = player(w[1]);
                PlayerItemHeldEvent e = new PlayerItemHeldEvent(p, p.inventory.held, whole(w[2]));
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) p.inventory.setHeldItemSlot(whole(w[2]));
            }
            case "item" -> item(player(w[1]), w);
            case "use" -> {
                if (w.length == 2) Vanilla.useAir(server, player(w[1]));
                else Vanilla.use(server, player(w[1]), block(w, 2), face(w[5]));
            }
            case "click" -> Vanilla.click(server, player(w[1]), block(w, 2), w.length > 5 ? face(w[5]) : BlockFace.UP);
            case "dig" -> Vanilla.dig(server, player(w[1]), block(w, 2), w.length > 5 ? whole(w[5]) : 400);
            case "pick" -> Vanilla.pick(server, player(w[1]), block(w, 2));
            case "useentity", "hit", "pickentity" -> entityAction(w[0].toLowerCase(Locale.ROOT), player(w[1]), w);
            case "dismount" -> {
                PlayerImpl p = player(w[1]);
                if (p.vehicle == null) throw new Usage(p.getName() + " is riding nothing");
                p.leaveVehicle();
            }
            case "craft" -> Vanilla.craft(server, player(w[1]));
            case "smelt" -> Vanilla.smelt(server, player(w[1]));
            case "setblock" -> block(w, 1).setBlockData(BlockDataImpl.parse(rest(line, 4)), true);
            case "block" -> server.print(block(w, 1) + ": " + block(w, 1).getBlockData().getAsString());
            case "explode" -> Vanilla.explode(server, server.world(), block(w, 1).getLocation().add(0.5, 0.5, 0.5), (float) num(w[4]));
            case "piston" -> Vanilla.piston(server, block(w, 1), face(w[4]), w[5].equalsIgnoreCase("push"));
            case "enderman" -> Vanilla.change(server, mob("enderman", block(w, 1)), block(w, 1));
            case "wither" -> Vanilla.change(server, new EntityImpl.WitherImpl(server.world(), block(w, 1).getLocation()), block(w, 1));
            case "fall" -> Vanilla.fall(server, block(w, 1), Material.valueOf(w[4].toUpperCase(Locale.ROOT)));
            case "chunk" -> chunk(w[1].toLowerCase(Locale.ROOT), whole(w[2]), whole(w[3]));
            case "inv" -> inventory(player(w[1]));
            case "entities" -> {
                Location at = new Location(server.world(), num(w[1]), num(w[2]), num(w[3]));
                double r = num(w[4]);
                List<EntityImpl> near = new ArrayList<>(server.world().entities().stream()
                    .filter(e -> e.getLocation().distance(at) <= r).toList());
                near.sort(Comparator.comparingDouble(e -> e.getLocation().distance(at)));
                if (near.isEmpty()) server.print("No entities within " + w[4] + " of " + at);
                near.forEach(e -> server.print(e.describe()));
            }
            case "script" -> {
                ZenleNixPlugin z = (ZenleNixPlugin) server.getPluginManager().getPlugin("ZenleNix");
                if (z == null || !z.isEnabled()) throw new Usage("ZenleNix is not running");
                boolean named = w.length > 2 && server.playerExact(w[1]) != null;
                z.runLine(named ? server.playerExact(w[1]) : null, rest(line, named ? 2 : 1));
            }
            default -> dispatch(this, line.trim());
        }
    }

    private static String rest(String line, int words) {
        String[] parts = line.trim().split("\\s+", words + 1);
        if (parts.length <= words) throw new Usage("Too few words: " + line.trim());
        return parts[words];
    }

    private static int whole(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Usage("Not a whole number: " + s);
        }
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Usage("Not a number: " + s);
        }
    }

    private PlayerImpl player(String name) {
        PlayerImpl p = server.playerExact(name);
        if (p == null) throw new Usage("No player named " + name + " is online");
        return p;
    }

    private BlockImpl block(String[] w, int from) {
        return server.world().getBlockAt(whole(w[from]), whole(w[from + 1]), whole(w[from + 2]));
    }

    private static BlockFace face(String s) { return BlockFace.valueOf(s.toUpperCase(Locale.ROOT)); }

    private EntityImpl.Living mob(String kind, BlockImpl at) { return new EntityImpl.Living(server.world(), at.getLocation(), kind, 0.6, 2.9); }

    /** Turns the player's eyes to a point. */
    private static void look(PlayerImpl p, double x, double y, double z) {
        Location eye = p.getEyeLocation();
        double dx = x - eye.getX(), dy = y - eye.getY(), dz = z - eye.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        p.location.setYaw(yaw);
        p.location.setPitch(pitch);
    }

    private void item(PlayerImpl p, String[] w) {
        int slot = switch (w[2].toLowerCase(Locale.ROOT)) {
            case "offhand" -> InventoryImpl.Player.OFF_HAND;
            case "helmet" -> InventoryImpl.Player.HELMET;
            default -> whole(w[2]);
        };
        ItemStack item = new ItemStack(Material.valueOf(w[3].toUpperCase(Locale.ROOT)));
        ItemMetaImpl meta = null;
        for (int i = 4; i < w.length; i++) {
            if (w[i].contains("=")) {
                String[] kv = w[i].split("=", 2);
                Enchantment e = Enchantment.getByKey(NamespacedKey.minecraft(kv[0].toLowerCase(Locale.ROOT)));
                if (e == null) throw new Usage("No enchantment " + kv[0]);
                if (meta == null) meta = (ItemMetaImpl) item.getItemMeta();
                meta.addEnchant(e, whole(kv[1]));
            } else {
                item.setAmount(whole(w[i]));
            }
        }
        if (meta != null) item.setItemMeta(meta);
        p.inventory.setItem(slot, item);
    }

    private void entityAction(String what, PlayerImpl p, String[] w) {
        Location at = new Location(p.world(), num(w[2]), num(w[3]), num(w[4]));
        // Displays can't be clicked, and a rider is part of what it rides.
        EntityImpl target = p.world().entities().stream().filter(e -> e != p && !(e instanceof EntityImpl.Display)
                && e.vehicle == null && e.getLocation().distance(at) <= 3)
            .min(Comparator.comparingDouble(e -> e.getLocation().distance(at)))
            .orElseThrow(() -> new Usage("No entity to click within 3 of " + at));
        switch (what) {
            case "useentity" -> {
                server.print(p.getName() + " right clicks " + target.name());
                Vector point = new Vector(at.getX() - target.getLocation().getX(), at.getY() - target.getLocation().getY(),
                    at.getZ() - target.getLocation().getZ());
                server.getPluginManager().callEvent(new PlayerInteractAtEntityEvent(p, target, point, EquipmentSlot.HAND));
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
            }
            case "hit" -> {
                server.print(p.getName() + " hits " + target.name());
                EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled() && target instanceof org.bukkit.entity.LivingEntity) server.print(target.name() + " is hurt");
            }
            default -> {
                io.papermc.paper.event.player.PlayerPickEntityEvent e = new io.papermc.paper.event.player.PlayerPickEntityEvent(p, target);
                server.getPluginManager().callEvent(e);
                ItemStack now = p.inventory.getItemInMainHand();
                server.print(p.getName() + " holds slot " + p.inventory.held + ": " + (now.getType().isAir() ? "nothing" : now));
            }
        }
    }

    private void chunk(String what, int cx, int cz) {
        WorldImpl w = server.world();
        ChunkImpl c = w.known(cx, cz);
        switch (what) {
            case "new" -> {
                if (c != null) throw new Usage("Chunk " + cx + " " + cz + " was made before");
                w.chunk(cx, cz);
                server.print("Made chunk " + cx + " " + cz);
            }
            case "load" -> {
                if (c != null && c.loaded) throw new Usage("Chunk " + cx + " " + cz + " is loaded");
                w.chunk(cx, cz);
                server.print("Loaded chunk " + cx + " " + cz);
            }
            case "unload" -> {
                if (c == null || !c.loaded) throw new Usage("Chunk " + cx + " " + cz + " is not loaded");
                if (!w.unload(c)) throw new Usage("A player is in chunk " + cx + " " + cz);
                server.print("Unloaded chunk " + cx + " " + cz);
            }
            default -> throw new Usage("chunk load|unload|new <x> <z>");
        }
    }

    private void inventory(PlayerImpl p) {
        InventoryImpl.Player inv = p.inventory;
        server.print(p.describe() + ", holding slot " + inv.held);
        for (int s = 0; s < inv.getSize(); s++) {
            if (inv.getItem(s) != null) {
                server.print("  " + (s == InventoryImpl.Player.OFF_HAND ? "offhand" : s == InventoryImpl.Player.HELMET ? "helmet"
                    : "slot " + s) + ": " + inv.getItem(s));
            }
        }
    }

    /** Runs a command as the console or a player; an unknown one, or one that says false, gets its usage. */
    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ");
        String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        PluginCommand c = server.command(label);
        if (c == null) {
            server.print("Unknown command: " + label);
            return;
        }
        CommandExecutor run = c.getExecutor() != null ? c.getExecutor()
            : c.getPlugin() instanceof CommandExecutor e ? e : null;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // Unlike the real PluginCommand, the sender's permission is not tested and a disabled
            // plugin's executor still runs.
            if (run == null || !run.onCommand(sender, c, label, args)) {
                Object usage = c.getPlugin().getDescription().getCommands().getOrDefault(c.getName(), java.util.Map.of()).get("usage");
                // The usage is sent as one message with nothing replaced, while the real server
                // replaces <command> with the label and sends each line of the usage on its own.
                sender.sendMessage(usage == null ? "/" + label : String.valueOf(usage));
            }
        } catch (RuntimeException | LinkageError e) {
            // The real server wraps such an error in a CommandException and tells the sender an
            // internal error occurred; here it is only printed with its trace, and the sender gets
            // nothing.
            server.print("[SEVERE] An internal error occurred while running /" + label + ": " + StandInServer.trace(e));
        }
    }

    /** What tab completion offers a player for a partly typed command. */
    private void complete(PlayerImpl p, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand c = server.command(parts[0]);
        List<String> offer;
        if (parts.length == 1) {
            offer = server.commands().stream().map(PluginCommand::getName).filter(n -> n.startsWith(parts[0])).toList();
        } else if (c == null) {
            offer = List.of();
        } else {
            TabCompleter t = c.getTabCompleter() != null ? c.getTabCompleter()
                : c.getExecutor() instanceof TabCompleter e ? e : null;
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            offer = t == null ? server.onlinePlayers().stream().map(PlayerImpl::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))).toList()
                : t.onTabComplete(p, c, parts[0], args);
        }
        // A completer that returns null gets "(none)" here, while the real PluginCommand then
        // falls back to offering the matching online player names.
        server.print("completions: " + (offer == null || offer.isEmpty() ? "(none)" : String.join(", ", offer)));
    }
}

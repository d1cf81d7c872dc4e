/*
 * Runs the /hyperblocks command and its tab completion against one shared Core, which it reads for
 * block definitions, furniture, ore generation and reloading. onCommand picks a subcommand from
 * the first argument, lower-cased, and passes the raw argument array on to a helper. Each helper
 * checks its own arguments and replies to the sender with a coloured message rather than throwing.
 * Block names are resolved through def, which already reports an unknown name, so callers only
 * need to return. onTabComplete offers the same subcommands and then player, block or "here"
 * suggestions, filtered by what has been typed so far.
 */
package dev.zenlenix.blocks;

import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.Names;
import dev.zenlenix.blocks.pack.States;
import dev.zenlenix.blocks.world.Core;
import dev.zenlenix.blocks.world.Furniture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** {@code /hyperblocks}: {@code give <player> <block> [amount]}, {@code list}, {@code reload},
 *  {@code info}, {@code remove} and {@code generate <block> here}. */
final class HyperBlocksCommand implements TabExecutor {

    /**
     * First-argument suggestions for tab completion; they match the cases of the switch in
     * onCommand.
     */
    private static final List<String> SUBS =
        List.of("give", "list", "reload", "info", "remove", "generate");

    private final Core core;

    HyperBlocksCommand(Core core) {
        this.core = core;
    }

    @Override public boolean onCommand(CommandSender sender, Command command,
                                       String label, String[] args) {
        // With no arguments sub is empty and falls to the usage line; Locale.ROOT keeps "GIVE"
        // matching "give" whatever the server locale is.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "give" -> give(sender, label, args);
            case "list" -> list(sender);
            case "reload" -> {
                core.reload();
                sender.sendMessage("§aReloaded " + plural(core.blocks.all().size(), "custom block") + ".");
            }
            case "info" -> info(sender);
            case "remove" -> remove(sender);
            case "generate" -> generate(sender, label, args);
            default -> sender.sendMessage("§7/" + label + " give <player> <block> [amount] | list | reload"
                + " | info | remove | generate <block> here");
        }
        // Always true, because every branch has already sent its own usage or error text, so
        // Bukkit's generic usage message is never shown.
        return true;
    }

    /**
     * The block name is checked before the player, so an unknown block is reported even when the
     * player is also offline.
     */
    private void give(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§7/" + label + " give <player> <block> [amount]");
            return;
        }
        Player to = Bukkit.getPlayerExact(args[1]);
        BlockDef def = def(sender, args[2]);
        if (def == null) {
            return;
        }
        if (to == null) {
            sender.sendMessage("§cNo player named " + args[1] + " is online.");
            return;
        }
        int amount = 1;
        if (args.length > 3) {
            try {
                // The amount is clamped to 1..2304: "5000" gives 2304, while "0" or "-3" give 1.
                amount = Math.max(1, Math.min(2304, Integer.parseInt(args[3])));
            } catch (NumberFormatException e) {
                sender.sendMessage("§cThe amount must be a whole number, not " + args[3] + ".");
                return;
            }
        }
        try {
            // One item is built and cloned for each stack; an IllegalArgumentException from
            // building it is reported below as the block having no item.
            ItemStack item = core.items.item(def, 1);
            int left = amount;
            // Hand out full stacks; whatever does not fit is dropped at the player's feet.
            while (left > 0) {
                ItemStack stack = item.clone();
                // The max(1, …) keeps every pass taking at least one item, so the loop ends; 150
                // items with a stack size of 64 go out as 64, 64 and 22.
                stack.setAmount(Math.min(left, Math.max(1, item.getMaxStackSize())));
                left -= stack.getAmount();
                // addItem returns the amounts that did not fit, and these are dropped at the
                // player instead of being lost.
                to.getInventory().addItem(stack).values()
                    .forEach(rest -> to.getWorld().dropItemNaturally(to.getLocation(), rest));
            }
            sender.sendMessage("§aGave " + amount + " " + def.name + " to " + to.getName() + ".");
        } catch (IllegalArgumentException e) {
            sender.sendMessage("§c" + def.name + " has no item now: " + e.getMessage() + ".");
        }
    }

    /**
     * Returns null after telling the sender about the unknown name, with a suggestion from
     * Names.didYouMean.
     */
    private BlockDef def(CommandSender sender, String name) {
        BlockDef def = core.blocks.get(name);
        if (def == null) {
            sender.sendMessage("§cThere is no custom block '" + name + "'" + Names.didYouMean(name, core.blocks.names()));
        }
        return def;
    }

    private void list(CommandSender sender) {
        if (core.blocks.names().isEmpty()) {
            sender.sendMessage("§7No custom blocks yet. They are described in plugins/HyperBlocks/blocks.");
            return;
        }
        sender.sendMessage("§a" + plural(core.blocks.names().size(), "custom block") + " ("
            + core.idsUsed() + " of " + States.COUNT + " block states used):");
        for (String name : core.blocks.names()) {
            BlockDef def = core.blocks.get(name);
            sender.sendMessage("§7- §f" + name + "§7, " + def.type.name().toLowerCase(Locale.ROOT)
                + ", model " + def.model + " (" + def.file + ")");
        }
    }

    /**
     * A custom block within 8 blocks of the player's view is tried first; when there is none, the
     * nearest furniture within 4 blocks of the player is used instead.
     */
    private void info(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly a player can look at a block.");
            return;
        }
        Block block = player.getTargetBlockExact(8);
        String name = block == null ? null : core.nameAt(block);
        Furniture.Piece piece = name == null ? core.furniture.nearest(player.getLocation(), 4.0) : core.furniture.at(block);
        if (name == null && piece == null) {
            sender.sendMessage("§7That is no custom block" + (block == null ? "" : ": " + block.getBlockData().getAsString()) + ".");
            return;
        }
        // Furniture is reported before the block, since a piece found by at(block) sits on that
        // same block.
        if (piece != null) {
            sender.sendMessage("§aFurniture §f" + piece.name + "§7 at " + piece.x + " " + piece.y + " " + piece.z
                + ", yaw " + piece.yaw + ", " + piece.face.name().toLowerCase(Locale.ROOT)
                + (core.blocks.get(piece.name) == null ? ", §cits definition is missing" : ""));
            return;
        }
        // Here name is non-null, which can only happen when block was non-null.
        sender.sendMessage("§aCustom block §f" + name + "§7 at " + block.getX() + " " + block.getY() + " "
            + block.getZ() + ", " + block.getBlockData().getAsString()
            + (core.blocks.get(name) == null ? ", §cits definition is missing" : ""));
    }

    private void remove(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly a player can stand by furniture.");
            return;
        }
        // Removes only the single nearest piece, even when several are within 8 blocks.
        Furniture.Piece piece = core.furniture.nearest(player.getLocation(), 8.0);
        if (piece == null) {
            sender.sendMessage("§7There is no furniture within 8 blocks.");
            return;
        }
        core.furniture.remove(piece);
        sender.sendMessage("§aRemoved " + piece.name + " at " + piece.x + " " + piece.y + " " + piece.z + ".");
    }

    /**
     * Two forms: "<block> here" uses the player's own chunk, and "<block> <world> <x> <z>" names a
     * chunk, which also works from the console.
     */
    private void generate(CommandSender sender, String label, String[] args) {
        BlockDef def = args.length < 2 ? null : def(sender, args[1]);
        if (def == null) {
            // An unknown name has already been reported by def, so usage is shown only when the
            // name is missing.
            if (args.length < 2) {
                sender.sendMessage("§7/" + label + " generate <block> here, or generate <block> <world> <chunk x> <chunk z>");
            }
            return;
        }
        Chunk chunk = null;
        if (args.length >= 5) {
            World world = Bukkit.getWorld(args[2]);
            try {
                // An unknown world leaves chunk null and leads to the "Which chunk?" reply below.
                chunk = world == null ? null
                    : world.getChunkAt(Integer.parseInt(args[3]), Integer.parseInt(args[4]));
            } catch (NumberFormatException e) {
                sender.sendMessage("§cThe chunk must be two whole numbers.");
                return;
            }
        } else if (sender instanceof Player player) {
            // With fewer than five arguments the third word is not checked; a player always gets
            // the chunk they stand in.
            chunk = player.getLocation().getChunk();
        }
        if (chunk == null) {
            sender.sendMessage("§cWhich chunk? /" + label + " generate " + def.name + " <world> <chunk x> <chunk z>");
            return;
        }
        int placed = core.ores.generate(def, chunk);
        // A negative count from ores.generate means the block defines no generation.
        sender.sendMessage(placed < 0 ? "§c" + def.name + " has no generate option."
            : "§aPut " + plural(placed, "block") + " of " + def.name + " into chunk "
                + chunk.getX() + " " + chunk.getZ() + ".");
    }

    private static String plural(int n, String what) {
        // plural(1, "block") gives "1 block", and 0 or 2 give "0 blocks" or "2 blocks".
        return n + " " + what + (n == 1 ? "" : "s");
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command,
                                                String alias, String[] args) {
        List<String> all = new ArrayList<>();
        if (args.length == 1) {
            all.addAll(SUBS);
        } else if (args[0].equalsIgnoreCase("give")) {
            if (args.length == 2) {
                Bukkit.getOnlinePlayers().forEach(p -> all.add(p.getName()));
            } else if (args.length == 3) {
                all.addAll(core.blocks.names());
            }
        } else if (args[0].equalsIgnoreCase("generate")) {
            if (args.length == 2) {
                // Only blocks with ore settings are offered, because generate has nothing to do
                // for the others.
                core.blocks.all().stream().filter(d -> !d.ores.isEmpty()).forEach(d -> all.add(d.name));
            } else if (args.length == 3) {
                all.add("here");
            }
        }
        // The word being typed is matched as a prefix without regard to case: "GI" keeps "give"
        // and drops the rest.
        String start = args[args.length - 1].toLowerCase(Locale.ROOT);
        all.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(start));
        return all;
    }
}

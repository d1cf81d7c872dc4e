/*
 * Adds custom block syntax to ZenleNix: five events, an item matcher, statements, expressions
 * and one condition. Each rule pairs a predicate that only peeks at words with a parser that
 * consumes them and returns a closure. At run time a closure evaluates its script expressions on
 * the calling thread, then passes any world work to sync or run so that it executes on the server
 * thread. The Core is fetched through the supplier each time it is used, so when it is absent each
 * line fails with a script error rather than registration failing.
 */
package dev.zenlenix.blocks.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.Names;
import dev.zenlenix.blocks.world.Core;
import dev.zenlenix.blocks.world.Items;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.ItemValue;
import dev.zenlenix.runtime.LocationValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * HyperBlocks script extension.
 *
 * <ul>
 *   <li>events: {@code on custom block place | break | click | step | sit}</li>
 *   <li>effects: {@code set / place / remove / make <player> sit on custom block}, {@code cancel custom block event}</li>
 *   <li>expressions: {@code a custom block item X}, {@code a custom block at <place>},
 *       {@code the custom block of <item>}, {@code the custom blocks within <n> of <place>},
 *       {@code the custom blocks}</li>
 *   <li>condition: {@code <item> is a custom block item [X]}</li>
 * </ul>
 */
public final class BlocksSyntax {
    /**
     * Read again on every use and may yield null; core() turns a null into a script error.
     */
    private final Supplier<Core> core;

    private BlocksSyntax(Supplier<Core> core) {
        this.core = core;
    }

    /**
     * Builds a throwaway instance only to carry the supplier into the registered closures, which
     * keep it for as long as the rules stay registered.
     */
    public static void register(Supplier<Core> core, Registrar to) {
        new BlocksSyntax(core).registerAll(to);
    }

    /** The registration calls ZenleNix needs; {@link #ZENLENIX} bridges them to the API. */
    public interface Registrar {
        void statement(ZenleNixAPI.StatementRule rule);

        void expression(ZenleNixAPI.ExpressionRule rule);

        void condition(ZenleNixAPI.ConditionRule rule);

        void event(String name);

        /** Recognises HyperBlocks items in scripts. */
        void matcher(ZenleNixAPI.ItemMatcher matcher);

        /**
         * Forwards every registration to ZenleNixAPI under the ADDON label.
         */
        Registrar ZENLENIX = new Registrar() {
            public void statement(ZenleNixAPI.StatementRule r) { ZenleNixAPI.registerStatement(ADDON, r); }

            public void expression(ZenleNixAPI.ExpressionRule r) { ZenleNixAPI.registerExpression(ADDON, r); }

            public void condition(ZenleNixAPI.ConditionRule r) { ZenleNixAPI.registerCondition(ADDON, r); }

            public void event(String name) { ZenleNixAPI.registerEvent(ADDON, name); }

            public void matcher(ZenleNixAPI.ItemMatcher m) { ZenleNixAPI.registerItemMatcher(ADDON, m); }
        };
    }

    /** The label every registration uses for this add-on. */
    public static final String ADDON = "HyperBlocks";

    /**
     * True when word at is "custom" and word at+1 is the noun; for example, custom(r, 1, "block")
     * on "set custom block at" checks words 1 and 2. Index 0 goes through peekWord and any other
     * index through peekWordAt.
     */
    private static boolean custom(Reader r, int at, String noun) {
        return (at == 0 ? r.peekWord("custom") : r.peekWordAt(at, "custom")) && r.peekWordAt(at + 1, noun);
    }

    private void registerAll(Registrar to) {
        // These strings equal the ScriptEvents constants, which fire passes to
        // ZenleNixAPI.fire, so handlers written for them receive the events.
        for (String event : List.of("custom block place", "custom block break", "custom block click", "custom block step", "custom block sit"))
            to.event(event);

        // kind reads the block name from the stack; restore does nothing while no core is
        // available.
        to.matcher(new ZenleNixAPI.ItemMatcher() {
            public String kind(ItemStack stack) { return Items.nameOf(stack); }

            public void restore(ItemStack stack) {
                Core c = core.get();
                if (c != null) c.items.restore(stack);
            }
        });
        statements(to);
        expressions(to);
        to.condition(new ZenleNixAPI.ConditionRule() {
            public boolean matches(Reader r) {
                // The rule sees the words after the left operand, so "a custom block item" must
                // sit at words 0 to 3.
                return r.peekWord("a") && custom(r, 1, "block") && r.peekWordAt(3, "item");
            }

            public Node.Expression parse(Node.Expression left, boolean negated, Reader r) {
                r.expectWord("a");
                r.expectWord("custom");
                r.expectWord("block");
                r.expectWord("item");
                // The block name is optional: it is left null at the end of the line, before
                // and/or/then, or when no value follows, so "x is a custom block item and ..."
                // accepts any custom block item.
                Node.Expression name = r.atEnd() || r.peekWord("and") || r.peekWord("or") || r.peekWord("then") || !r.peekValue() ? null : r.value();
                return ctx -> {
                    String have = nameOfItem(left.eval(ctx));
                    // The match is XORed with negated; for example, an item of "Lamp" tested
                    // against " lamp " matches after trim and ignoring case, giving true, or false
                    // under "is not". A non-custom item under "is not" gives true.
                    return (have != null && (name == null || have.equalsIgnoreCase(Values.text(name.eval(ctx)).trim()))) != negated;
                };
            }
        });
    }

    private void statements(Registrar to) {
        // Grammar: set custom block at <place> to <name> [facing <yaw>], with the place before the
        // name, unlike the place statement below.
        statement(to, r -> r.peekWord("set") && custom(r, 1, "block") && r.peekWordAt(3, "at"), r -> {
            r.expectWord("set"); r.expectWord("custom"); r.expectWord("block"); r.expectWord("at");
            Node.Expression where = position(r);
            r.expectWord("to");
            return placing(r.value(), where, facing(r));
        });
        // Grammar: place custom block <name> at <place> [facing <yaw>]; the matcher does not look
        // for "at" because the name value may span several words.
        statement(to, r -> r.peekWord("place") && custom(r, 1, "block"), r -> {
            r.expectWord("place"); r.expectWord("custom"); r.expectWord("block");
            Node.Expression name = r.value();
            r.expectWord("at");
            Node.Expression where = position(r);
            return placing(name, where, facing(r));
        });
        statement(to, r -> r.peekWord("remove") && custom(r, 1, "block") && r.peekWordAt(3, "at"), r -> {
            r.expectWord("remove"); r.expectWord("custom"); r.expectWord("block"); r.expectWord("at");
            Node.Expression where = position(r);
            // The place is evaluated on the script's thread, while resolving it to a block and
            // removing the block happen on the server thread.
            return ctx -> {
                Object w = where.eval(ctx);
                run(() -> {
                    core().remove(location(ctx, w).getBlock());
                });
            };
        });
        // 'cancel custom block event' only works inside a running custom block event, on the server thread.
        statement(to, r -> r.peekWord("cancel") && custom(r, 1, "block") && r.peekWordAt(3, "event"), r -> {
            r.expectWord("cancel"); r.expectWord("custom"); r.expectWord("block"); r.expectWord("event");
            // Passes whether this is the server thread; ScriptEvents.cancel rejects the call when
            // it is not, or when no event is currently firing.
            return ctx -> ScriptEvents.cancel(Bukkit.isPrimaryThread());
        });
        // sitAhead lets the player expression be several words long before "sit".
        statement(to, BlocksSyntax::sitAhead, r -> {
            r.expectWord("make");
            Node.Expression who = r.value();
            r.expectWord("sit");
            r.expectWord("on");
            r.expectWord("custom");
            r.expectWord("block");
            r.expectWord("at");
            Node.Expression where = position(r);
            return ctx -> {
                Object player = who.eval(ctx);
                Object w = where.eval(ctx);
                // Both values are evaluated first, so only the lookups and the sitting run inside
                // the server-thread task.
                run(() -> sit(ctx, player, w));
            };
        });
    }

    /** Looks up to six words past 'make' for 'sit on custom block at'. */
    private static boolean sitAhead(Reader r) {
        // Grammar: make <player> sit on custom block at <place>.
        if (!r.peekWord("make")) return false;
        for (int i = 1; i <= 6; i++) {
            // The first "sit" found decides the result; for "make the player sit on custom block
            // at", sit is word 3, on is word 4, custom and block are words 5 and 6, and at is word
            // 7.
            if (r.peekWordAt(i, "sit")) return r.peekWordAt(i + 1, "on") && custom(r, i + 2, "block") && r.peekWordAt(i + 4, "at");
        }
        return false;
    }

    private void expressions(Registrar to) {
        // Grammar: custom block item <name> [named <text>] [with lore <a>, <b>, ...].
        expression(to, r -> custom(r, 0, "block") && r.peekWordAt(2, "item"), r -> {
            r.expectWord("custom"); r.expectWord("block"); r.expectWord("item");
            Node.Expression name = r.value();
            Node.Expression named = r.matchWord("named") ? r.value() : null;
            List<Node.Expression> lore = new ArrayList<>();
            // Optional 'with lore <a>, <b>, ...'.
            if (r.peekWord("with") && r.peekWordAt(1, "lore")) {
                r.expectWord("with"); r.expectWord("lore");
                // At least one lore value is read, then one more for each comma.
                do lore.add(r.value()); while (r.matchSymbol(","));
            }
            return ctx -> {
                String n = Values.text(name.eval(ctx));
                // Only building the stack runs on the server thread; def reports an unknown name
                // itself, and an IllegalArgumentException from the core becomes a script error
                // naming the block.
                ItemValue item = ZenleNixAPI.item(sync(() -> {
                    try {
                        return core().items.item(def(n), 1);
                    } catch (IllegalArgumentException e) {
                        throw new ScriptException("Custom block '" + n + "' has no item now: " + e.getMessage());
                    }
                }));
                // The display name and lore are applied to the returned ItemValue on the calling
                // thread; each call's result is assigned back.
                if (named != null) item = item.withName(Values.str(named.eval(ctx)));
                if (!lore.isEmpty()) {
                    List<String> lines = new ArrayList<>();
                    for (Node.Expression e : lore) lines.add(Values.str(e.eval(ctx)));
                    item = item.withLore(lines);
                }
                return item;
            };
        });
        expression(to, r -> custom(r, 0, "block") && r.peekWordAt(2, "at"), r -> {
            r.expectWord("custom"); r.expectWord("block"); r.expectWord("at");
            Node.Expression where = position(r);
            return ctx -> {
                Object w = where.eval(ctx);
                // Returns whatever the core's nameAt gives for that block.
                return sync(() -> core().nameAt(location(ctx, w).getBlock()));
            };
        });
        expression(to, r -> custom(r, 0, "block") && r.peekWordAt(2, "of"), r -> {
            r.expectWord("custom"); r.expectWord("block"); r.expectWord("of");
            Node.Expression item = r.value();
            // No thread switch: the name comes from item data alone, and non-items give null.
            return ctx -> nameOfItem(item.eval(ctx));
        });
        // Grammar: custom blocks within <n> [blocks|block] of <place>.
        expression(to, r -> custom(r, 0, "blocks") && r.peekWordAt(2, "within"), r -> {
            r.expectWord("custom"); r.expectWord("blocks"); r.expectWord("within");
            Node.Expression radius = r.value();
            // The unit word is optional and may be plural or singular.
            if (!r.matchWord("blocks")) r.matchWord("block");
            r.expectWord("of");
            Node.Expression where = position(r);
            return ctx -> {
                Object w = where.eval(ctx);
                // The radius is checked as a finite number before the work moves to the server
                // thread.
                double n = number(radius.eval(ctx), "A distance");
                return sync(() -> {
                    // The radius is capped by the configured search limit.
                    double most = core().searchLimit();
                    // Only values above the limit fail; with a search limit of 32, a radius of 32
                    // passes and 40 fails. No lower bound is checked here.
                    if (n > most)
                        throw new ScriptException("custom blocks within can look at most " + Values.formatNumber(most) + " blocks far (search-limit in plugins/HyperBlocks/config.yml)");
                    List<Object> out = new ArrayList<>();
                    // Each found Location is turned into a script LocationValue.
                    for (Location l : core().within(location(ctx, w), n)) out.add(ScriptEvents.value(l));
                    return out;
                });
            };
        });
        // Excluding "within" leaves that form to the rule above; this one returns the names of all
        // defined blocks as a new list.
        expression(to, r -> custom(r, 0, "blocks") && !r.peekWordAt(2, "within"), r -> {
            r.expectWord("custom"); r.expectWord("blocks");
            return ctx -> sync(() -> new ArrayList<>(core().blocks.names()));
        });
    }

    // Effects

    private Node.Statement placing(Node.Expression name, Node.Expression where, Node.Expression facing) {
        // The name, place and yaw are evaluated on the script's thread; resolving the place,
        // looking up the definition and placing happen together on the server thread.
        return ctx -> {
            String n = Values.text(name.eval(ctx));
            Object w = where.eval(ctx);
            Double yaw = facing == null ? null : number(facing.eval(ctx), "A yaw");
            run(() -> {
                Location at = location(ctx, w);
                BlockDef d = def(n);
                try {
                    // With no facing clause, the place's own yaw is used, so a player's location
                    // places the block turned the way that player looks.
                    core().place(d, at.getBlock(), yaw == null ? at.getYaw() : yaw.floatValue());
                } catch (IllegalArgumentException e) {
                    // The core's message says why the block could not be placed.
                    throw new ScriptException(e.getMessage());
                }
            });
        };
    }

    /**
     * Called only from the sit statement, inside run, so it is on the server thread.
     */
    private void sit(ExecutionContext ctx, Object who, Object where) {
        // A player, or nothing for the script's own player.
        Player p = who == null ? (ctx.playerId == null ? null : Bukkit.getPlayer(ctx.playerId))
                : who instanceof EntityValue e ? Bukkit.getPlayer(e.id) : Bukkit.getPlayerExact(Values.str(who));
        if (p == null) throw new ScriptException("Who sits? '" + Values.str(who) + "' is not a player who is online");
        Location at = location(ctx, where);
        // The core returns null on success and otherwise a message, which becomes the script
        // error.
        String problem = core().sit(p, at.getBlock());
        if (problem != null) throw new ScriptException(problem);
    }

    // Reading values

    /**
     * The custom block name of an item, held as a stack or as a script item value.
     * A script item value's stored mark is used before its stack.
     */
    private static String nameOfItem(Object value) {
        // A raw stack is read directly; anything that is neither a stack nor an ItemValue yields
        // null.
        if (value instanceof ItemStack s) return Items.nameOf(s);
        if (value instanceof ItemValue v) {
            Object mark = v.data.get(Items.MARK.getKey());
            if (mark != null) return String.valueOf(mark);
            return Items.nameOf(ZenleNixAPI.stack(v));
        }
        return null;
    }

    /**
     * Fetches the core on every call, so a core that becomes available later is used without
     * registering again.
     */
    private Core core() {
        Core c = core.get();
        if (c == null) throw new ScriptException("HyperBlocks is not running, so custom blocks cannot be used now");
        return c;
    }

    private BlockDef def(String name) {
        BlockDef d = core().blocks.get(name);
        if (d != null) return d;
        List<String> known = core().blocks.names();
        // A typo gets a suggestion.
        String hint = Names.didYouMean(name, known);
        // Extra text is chosen in order: the suggestion if there is one, a note when no blocks
        // exist, the full list when there are 12 or fewer, otherwise nothing. With 20 blocks and
        // no suggestion, the message ends after the name.
        throw new ScriptException("There is no custom block '" + name + "'"
            + (!hint.isEmpty() ? hint : known.isEmpty() ? "; there are none yet (see plugins/HyperBlocks/blocks)"
            : known.size() <= 12 ? "; the custom blocks are " + String.join(", ", known) : ""));
    }

    /** {@code facing <yaw>}: an optional yaw. */
    private static Node.Expression facing(Reader r) {
        // Consumes "facing" and its value when present; null means no yaw was given.
        return r.matchWord("facing") ? r.value() : null;
    }

    /**
     * A place: one value, or {@code <x>, <y>, <z>} with an optional {@code in "<world>"};
     * without a world, the world of the script's own player.
     */
    private static Node.Expression position(Reader r) {
        Node.Expression x = r.value();
        // A single value is returned unchanged and interpreted later by location.
        if (!r.matchSymbol(",")) return x;
        Node.Expression y = r.value();
        // "x, y" with no z is a parse error rather than a two-part place.
        if (!r.matchSymbol(",")) throw r.error("Expected ', <z>' after the x and y of a place");
        Node.Expression z = r.value();
        Node.Expression world = r.matchWord("in") ? r.value() : null;
        // The world is chosen at run time: the given name, otherwise the world of the script's
        // player; with neither, an error asks for the world.
        return ctx -> {
            String name;
            if (world != null) name = Values.text(world.eval(ctx));
            else {
                Player p = ctx.playerId == null ? null : Bukkit.getPlayer(ctx.playerId);
                if (p == null) throw new ScriptException("Which world? Add: in \"<world name>\"");
                name = p.getWorld().getName(); // the script's own world, when the script has a player
            }
            // Each coordinate must be a finite number; yaw and pitch are not set here.
            return new LocationValue(name, number(x.eval(ctx), "x"), number(y.eval(ctx), "y"), number(z.eval(ctx), "z"));
        };
    }

    /** A place, whatever spelling the line used. */
    private static Location location(ExecutionContext ctx, Object value) {
        // The world is looked up by name each time, and the value's yaw and pitch are kept.
        if (value instanceof LocationValue l) {
            World w = Bukkit.getWorld(l.world);
            if (w == null) throw new ScriptException("There is no world '" + l.world + "'");
            return new Location(w, l.x, l.y, l.z, (float) l.yaw, (float) l.pitch);
        }
        if (value instanceof EntityValue e) {
            Entity found = Bukkit.getEntity(e.id);
            // An entity counts as a place only while it still exists and is valid.
            if (found == null || !found.isValid()) throw new ScriptException("'" + e + "' is not in the world any more");
            return found.getLocation();
        }
        if (value == null) {
            // No place given: the location of the script's own player.
            Player p = ctx.playerId == null ? null : Bukkit.getPlayer(ctx.playerId);
            if (p == null) throw new ScriptException("Where? There is no player here; give a location");
            return p.getLocation();
        }
        // A string counts only as an exact online player name, so "Steve" gives Steve's location
        // while he is online; any other string reaches the error below.
        if (value instanceof String name) {
            Player p = Bukkit.getPlayerExact(name);
            if (p != null) return p.getLocation(); // an online player's name stands for where they are
        }
        throw new ScriptException("Expected a place (such as player's location, or x, y, z in \"world\") but got '" + Values.str(value) + "'");
    }

    private static double number(Object value, String what) {
        Double n = Values.numberOrNull(value);
        // Rejects null, non-numeric values, NaN and infinity, and the message says whether the
        // value was unset or wrong.
        if (n == null || n.isNaN() || n.isInfinite())
            throw new ScriptException(what + " must be a number, not " + (value == null ? "nothing: the value is not set" : "'" + Values.str(value) + "'"));
        return n;
    }

    // Glue

    private static void statement(Registrar to, Predicate<Reader> matches, Function<Reader, Node.Statement> parse) {
        // Wraps the predicate and parser pair in ZenleNix's statement rule type.
        to.statement(new ZenleNixAPI.StatementRule() {
            public boolean matches(Reader line) { return matches.test(line); }

            public Node.Statement parse(Reader line) { return parse.apply(line); }
        });
    }

    private static void expression(Registrar to, Predicate<Reader> matches, Function<Reader, Node.Expression> parse) {
        // Wraps the predicate and parser pair in ZenleNix's expression rule type.
        to.expression(new ZenleNixAPI.ExpressionRule() {
            public boolean matches(Reader line) { return matches.test(line); }

            public Node.Expression parse(Reader line) { return parse.apply(line); }
        });
    }

    /** Runs the work on the server thread, waiting up to 30 seconds when called from another thread. */
    private static <T> T sync(Callable<T> work) {
        // On the server thread the work runs at once; runtime exceptions pass through, and checked
        // ones become script errors carrying their message.
        if (Bukkit.isPrimaryThread()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ScriptException(String.valueOf(e.getMessage()));
            }
        }
        // From any other thread, scheduling needs the HyperBlocks plugin to be enabled.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("HyperBlocks");
        if (plugin == null || !plugin.isEnabled())
            throw new ScriptException("HyperBlocks is not running, so custom blocks cannot be used now");
        Future<T> result = Bukkit.getScheduler().callSyncMethod(plugin, work);
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Runtime failures inside the task, such as ScriptException, are rethrown as they are
            // so the script sees their message.
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new ScriptException(String.valueOf(e.getCause()));
        } catch (TimeoutException e) {
            // cancel(false) does not interrupt a task that has already started, so late work may
            // still finish after the timeout error is raised.
            result.cancel(false);
            throw new ScriptException("The server did not get to this custom block line within 30 seconds");
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new ScriptException("Interrupted while waiting for the server");
        }
    }

    private static void run(Runnable work) {
        // Adapts a Runnable to sync by returning null.
        sync(() -> {
            work.run();
            return null;
        });
    }
}

// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ItemValue;
import dev.zenlenix.runtime.ZenleNixPlugin;

/** What add-ons register with ZenleNix, and how they fire events into scripts. */
public final class ZenleNixAPI {
    private ZenleNixAPI() {}

    /** A statement: matches peeks at the line's words, parse reads them. */
    public interface StatementRule {
        boolean matches(Reader line);

        Node.Statement parse(Reader line);
    }

    /** An expression: a value read from words. */
    public interface ExpressionRule {
        boolean matches(Reader line);

        Node.Expression parse(Reader line);
    }

    /** A condition: what may follow {@code <value> is [not]}. */
    public interface ConditionRule {
        boolean matches(Reader line);

        Node.Expression parse(Node.Expression left, boolean negated, Reader line);
    }

    /** Tells an add-on's items apart, and brings them up to date. */
    public interface ItemMatcher {
        String kind(ItemStack stack);

        void restore(ItemStack stack);
    }

    /** One registration and the add-on that made it. */
    public record Registered<T>(String addon, T rule) {}

    private static final List<Registered<StatementRule>> STATEMENTS = new ArrayList<>();
    private static final List<Registered<ExpressionRule>> EXPRESSIONS = new ArrayList<>();
    private static final List<Registered<ConditionRule>> CONDITIONS = new ArrayList<>();
    private static final List<Registered<String>> EVENTS = new ArrayList<>();
    private static final List<Registered<ItemMatcher>> MATCHERS = new ArrayList<>();

    /** The running ZenleNix's version, or null when it is not running. */
    public static String version() {
        Plugin p = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPlugin("ZenleNix");
        return p != null && p.isEnabled() ? p.getDescription().getVersion() : null;
    }

    public static synchronized void registerStatement(String addon, StatementRule rule) { STATEMENTS.add(new Registered<>(addon, rule)); }

    public static synchronized void registerExpression(String addon, ExpressionRule rule) { EXPRESSIONS.add(new Registered<>(addon, rule)); }

    public static synchronized void registerCondition(String addon, ConditionRule rule) { CONDITIONS.add(new Registered<>(addon, rule)); }

    public static synchronized void registerEvent(String addon, String name) { EVENTS.add(new Registered<>(addon, name)); }

    public static synchronized void registerItemMatcher(String addon, ItemMatcher matcher) { MATCHERS.add(new Registered<>(addon, matcher)); }

    /** Removes everything an add-on registered. */
    public static synchronized void unregister(String addon) {
        for (List<? extends Registered<?>> l : List.of(STATEMENTS, EXPRESSIONS, CONDITIONS, EVENTS, MATCHERS)) {
            l.removeIf(r -> r.addon().equals(addon));
        }
    }

    public static synchronized List<StatementRule> statements() { return STATEMENTS.stream().map(Registered::rule).toList(); }

    public static synchronized List<ExpressionRule> expressions() { return EXPRESSIONS.stream().map(Registered::rule).toList(); }

    public static synchronized List<ConditionRule> conditions() { return CONDITIONS.stream().map(Registered::rule).toList(); }

    public static synchronized List<String> events() { return EVENTS.stream().map(Registered::rule).toList(); }

    public static synchronized List<ItemMatcher> matchers() { return MATCHERS.stream().map(Registered::rule).toList(); }

    /** Runs the handlers of an event on this thread, with its locals; subject names what it is about. */
    public static void fire(String event, String subject, Map<String, Object> locals) { fire(event, subject, locals, null); }

    public static void fire(String event, String subject, Map<String, Object> locals, UUID player) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager().getPlugin("ZenleNix") instanceof ZenleNixPlugin z && z.isEnabled()) {
            z.fire(event, subject, new HashMap<>(locals), player);
        }
    }

    public static ItemValue item(ItemStack stack) { return new ItemValue(stack); }

    public static ItemStack stack(ItemValue value) { return value.stack(); }
}

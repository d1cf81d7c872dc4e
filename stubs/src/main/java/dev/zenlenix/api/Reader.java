// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.EntityValue;

/**
 * One script line as words, quoted text, numbers, locals ({name}) and commas. Rules peek at the
 * words ahead (0 is the next one) and read them in turn; value reads any value, with a following
 * {@code is [not] <condition>}.
 */
public final class Reader {
    private enum Kind { WORD, TEXT, NUMBER, LOCAL, SYMBOL }

    private record Token(Kind kind, String text) {}

    private final List<Token> tokens = new ArrayList<>();
    private int at;
    private int depth;

    public Reader(String line) {
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                if (end < 0) throw new ScriptException("The quoted text has no closing \"");
                tokens.add(new Token(Kind.TEXT, line.substring(i + 1, end)));
                i = end + 1;
            } else if (c == '{') {
                int end = line.indexOf('}', i + 1);
                if (end < 0) throw new ScriptException("The local {" + line.substring(i + 1) + " has no closing }");
                tokens.add(new Token(Kind.LOCAL, line.substring(i + 1, end).trim()));
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '-' || c == '.') && i + 1 < line.length() && Character.isDigit(line.charAt(i + 1))) {
                int end = i + 1;
                while (end < line.length() && (Character.isDigit(line.charAt(end)) || line.charAt(end) == '.')) end++;
                tokens.add(new Token(Kind.NUMBER, line.substring(i, end)));
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i + 1;
                while (end < line.length() && (Character.isLetterOrDigit(line.charAt(end)) || "_'-".indexOf(line.charAt(end)) >= 0)) end++;
                tokens.add(new Token(Kind.WORD, line.substring(i, end)));
                i = end;
            } else {
                tokens.add(new Token(Kind.SYMBOL, String.valueOf(c)));
                i++;
            }
        }
    }

    private Token token(int i) { return at + i < tokens.size() ? tokens.get(at + i) : null; }

    public boolean peekWord(String word) { return peekWordAt(0, word); }

    public boolean peekWordAt(int i, String word) {
        Token t = token(i);
        return t != null && t.kind == Kind.WORD && t.text.equalsIgnoreCase(word);
    }

    public void expectWord(String word) {
        if (!matchWord(word)) throw error("Expected '" + word + "' but found " + found());
    }

    public boolean matchWord(String word) {
        if (!peekWord(word)) return false;
        at++;
        return true;
    }

    public boolean matchSymbol(String symbol) {
        Token t = token(0);
        if (t == null || t.kind != Kind.SYMBOL || !t.text.equals(symbol)) return false;
        at++;
        return true;
    }

    public boolean atEnd() { return at >= tokens.size(); }

    /** What comes next, for messages. */
    public String found() {
        Token t = token(0);
        return t == null ? "the end of the line" : t.kind == Kind.TEXT ? "\"" + t.text + "\"" : "'" + t.text + "'";
    }

    public ScriptException error(String message) { return new ScriptException(message); }

    /** Whether a value starts here. */
    public boolean peekValue() {
        Token t = token(0);
        if (t == null) return false;
        if (t.kind == Kind.TEXT || t.kind == Kind.NUMBER || t.kind == Kind.LOCAL || peekWord("player")) return true;
        return ZenleNixAPI.expressions().stream().anyMatch(r -> r.matches(this));
    }

    /**
     * A value: quoted text, a number, a local, player, or an add-on's expression. A value the line
     * itself reads, not one inside another, may go on with a condition.
     */
    public Node.Expression value() {
        boolean outermost = depth == 0;
        depth++;
        try {
            Node.Expression left = primary();
            if (!outermost || !matchWord("is")) return left;
            boolean negated = matchWord("not");
            for (ZenleNixAPI.ConditionRule c : ZenleNixAPI.conditions()) {
                if (c.matches(this)) return c.parse(left, negated, this);
            }
            throw error("Expected a condition after 'is' but found " + found());
        } finally {
            depth--;
        }
    }

    private Node.Expression primary() {
        Token t = token(0);
        if (t == null) throw error("Expected a value but found the end of the line");
        switch (t.kind) {
            case TEXT -> {
                at++;
                return ctx -> t.text;
            }
            case NUMBER -> {
                at++;
                double n;
                try {
                    n = Double.parseDouble(t.text);
                } catch (NumberFormatException e) {
                    throw error("'" + t.text + "' is not a number");
                }
                return ctx -> n;
            }
            case LOCAL -> {
                at++;
                return ctx -> ctx.locals.get(t.text);
            }
            default -> { }
        }
        if (matchWord("player")) {
            return ctx -> {
                UUID id = ctx.playerId;
                Player p = id == null ? null : Bukkit.getPlayer(id);
                return p == null ? null : new EntityValue(p.getUniqueId(), p.getName());
            };
        }
        for (ZenleNixAPI.ExpressionRule r : ZenleNixAPI.expressions()) {
            if (r.matches(this)) return r.parse(this);
        }
        throw error("Expected a value but found " + found());
    }
}

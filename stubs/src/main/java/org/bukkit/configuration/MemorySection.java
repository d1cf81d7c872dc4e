// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A section kept in memory; paths are keys joined by the root's path separator. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;

    protected MemorySection() { this.root = this; }

    protected MemorySection(MemorySection root) { this.root = root; }

    /** The separator of paths; a dot unless the root's options say otherwise. */
    protected char separator() { return root == this ? '.' : root.separator(); }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + separator() + k);
            }
        }
        return out;
    }

    @Override public Object get(String path) {
        int cut = path.indexOf(separator());
        if (cut < 0) return map.get(path);
        return map.get(path.substring(0, cut)) instanceof MemorySection s ? s.get(path.substring(cut + 1)) : null;
    }

    @Override public void set(String path, Object value) {
        int cut = path.indexOf(separator());
        if (cut < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map<?, ?> m ? section(m) : value);
            return;
        }
        String head = path.substring(0, cut);
        if (!(map.get(head) instanceof MemorySection)) map.put(head, new MemorySection(root));
        ((MemorySection) map.get(head)).set(path.substring(cut + 1), value);
    }

    /** A section holding a plain map's entries, nested maps as sections of their own. */
    protected MemorySection section(Map<?, ?> from) {
        MemorySection s = new MemorySection(root);
        s.fill(from);
        return s;
    }

    /** Adds a plain map's entries, nested maps as sections. */
    protected void fill(Map<?, ?> from) {
        from.forEach((k, v) -> map.put(String.valueOf(k), v instanceof Map<?, ?> m ? section(m) : v));
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0; }

    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }

    @Override public boolean isLong(String path) { return get(path) instanceof Long; }

    /** The section as plain nested maps. */
    protected Map<String, Object> plain() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.plain() : v));
        return out;
    }
}

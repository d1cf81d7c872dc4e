// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import dev.zenlenix.api.ZenleNixAPI;

/** An item in a script: its stack, and its persistent data by key (the part after the colon). */
public final class ItemValue {
    private static final List<PersistentDataType<?, ?>> TYPES = List.of(PersistentDataType.STRING, PersistentDataType.INTEGER,
        PersistentDataType.LONG, PersistentDataType.DOUBLE, PersistentDataType.FLOAT, PersistentDataType.BYTE,
        PersistentDataType.INTEGER_ARRAY);

    private final ItemStack stack;
    public final Map<String, Object> data;

    public ItemValue(ItemStack stack) {
        this.stack = stack.clone();
        Map<String, Object> d = new LinkedHashMap<>();
        if (stack.hasItemMeta()) {
            PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
            for (NamespacedKey k : pdc.getKeys()) {
                for (PersistentDataType<?, ?> t : TYPES) {
                    if (pdc.has(k, t)) {
                        d.put(k.getKey(), pdc.get(k, t));
                        break;
                    }
                }
            }
        }
        this.data = Map.copyOf(d);
    }

    public ItemStack stack() { return stack.clone(); }

    public ItemValue withName(String name) {
        ItemStack s = stack.clone();
        ItemMeta meta = s.getItemMeta();
        meta.setDisplayName(name);
        s.setItemMeta(meta);
        return new ItemValue(s);
    }

    public ItemValue withLore(List<String> lore) {
        ItemStack s = stack.clone();
        ItemMeta meta = s.getItemMeta();
        meta.setLore(new ArrayList<>(lore));
        s.setItemMeta(meta);
        return new ItemValue(s);
    }

    /** Amount, material, the kind an add-on gives it, name and lore. */
    @Override public String toString() {
        StringBuilder out = new StringBuilder(stack.getAmount() + " " + stack.getType().name().toLowerCase(java.util.Locale.ROOT));
        for (ZenleNixAPI.ItemMatcher m : ZenleNixAPI.matchers()) {
            String kind = m.kind(stack);
            if (kind != null) out.append(" (").append(kind).append(')');
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta.hasDisplayName()) out.append(" named \"").append(meta.getDisplayName().replaceAll("\u00A7.", "")).append('"');
        if (meta.hasLore()) out.append(" with lore ").append(String.join(" / ", meta.getLore()).replaceAll("\u00A7.", ""));
        return out.toString();
    }
}

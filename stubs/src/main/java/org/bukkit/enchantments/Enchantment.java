// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.NamespacedKey;

/** An enchantment, known by its minecraft key. */
public final class Enchantment {
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment AQUA_AFFINITY = new Enchantment("aqua_affinity");
    private static final List<Enchantment> ALL = List.of(EFFICIENCY, SILK_TOUCH, FORTUNE, AQUA_AFFINITY);

    private final NamespacedKey key;

    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }

    public static Enchantment getByKey(NamespacedKey key) {
        return ALL.stream().filter(e -> e.key.equals(key)).findFirst().orElse(null);
    }

    @Override public String toString() { return key.getKey(); }
}

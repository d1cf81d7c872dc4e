// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.potion;

import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;

/** A kind of potion effect. */
public final class PotionEffectType {
    public static final PotionEffectType HASTE = new PotionEffectType("haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType CONDUIT_POWER = new PotionEffectType("conduit_power", "CONDUIT_POWER");
    /**
     * Only these three types exist here, so getByKey and getByName give null for every other
     * vanilla effect, which Bukkit knows.
     */
    private static final List<PotionEffectType> ALL = List.of(HASTE, MINING_FATIGUE, CONDUIT_POWER);

    private final NamespacedKey key;
    private final String name;

    private PotionEffectType(String key, String name) {
        this.key = NamespacedKey.minecraft(key);
        this.name = name;
    }

    public NamespacedKey getKey() { return key; }

    public static PotionEffectType getByKey(NamespacedKey key) {
        return ALL.stream().filter(t -> t.key.equals(key)).findFirst().orElse(null);
    }

    public static PotionEffectType getByName(String name) {
        return ALL.stream().filter(t -> t.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public String toString() { return key.getKey().toLowerCase(Locale.ROOT); }
}

// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// persistent data on chunks, worlds, entities and items.
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values by key, each kept with the primitive type it was set as. */
public final class PdcImpl implements PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type is ignored and the value kept as given, with only int arrays copied. So
        // toPrimitive and fromPrimitive never run, and get and has compare complex types, unlike
        // Bukkit, which stores the serialized primitive.
        values.put(key, value instanceof int[] a ? a.clone() : value);
    }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The value under " + key + " is not a "
            + type.getPrimitiveType().getSimpleName());
        return type.getComplexType().cast(v instanceof int[] a ? a.clone() : v);
    }

    @Override public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v == null ? def : v;
    }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }

    @Override public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    PdcImpl copy() {
        PdcImpl c = new PdcImpl();
        values.forEach((k, v) -> c.values.put(k, v instanceof int[] a ? a.clone() : v));
        return c;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof PdcImpl p) || !p.values.keySet().equals(values.keySet())) return false;
        return values.entrySet().stream().allMatch(e -> Objects.deepEquals(e.getValue(), p.values.get(e.getKey())));
    }

    @Override public int hashCode() { return values.keySet().hashCode(); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder();
        values.forEach((k, v) -> out.append(out.length() == 0 ? "" : ", ").append(k.getKey()).append('=')
            .append(v instanceof int[] a ? Arrays.toString(a) : v));
        return "{" + out + "}";
    }
}

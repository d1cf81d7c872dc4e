// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// an item's meta.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** Name, lore, custom model data, enchantments and persistent data. */
public final class ItemMetaImpl implements ItemMeta {
    String name;
    List<String> lore;
    Integer model;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    PdcImpl pdc = new PdcImpl();

    public boolean isEmpty() {
        return name == null && lore == null && model == null && enchants.isEmpty() && pdc.values.isEmpty();
    }

    @Override public PdcImpl getPersistentDataContainer() { return pdc; }

    @Override public boolean hasDisplayName() { return name != null; }

    @Override public String getDisplayName() { return name; }

    @Override public void setDisplayName(String name) { this.name = name; }

    @Override public boolean hasLore() { return lore != null; }

    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    @Override public boolean hasCustomModelData() { return model != null; }

    /**
     * This gives 0 when no value is set, where Bukkit throws IllegalStateException and expects
     * hasCustomModelData to be checked first.
     */
    @Override public int getCustomModelData() { return model == null ? 0 : model; }

    @Override public void setCustomModelData(Integer data) { model = data; }

    public int getEnchantLevel(Enchantment e) { return enchants.getOrDefault(e, 0); }

    public void addEnchant(Enchantment e, int level) { enchants.put(e, level); }

    @Override public ItemMetaImpl clone() {
        ItemMetaImpl c = new ItemMetaImpl();
        c.name = name;
        c.lore = lore;
        c.model = model;
        c.enchants = new LinkedHashMap<>(enchants);
        c.pdc = pdc.copy();
        return c;
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && Objects.equals(m.name, name) && Objects.equals(m.lore, lore)
            && Objects.equals(m.model, model) && m.enchants.equals(enchants) && m.pdc.equals(pdc);
    }

    @Override public int hashCode() { return Objects.hash(name, lore, model, enchants); }

    @Override public String toString() {
        List<String> parts = new ArrayList<>();
        if (name != null) parts.add("\"" + name + "\"");
        if (lore != null) parts.add("lore " + lore);
        if (model != null) parts.add("model " + model);
        enchants.forEach((e, l) -> parts.add(e + "=" + l));
        if (!pdc.values.isEmpty()) parts.add(pdc.toString());
        return String.join(" ", parts);
    }
}

/*
 * Builds item stacks for block definitions and stores the block name under MARK in the stack's
 * persistent data, which nameOf reads back and ItemGuard relies on. A stack starts from the model
 * item that HyperBenchApi supplies, loses that library's markers, and then gets the definition's
 * coloured name and lore. Item references resolve to block, model or vanilla stacks, with null for
 * anything unknown. restore rebuilds a fresh item and copies its look onto an existing stack.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.ItemRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Builds and identifies custom block items. */
public final class Items {

    /** Key holding the block name on custom items. */
    public static final NamespacedKey MARK = new NamespacedKey("zenlenix", "hyperblocks_block");
    /** HyperBench's model marker, stripped from built items. */
    private static final NamespacedKey BENCH_MARK = new NamespacedKey("zenlenix", "hyperbench_model");
    /** ZenleNix's script tag key. */
    private static final NamespacedKey SCRIPT_TAG = new NamespacedKey("zenlenix", "tag");
    /**
     * Matches "&#" followed by six hex digits, with the digits in group 1.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Returns the definition for a block name, or null when there is none.
     */
    private final Function<String, BlockDef> defs;

    /** Creates an item builder over the given block definition lookup. */
    Items(Function<String, BlockDef> defs) {
        this.defs = defs;
    }

    /** The block name carried by a custom item, if any. */
    public static String nameOf(ItemStack stack) {
        // Null stands for "not a block item", covering null, air and stacks without meta.
        if (stack == null || stack.getType() == Material.AIR || !stack.hasItemMeta()) return null;
        ItemMeta meta = stack.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(MARK, PersistentDataType.STRING);
    }

    /** Builds the item for a block definition, with at least one in the stack. */
    public ItemStack item(BlockDef d, int amount) {
        // Material.valueOf throws IllegalArgumentException on an unknown name, which the callers
        // catch; a null material passes no base to modelItem.
        Material base = d.itemMaterial == null ? null : Material.valueOf(d.itemMaterial);
        ItemStack stack = HyperBenchApi.get().modelItem(d.itemModel, base);
        ItemMeta meta = stack.getItemMeta();
        // Strip HyperBench's own markers before marking the item as a block item.
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.remove(BENCH_MARK);
        // Only script tags starting with "hyperbench:" are removed; other tags stay.
        String tag = data.get(SCRIPT_TAG, PersistentDataType.STRING);
        if (tag != null && tag.startsWith("hyperbench:")) data.remove(SCRIPT_TAG);
        // The definition name set here is what nameOf returns.
        data.set(MARK, PersistentDataType.STRING, d.name);
        meta.setDisplayName(coloured(d.itemName));
        // Empty definition lore keeps whatever lore the model item came with.
        if (!d.itemLore.isEmpty()) {
            List<String> lore = new ArrayList<>();
            d.itemLore.forEach(l -> lore.add(coloured(l)));
            meta.setLore(lore);
        }
        stack.setItemMeta(meta);
        // Amounts of zero or below become 1.
        stack.setAmount(Math.max(1, amount));
        return stack;
    }

    /** Creates an item from a built-in, custom block, or model reference. */
    public ItemStack item(ItemRef ref, int amount) {
        // Unknown material names in any branch end in null through the catch below.
        try {
            return switch (ref.kind()) {
                // A block name without a definition gives null; the amount is clamped by
                // item(BlockDef, int).
                case BLOCK -> { BlockDef d = defs.apply(ref.name()); yield d == null ? null : item(d, amount); }
                case MODEL -> {
                    ItemStack s = HyperBenchApi.get().modelItem(ref.name(),
                            ref.base() == null ? null : Material.valueOf(ref.base()));
                    // Model stacks take the amount as given, without clamping.
                    s.setAmount(amount); yield s;
                }
                // Materials that are not items, or are air, give null.
                default -> { Material m = Material.valueOf(ref.name());
                    yield m.isItem() && m != Material.AIR ? new ItemStack(m, amount) : null; }
            };
        } catch (IllegalArgumentException e) { return null; }
    }

    /** Reapplies the definition's current look to a custom item. */
    public void restore(ItemStack stack) {
        BlockDef d = defs.apply(String.valueOf(nameOf(stack)));
        if (d == null) return;
        try {
            ItemMeta meta = stack.getItemMeta();
            // Meta is written back only when copyLook reports a change.
            if (Compat.copyLook(item(d, 1).getItemMeta(), meta)) stack.setItemMeta(meta);
        } catch (IllegalArgumentException ignored) { /* unknown material; leave the item as it is */ }
    }

    /** Translates &-colour codes and &#RRGGBB hex colours; uncoloured text defaults to white. */
    static String coloured(String text) {
        // "&#FF8800" becomes "&x&f&f&8&8&0&0", each lower-cased digit with its own '&', before the
        // codes are translated.
        java.util.regex.Matcher m = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            StringBuilder hex = new StringBuilder("&x"); // Bukkit's &x&r&r&g&g&b&b hex form
            for (char c : m.group(1).toLowerCase(java.util.Locale.ROOT).toCharArray()) hex.append('&').append(c);
            m.appendReplacement(out, hex.toString());
        }
        m.appendTail(out);
        // After translation, text that begins with a colour code is returned as it is; "Stone"
        // becomes WHITE + "Stone".
        String t = org.bukkit.ChatColor.translateAlternateColorCodes('&', out.toString());
        // Text that starts with a colour code keeps it; other text defaults to white.
        return t.startsWith(String.valueOf(ChatColor.COLOR_CHAR)) ? t : (org.bukkit.ChatColor.WHITE + t);
    }
}

// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// the recipe registry, with a few vanilla recipes, and matching a crafting grid or a furnace input.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.FurnaceRecipe;

/** Recipes by key, in the order they were added. */
public final class RecipeBook {
    private final Map<NamespacedKey, Recipe> all = new LinkedHashMap<>();

    RecipeBook() {
        // Only ten recipes are registered, whereas the vanilla server registers its full recipe
        // set; here the stick and crafting table take oak planks only, where vanilla accepts any
        // planks.
        shapeless("oak_planks", Material.OAK_PLANKS, 4, Material.OAK_LOG);
        shaped("stick", Material.STICK, 4, new String[] {"#", "#"}, '#', Material.OAK_PLANKS);
        shaped("crafting_table", Material.CRAFTING_TABLE, 1, new String[] {"##", "##"}, '#', Material.OAK_PLANKS);
        shaped("furnace", Material.FURNACE, 1, new String[] {"###", "# #", "###"}, '#', Material.COBBLESTONE);
        shapeless("book", Material.BOOK, 1, Material.PAPER, Material.PAPER, Material.PAPER, Material.LEATHER);
        smelting("iron_ingot_from_raw_iron", Material.IRON_INGOT, Material.RAW_IRON);
        smelting("iron_ingot_from_iron_ore", Material.IRON_INGOT, Material.IRON_ORE);
        smelting("stone", Material.STONE, Material.COBBLESTONE);
        smelting("glass", Material.GLASS, Material.SAND);
        smelting("charcoal", Material.CHARCOAL, Material.OAK_LOG);
    }

    private void shapeless(String key, Material result, int amount, Material... ingredients) {
        ShapelessRecipe r = new ShapelessRecipe(NamespacedKey.minecraft(key), new ItemStack(result, amount));
        for (Material m : ingredients) r.addIngredient(new RecipeChoice.MaterialChoice(m));
        add(r);
    }

    private void shaped(String key, Material result, int amount, String[] shape, char letter, Material m) {
        ShapedRecipe r = new ShapedRecipe(NamespacedKey.minecraft(key), new ItemStack(result, amount));
        r.shape(shape);
        r.setIngredient(letter, new RecipeChoice.MaterialChoice(m));
        add(r);
    }

    private void smelting(String key, Material result, Material input) {
        // Every smelting recipe here gives 0.1 experience, whereas vanilla gives more for some,
        // such as 0.7 for an iron ingot.
        add(new FurnaceRecipe(NamespacedKey.minecraft(key), new ItemStack(result), new RecipeChoice.MaterialChoice(input), 0.1f, 200));
    }

    /** Adds a recipe; a key already taken is refused, as the server refuses it. */
    public boolean add(Recipe recipe) {
        NamespacedKey key = ((Keyed) recipe).getKey();
        if (all.containsKey(key)) throw new IllegalStateException("Duplicate recipe ignored with ID " + key);
        all.put(key, recipe);
        return true;
    }

    public Recipe get(NamespacedKey key) { return all.get(key); }

    public boolean remove(NamespacedKey key) { return all.remove(key) != null; }

    /** The first crafting recipe a 3 by 3 grid (row by row, null for empty) makes, or null. */
    public Recipe craft(ItemStack[] grid) {
        for (Recipe r : all.values()) {
            if (r instanceof ShapedRecipe s && shaped(s, grid) || r instanceof ShapelessRecipe l && shapeless(l, grid)) return r;
        }
        return null;
    }

    private static boolean shaped(ShapedRecipe r, ItemStack[] grid) {
        String[] shape = r.getShape();
        Map<Character, RecipeChoice> key = r.getChoiceMap();
        // Only the pattern as written is tried at each offset; vanilla also matches a shaped
        // recipe's mirror image.
        for (int dy = 0; dy + shape.length <= 3; dy++) {
            for (int dx = 0; dx + shape[0].length() <= 3; dx++) {
                boolean fits = true;
                for (int y = 0; y < 3 && fits; y++) {
                    for (int x = 0; x < 3 && fits; x++) {
                        int sy = y - dy, sx = x - dx;
                        char c = sy >= 0 && sy < shape.length && sx >= 0 && sx < shape[0].length() ? shape[sy].charAt(sx) : ' ';
                        RecipeChoice want = key.get(c);
                        ItemStack have = grid[y * 3 + x];
                        fits = want == null ? InventoryImpl.empty(have) : !InventoryImpl.empty(have) && want.test(have);
                    }
                }
                if (fits) return true;
            }
        }
        return false;
    }

    private static boolean shapeless(ShapelessRecipe r, ItemStack[] grid) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack s : grid) if (!InventoryImpl.empty(s)) items.add(s);
        List<RecipeChoice> want = r.getChoiceList();
        return items.size() == want.size() && assign(want, items, 0, new boolean[items.size()]);
    }

    /** Whether each choice from index i on can take an item of its own. */
    private static boolean assign(List<RecipeChoice> want, List<ItemStack> items, int i, boolean[] used) {
        if (i == want.size()) return true;
        for (int j = 0; j < items.size(); j++) {
            if (used[j] || !want.get(i).test(items.get(j))) continue;
            used[j] = true;
            if (assign(want, items, i + 1, used)) return true;
            used[j] = false;
        }
        return false;
    }

    /** The first cooking recipe of that kind whose input takes the item, or null. */
    public CookingRecipe<?> cook(Class<?> kind, ItemStack input) {
        for (Recipe r : all.values()) {
            if (kind.isInstance(r) && r instanceof CookingRecipe<?> c && c.getInputChoice().test(input)) return c;
        }
        return null;
    }
}

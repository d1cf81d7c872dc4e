// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A crafting recipe with a shape: rows of letters, each letter one choice. */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows;
    private final Map<Character, RecipeChoice> choices = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        int width = shape[0].length();
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3 || row.length() != width) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, all of the same length");
            }
        }
        rows = shape.clone();
        // Bukkit keeps the choice of each letter still in the new shape and maps unset letters to
        // null, but this stub drops every choice, so getChoiceMap holds only letters set
        // afterwards.
        choices.clear();
        return this;
    }

    public ShapedRecipe setIngredient(char letter, RecipeChoice choice) {
        if (Arrays.stream(rows).noneMatch(r -> r.indexOf(letter) >= 0)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + letter);
        }
        choices.put(letter, choice);
        return this;
    }

    public String[] getShape() { return rows.clone(); }

    public Map<Character, RecipeChoice> getChoiceMap() { return new HashMap<>(choices); }

    @Override public NamespacedKey getKey() { return key; }

    @Override public ItemStack getResult() { return result.clone(); }
}

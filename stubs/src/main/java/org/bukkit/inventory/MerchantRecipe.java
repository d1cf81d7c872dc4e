// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

import java.util.List;

/** A trade: what it wants and what it gives. */
public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients;

    public MerchantRecipe(ItemStack result, List<ItemStack> ingredients) {
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override public ItemStack getResult() { return result.clone(); }

    public List<ItemStack> getIngredients() { return ingredients; }
}

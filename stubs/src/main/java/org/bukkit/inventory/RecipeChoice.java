// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

/** What a recipe accepts in one slot. */
public interface RecipeChoice extends Predicate<ItemStack> {
    @Override boolean test(ItemStack item);

    /** Any stack of these materials, whatever its meta. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            if (choices.length == 0) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() { return choices; }

        @Override public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }

        @Override public String toString() { return "any " + choices; }
    }

    /** Exactly these items, meta included. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) {
            if (choices.length == 0) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = List.of(choices);
        }

        public List<ItemStack> getChoices() { return choices; }

        @Override public boolean test(ItemStack item) { return choices.stream().anyMatch(c -> c.isSimilar(item)); }

        @Override public String toString() { return "exactly " + choices; }
    }
}

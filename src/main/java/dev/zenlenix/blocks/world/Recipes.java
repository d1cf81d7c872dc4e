/*
 * Turns each custom block's recipe definitions into Bukkit recipes and tracks their keys in added.
 * remove, cooks and discover all read that list. register clears earlier keys first, so it can be
 * called again. It then adds one recipe per definition, records only the keys the server accepts,
 * and lets online players discover them. Players who join later discover them in onJoin.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.blocks.def.BlockDef;
import dev.zenlenix.blocks.def.ItemRef;
import dev.zenlenix.blocks.def.RecipeDef;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;

/**
 * Registers the recipes of custom blocks and lets players discover them.
 * Ingredients match by material for plain items and exactly for blocks and models.
 */
final class Recipes implements Listener {

    private final Core core;
    private final List<NamespacedKey> added = new ArrayList<>();

    Recipes(Core core) { this.core = core; }

    /** Whether one of our cooking recipes takes exactly this item as input. */
    boolean cooks(ItemStack item) {
        // Only inputs with an exact choice, meaning block or model ingredients, are considered.
        // Plain-item inputs match by material and never make this true. Keys that no longer
        // resolve to a cooking recipe fail the instanceof test.
        for (NamespacedKey k : added) {
            if (Bukkit.getRecipe(k) instanceof CookingRecipe<?> c
                    && c.getInputChoice() instanceof RecipeChoice.ExactChoice
                    && c.getInputChoice().test(item)) return true;
        }
        return false;
    }

    void remove() {
        added.forEach(Bukkit::removeRecipe);
        added.clear();
    }

    void register() {
        remove();
        for (BlockDef d : core.blocks.all()) {
            // A definition whose item model is unknown to HyperBenchApi gets no recipes.
            if (d.recipes.isEmpty() || !HyperBenchApi.get().hasModel(d.itemModel)) continue;
            for (int i = 0; i < d.recipes.size(); i++) {
                // the first recipe gets the bare name, later ones a numbered suffix
                NamespacedKey key = new NamespacedKey(core.plugin,
                        d.name + (i == 0 ? "" : "." + (i + 1)));
                try {
                    // A false result from addRecipe leaves the key unrecorded and unlogged.
                    if (Bukkit.addRecipe(recipe(key, d, d.recipes.get(i)))) added.add(key);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // A bad recipe is left out and logged
                    core.plugin.getLogger().warning("blocks/" + d.file + ": " + d.name
                            + ": the recipe is left out: " + e.getMessage());
                }
            }
        }
        // Players already online discover the new set at once.
        Bukkit.getOnlinePlayers().forEach(this::discover);
    }

    private Recipe recipe(NamespacedKey key, BlockDef d, RecipeDef r) {
        ItemStack result = core.items.item(d, r.amount());
        return switch (r.kind()) {
            case SHAPED -> {
                ShapedRecipe s = new ShapedRecipe(key, result);
                // Each string in the shape is one row of the grid.
                s.shape(r.shape().toArray(new String[0]));
                r.key().forEach((c, item) -> s.setIngredient(c, choice(item)));
                yield s;
            }
            case SHAPELESS -> {
                ShapelessRecipe s = new ShapelessRecipe(key, result);
                r.ingredients().forEach(item -> s.addIngredient(choice(item)));
                yield s;
            }
            default -> {
                // Cooking and stonecutting recipes use only the first ingredient. Any kind not
                // listed becomes a furnace recipe.
                RecipeChoice in = choice(r.ingredients().get(0));
                yield switch (r.kind()) {
                    case BLASTING -> new BlastingRecipe(key, result, in, r.experience(), r.time());
                    case SMOKING -> new SmokingRecipe(key, result, in, r.experience(), r.time());
                    case CAMPFIRE -> new CampfireRecipe(key, result, in, r.experience(), r.time());
                    case STONECUTTING -> new StonecuttingRecipe(key, result, in);
                    default -> new FurnaceRecipe(key, result, in, r.experience(), r.time());
                };
            }
        };
    }

    private RecipeChoice choice(ItemRef ref) {
        // A null item means the ingredient doesn't exist. The exception is caught in register.
        ItemStack item = core.items.item(ref, 1);
        if (item == null) {
            // A missing ingredient leaves the whole recipe out
            throw new IllegalArgumentException("there is no "
                    + (ref.kind() == ItemRef.Kind.BLOCK ? "block "
                    : ref.kind() == ItemRef.Kind.MODEL ? "model " : "item ") + ref.name());
        }
        // Plain items match any stack of the same material whatever its meta. Blocks and models
        // need an exact match, so only the built custom item counts.
        return ref.kind() == ItemRef.Kind.ITEM
                ? new RecipeChoice.MaterialChoice(item.getType())
                : new RecipeChoice.ExactChoice(item);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) { discover(e.getPlayer()); }

    private void discover(Player p) {
        // Empty lists are skipped.
        if (!added.isEmpty()) p.discoverRecipes(added);
    }
}

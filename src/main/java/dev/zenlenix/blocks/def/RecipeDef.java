/*
 * Plain data carrying a recipe's kind together with its shape, key, ingredient list, amount,
 * experience and time.
 */
package dev.zenlenix.blocks.def;

import java.util.List;
import java.util.Map;

/** A recipe as a definition gives it. */
public record RecipeDef(Kind kind, List<String> shape, Map<Character, ItemRef> key,
                        List<ItemRef> ingredients, int amount, float experience, int time) {

    public enum Kind { SHAPED, SHAPELESS, SMELTING, BLASTING, SMOKING, CAMPFIRE, STONECUTTING }
}

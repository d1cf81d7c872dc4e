// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Shows an item, as furniture does. */
public interface ItemDisplay extends Display {
    /** How the item is drawn. */
    enum ItemDisplayTransform { NONE, FIXED }

    ItemStack getItemStack();

    void setItemStack(ItemStack item);

    ItemDisplayTransform getItemDisplayTransform();

    void setItemDisplayTransform(ItemDisplayTransform transform);
}

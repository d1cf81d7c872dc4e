// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.attribute;

import java.util.Collection;

/** An attribute of an entity, with its modifiers. */
public interface AttributeInstance {
    double getValue();

    Collection<AttributeModifier> getModifiers();

    void addModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.attribute;

import java.util.UUID;

/** A change to an attribute's value. */
public class AttributeModifier {
    /** How the amount applies. */
    public enum Operation { MULTIPLY_SCALAR_1 }

    private final String name;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.name = name;
    }

    public String getName() { return name; }
}

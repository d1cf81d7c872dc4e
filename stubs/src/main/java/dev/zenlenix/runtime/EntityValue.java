// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.runtime;

import java.util.UUID;

/** An entity, by id, with the name it had. */
public final class EntityValue {
    public final UUID id;
    public final String name;

    public EntityValue(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override public String toString() { return name; }
}

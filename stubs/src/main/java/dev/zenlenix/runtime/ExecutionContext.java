// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** What a running line knows: its player, if any, and its locals. */
public final class ExecutionContext {
    public final UUID playerId;
    public final Map<String, Object> locals;

    public ExecutionContext(UUID playerId, Map<String, Object> locals) {
        this.playerId = playerId;
        this.locals = new HashMap<>(locals);
    }
}

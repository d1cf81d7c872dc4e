// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

/** What a script line is made into. */
public interface Node {
    /** Something done. */
    @FunctionalInterface
    interface Statement {
        void run(ExecutionContext ctx);
    }

    /** A value worked out. */
    @FunctionalInterface
    interface Expression {
        Object eval(ExecutionContext ctx);
    }
}

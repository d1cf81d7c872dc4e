// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.lang;

/** A mistake in a script, or a line that cannot run; its message is shown with the line. */
public class ScriptException extends RuntimeException {
    public ScriptException(String message) { super(message); }
}

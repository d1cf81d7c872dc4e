// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.command;

/** Both runs and completes a command. */
public interface TabExecutor extends CommandExecutor, TabCompleter {}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.command;

/** Who runs a command: the console or a player. */
public interface CommandSender {
    void sendMessage(String message);

    String getName();
}

/*
 * Builds the working plugin: it creates a Core, registers its script syntax with ZenleNix,
 * starts the core and attaches one HyperBlocksCommand as both executor and tab completer. The
 * Runnable it returns undoes these steps, removing the syntax before the core is stopped.
 */
package dev.zenlenix.blocks;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.blocks.script.BlocksSyntax;
import dev.zenlenix.blocks.world.Core;

import org.bukkit.command.PluginCommand;

/** The running plugin's top level: put the pieces together, then remove them again. */
final class Running {

    private Running() {}

    /** Starts the core, its script syntax and its command; the returned task stops them again. */
    static Runnable start(HyperBlocksPlugin plugin) {
        Core core = new Core(plugin);
        // Clearing any registration under this name first means only the syntax registered next is
        // active.
        ZenleNixAPI.unregister("HyperBlocks");
        // The syntax is given a supplier of the core rather than the core itself.
        BlocksSyntax.register(() -> core, BlocksSyntax.Registrar.ZENLENIX);
        core.start();

        PluginCommand command = plugin.getCommand("hyperblocks");
        HyperBlocksCommand executor = new HyperBlocksCommand(core);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
        return () -> {
            ZenleNixAPI.unregister("HyperBlocks");
            core.stop();
        };
    }
}

// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player places a block that fills several cells. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand, Player player, boolean canBuild) {
        super(states.get(0).getBlock(), states.get(0), clicked, itemInHand, player, canBuild, EquipmentSlot.HAND);
        this.states = states;
    }

    public List<BlockState> getReplacedBlockStates() { return states; }
}

// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// a block, told by its place.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Furnace;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.FurnaceInventory;

/** A cell of a world; equal to every other handle on the same cell. */
public record BlockImpl(WorldImpl world, int x, int y, int z) implements Block {
    @Override public Material getType() { return world.dataAt(x, y, z).material; }

    @Override public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }

    @Override public void setType(Material type) { setType(type, true); }

    @Override public void setType(Material type, boolean applyPhysics) {
        world.setAt(x, y, z, BlockDataImpl.of(type), applyPhysics);
    }

    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }

    @Override public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setAt(x, y, z, (BlockDataImpl) data, applyPhysics);
    }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override public WorldImpl getWorld() { return world; }

    @Override public ChunkImpl getChunk() { return world.chunk(x >> 4, z >> 4); }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public BlockImpl getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override public BlockImpl getRelative(int dx, int dy, int dz) { return new BlockImpl(world, x + dx, y + dy, z + dz); }

    @Override public BlockState getState() {
        BlockDataImpl data = world.dataAt(x, y, z).clone();
        if (data.material == Material.FURNACE) return new FurnaceState(this, data);
        return new State(this, data);
    }

    @Override public boolean isPassable() { return !getType().isSolid(); }

    @Override public boolean isReplaceable() { return getType().replaceable(); }

    /** A redstone block on any side powers it. */
    @Override public boolean isBlockPowered() {
        // Only a redstone block counts here, not the other power sources the real server counts,
        // and BlockFace.values() also yields the diagonal faces and SELF, so those offsets count
        // too.
        for (BlockFace f : BlockFace.values()) if (getRelative(f).getType() == Material.REDSTONE_BLOCK) return true;
        return false;
    }

    @Override public boolean isBlockIndirectlyPowered() { return isBlockPowered(); }

    @Override public String toString() { return world.getName() + " " + x + " " + y + " " + z; }

    /** A block's state as it was. */
    static class State implements BlockState {
        final BlockImpl block;
        final BlockDataImpl data;

        State(BlockImpl block, BlockDataImpl data) {
            this.block = block;
            this.data = data;
        }

        @Override public Block getBlock() { return block; }

        @Override public BlockData getBlockData() { return data.clone(); }

        /**
         * Always writes and returns true; the real server writes nothing and returns false when
         * the block's type has changed and force is false.
         */
        @Override public boolean update(boolean force, boolean applyPhysics) {
            block.setBlockData(data, applyPhysics);
            return true;
        }
    }

    /** A furnace's state, with its inventory. */
    static final class FurnaceState extends State implements Furnace {
        FurnaceState(BlockImpl block, BlockDataImpl data) { super(block, data); }

        @Override public FurnaceInventory getInventory() { return block.world.furnace(block); }
    }
}

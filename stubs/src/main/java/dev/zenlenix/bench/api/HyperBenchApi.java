// Stand-in for HyperBench's API (dev.zenlenix.bench.api), the model and resource-pack plug-in, for
// running HyperBlocks here: only what HyperBlocks calls, served by the HyperBench stand-in plug-in.
package dev.zenlenix.bench.api;

import java.util.Collection;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;

/** HyperBench's models, the items and block models made from them, and the resource pack. */
public interface HyperBenchApi {
    /** The running HyperBench. */
    static HyperBenchApi get() {
        if (Holder.running == null) throw new IllegalStateException("HyperBench is not running");
        return Holder.running;
    }

    static boolean isAvailable() { return Holder.running != null; }

    /** Where the running HyperBench is kept; set by the plug-in as it is enabled and disabled. */
    final class Holder {
        static volatile HyperBenchApi running;

        private Holder() {}

        public static void set(HyperBenchApi api) { running = api; }
    }

    boolean hasModel(String model);

    Collection<String> modelNames();

    BlockModel blockModel(String model, BlockModelOptions options);

    ModelBounds modelBounds(String model);

    /** The model's item on a base material, PAPER when none is given. */
    ItemStack modelItem(String model, Material base);

    /** How an item display shows the model turned to a yaw and scaled. */
    Transformation displayTransformation(String model, float yaw, float size);

    /** Adds a plug-in's files to every pack built from now on. */
    void registerPack(Plugin plugin, Consumer<PackFiles> files);

    void unregisterPack(Plugin plugin);

    /** Builds the pack again on the next tick. */
    void requestRebuild();
}

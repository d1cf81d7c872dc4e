// Stand-in for ZenleNix, the scripting plug-in, for running HyperBlocks here: only what HyperBlocks
// calls, and a small script runner (plugins/ZenleNix/scripts, the console line script).
package dev.zenlenix.runtime;

import dev.zenlenix.lang.Values;

/** A place in a world, by the world's name. */
public final class LocationValue {
    public final String world;
    public final double x, y, z, yaw, pitch;

    public LocationValue(String world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public LocationValue(String world, double x, double y, double z, double yaw, double pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override public String toString() {
        return Values.formatNumber(x) + ", " + Values.formatNumber(y) + ", " + Values.formatNumber(z) + " in \"" + world + "\"";
    }
}

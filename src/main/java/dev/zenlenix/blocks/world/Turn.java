/*
 * Rotation helpers for yaw: snapping to a fixed number of directions, rotating a point about the
 * vertical axis, and listing the cells a hitbox fills once turned, which uses the other two.
 */
package dev.zenlenix.blocks.world;

import dev.zenlenix.blocks.def.BlockDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Turning a block about the vertical axis.
 */
public final class Turn {
    private Turn() {}

    /** Snap a yaw to the nearest of the given number of directions, as degrees in [0, 360). */
    public static float snap(double yaw, int directions) {
        // Zero or one direction always gives 0.
        if (directions <= 1) {
            return 0f;
        }
        double step = 360d / directions;
        // With 4 directions, yaw 100 rounds to 90, yaw -100 to -90, which becomes 270, and yaw
        // -350 gives -0.0, which is returned as 0.
        double turned = Math.round(yaw / step) * step % 360d;
        return (float) (turned < 0 ? turned + 360 : turned == 0 ? 0 : turned);
    }

    /** Rotate a point about the Y axis by a yaw in degrees. */
    public static double[] point(double x, double z, double yaw) {
        // Standard rotation with the yaw in radians; yaw 90 maps (1, 0) to about (0, 1).
        double a = Math.toRadians(yaw);
        return new double[] {
            x * Math.cos(a) - z * Math.sin(a),
            x * Math.sin(a) + z * Math.cos(a)
        };
    }

    /**
     * Every cell a hitbox occupies, centred horizontally on the anchor and turned by the yaw snapped
     * to a quarter, as {@code {x, y, z}} offsets from it.
     *
     * @param hanging a hanging block extends downwards from the anchor rather than upwards
     */
    public static List<int[]> cells(BlockDef.Hitbox box, float yaw, boolean hanging) {
        double quarter = snap(yaw, 4);
        List<int[]> out = new ArrayList<>();
        for (int y = 0; y < box.sizeY(); y++) {
            for (int x = 0; x < box.sizeX(); x++) {
                for (int z = 0; z < box.sizeZ(); z++) {
                    // Centred by subtracting half the size less one, e.g. a size of 3 gives
                    // offsets -1, 0 and 1 before turning; rounding removes the floating error of
                    // the rotation.
                    double[] p = point(x - (box.sizeX() - 1) / 2, z - (box.sizeZ() - 1) / 2, quarter);
                    out.add(new int[] {(int) Math.round(p[0]), hanging ? -y : y, (int) Math.round(p[1])});
                }
            }
        }
        return out;
    }
}

// Stand-in for Sable's per-dimension physics settings: gravity and air pressure at a point.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class DimensionPhysicsData {
    public static final double GRAVITY = 9.81;
    /** Air is at full pressure up to sea level and thins by e every SCALE_HEIGHT blocks above it. */
    public static final double SEA_LEVEL = 63, SCALE_HEIGHT = 256;

    private DimensionPhysicsData() {}

    /** Acceleration of gravity at {@code pos}, in blocks per second squared. */
    public static Vector3d getGravity(Level level, Vector3dc pos) {
        return new Vector3d(0, -GRAVITY, 0);
    }

    /** Air pressure at {@code pos}, 1 at sea level. */
    public static double getAirPressure(Level level, Vector3dc pos) {
        return Math.exp(-Math.max(0, pos.y() - SEA_LEVEL) / SCALE_HEIGHT);
    }
}

/*
 * Fixed dimensions of the four-joint leg, used by ArticulatedLegIk and packed into a
 * WalkerGeometry.Rig. The class also holds a yaw table for mounting the leg by outward direction.
 */
package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Planar geometry for the articulated leg. */
public final class ArticulatedLegGeometry {
    /**
     * L3 is the straight-line length of a shank that runs 0.5 across and 1.625 down, about 1.70.
     */
    public static final double HIP = .25, L1 = .875, L2 = 1, L3 = Math.hypot(.5, 1.625);
    /**
     * The shank's fixed angle below horizontal, about -72.9°, added to the third joint angle.
     */
    public static final double BETA = Math.atan2(-1.625, .5);
    public static final double SOLE_X = .1875, SOLE_Y = -.4375;

    public static final WalkerGeometry.Rig RIG = new WalkerGeometry.Rig(
        Vec3.ZERO, new Vec3(HIP + L1 + L2, 0, 0), new Vec3(HIP + L1 + L2 + .5, -1.625, 0), HIP + L1 + L2,
        L3, -SOLE_Y, 0
    );

    /**
     * Maps the outward side to a mount yaw in degrees; EAST and both vertical directions give 0.
     */
    public static double mountYaw(Direction outward) {
        return switch (outward) {
            case NORTH -> 90;
            case SOUTH -> -90;
            case WEST -> 180;
            default -> 0;
        };
    }

    private ArticulatedLegGeometry() {}
}

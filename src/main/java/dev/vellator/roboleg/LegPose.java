package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

/** The turn limit's pose math, kept Minecraft-free so it is unit-testable. */
public final class LegPose {

    /** The yaw limit (degrees) used when no valid one is set. */
    public static final double DEFAULT_LIMIT = 60.0;

    /** True for a usable yaw limit (degrees): finite and between 15 and 75. */
    public static boolean validLimit(double limit) {
        return Double.isFinite(limit) && limit >= 15.0 && limit <= 75.0;
    }

    /** The signed horizontal angle from {@code outward} to {@code planned}, in radians. Using only the
     *  horizontal components keeps this valid for vertically mounted legs too. */
    public static double angle(Vec3 planned, Vec3 outward) {
        // atan2 of the horizontal cross and dot products, in (−π, π]; outward (1,0,0) to planned
        // (0,0,1) gives π/2.
        return Math.atan2(outward.x * planned.z - outward.z * planned.x,
                outward.x * planned.x + outward.z * planned.z);
    }

    /** {@code planned} rotated about {@code outward} only far enough to respect a yaw
     *  limit given in degrees. Inside the limit, the input is returned unchanged.
     *  Rotating the horizontal projection keeps this valid for vertically mounted legs too. */
    public static Vec3 limit(Vec3 planned, Vec3 outward, double maxDegrees) {
        double angle = angle(planned, outward);
        double limit = Math.toRadians(maxDegrees);
        // A purely vertical planned or outward vector gives atan2(0, 0) = 0, so it is returned
        // unchanged.
        if (Math.abs(angle) <= limit) return planned;

        // The heading lands on the limit's edge nearest the planned direction, keeping the
        // horizontal length and y.
        double heading = Math.atan2(outward.z, outward.x) + Math.copySign(limit, angle);
        double horizontal = Math.hypot(planned.x, planned.z);
        return new Vec3(Math.cos(heading) * horizontal, planned.y,
                Math.sin(heading) * horizontal);
    }

    private LegPose() {
    }
}

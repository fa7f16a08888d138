/*
 * A closed-form solver for the leg's joint angles. `solve` subtracts the hip offset and the
 * rotated sole offset to get an ankle target, clamps its reach, and picks a knee angle q2 from a
 * preference. It then uses the law of cosines to place the shank, and gives the last joint
 * whatever angle makes the joint sum equal the requested foot angle. `Pose` runs the forward
 * kinematics to check the result.
 */
package dev.vellator.roboleg;

import static dev.vellator.roboleg.ArticulatedLegGeometry.BETA;
import static dev.vellator.roboleg.ArticulatedLegGeometry.HIP;
import static dev.vellator.roboleg.ArticulatedLegGeometry.L1;
import static dev.vellator.roboleg.ArticulatedLegGeometry.L2;
import static dev.vellator.roboleg.ArticulatedLegGeometry.L3;
import static dev.vellator.roboleg.ArticulatedLegGeometry.SOLE_X;
import static dev.vellator.roboleg.ArticulatedLegGeometry.SOLE_Y;

/** Closed-form posture solver for the four-joint leg chain. */
public final class ArticulatedLegIk {
    public record Point(double x, double y) {}

    /**
     * Joint angles in radians, each measured relative to the previous link.
     */
    public record Pose(double leg1, double leg2, double leg3, double leg4) {
        public double angle(int joint) {
            return switch (joint) { case 1 -> leg1; case 2 -> leg2; case 3 -> leg3; case 4 -> leg4; default -> 0; };
        }

        /**
         * The absolute foot angle is the sum of all four joint angles.
         */
        public double footAngle() { return leg1 + leg2 + leg3 + leg4; }

        /**
         * Forward kinematics: the hip offset plus the L1, L2 and L3 links at their cumulative
         * angles, with BETA tilting the shank.
         */
        public Point ankle() {
            double q1 = leg1, q2 = q1 + leg2, q3 = q2 + leg3 + BETA;
            return new Point(HIP + L1 * Math.cos(q1) + L2 * Math.cos(q2) + L3 * Math.cos(q3),
                L1 * Math.sin(q1) + L2 * Math.sin(q2) + L3 * Math.sin(q3));
        }

        /**
         * Rotates the fixed sole offset by the foot angle and adds it to the ankle.
         */
        public Point sole() {
            Point ankle = ankle();
            double a = footAngle();
            return new Point(ankle.x + SOLE_X * Math.cos(a) - SOLE_Y * Math.sin(a),
                ankle.y + SOLE_X * Math.sin(a) + SOLE_Y * Math.cos(a));
        }
    }

    public static Pose solve(double localX, double localY, double footAngle) {
        return solve(localX, localY, footAngle, Double.NaN);
    }

    /// preferredUpperAngle is in degrees; NaN picks a default from the reach distance.
    public static Pose solve(double localX, double localY, double footAngle, double preferredUpperAngle) {
        // Non-finite inputs throw instead of producing NaN angles.
        if (!Double.isFinite(localX) || !Double.isFinite(localY) || !Double.isFinite(footAngle))
            throw new IllegalArgumentException("Finite leg target required");
        // The sole offset is removed so the chain solves for the ankle, the inverse of
        // `Pose.sole`.
        double targetX = localX - HIP - (SOLE_X * Math.cos(footAngle) - SOLE_Y * Math.sin(footAngle));
        double targetY = localY - (SOLE_X * Math.sin(footAngle) + SOLE_Y * Math.cos(footAngle));
        double requested = Math.hypot(targetX, targetY);
        // Reach is kept just inside 1e-5..L1+L2+L3-1e-5; a target at the origin is placed along
        // +x.
        double target = Math.max(1e-5, Math.min(L1 + L2 + L3 - 1e-5, requested));
        if (requested > 1e-10) {
            targetX *= target / requested;
            targetY *= target / requested;
        } else {
            targetX = target;
            targetY = 0;
        }

        // A shorter reach bends the knee more: reach 2.43 gives 55° and reach 1.43 gives 73°,
        // bounded to 8..110°.
        double soft = 55 + (2.43 - target) * 18;
        double preferred = Math.toRadians(Math.max(8, Math.min(110, soft)));
        if (Double.isFinite(preferredUpperAngle)) {
            preferred = Math.toRadians(Math.max(0, Math.min(135, preferredUpperAngle)));
        }
        // `low` and `high` are the knee angles at which the upper pair is long enough, or short
        // enough, to reach the target together with L3.
        double low = angleForUpper(target + L3), high = angleForUpper(Math.abs(target - L3));
        double q2 = Math.max(low, Math.min(high, preferred));
        // The length and direction of the combined L1+L2 segment at knee angle q2.
        double distance = Math.sqrt(L1 * L1 + L2 * L2 + 2 * L1 * L2 * Math.cos(q2));
        double beta = Math.atan2(L2 * Math.sin(q2), L1 + L2 * Math.cos(q2));
        double cos = clamp((target * target - distance * distance - L3 * L3) / (2 * distance * L3));
        // The negative acos branch fixes which way the shank bends.
        double tibia = -Math.acos(cos);
        double q1 = Math.atan2(targetY, targetX) - Math.atan2(L3 * Math.sin(tibia), distance + L3 * Math.cos(tibia)) - beta;
        double q3 = tibia + beta - q2 - BETA;
        // The last joint absorbs the rest, so `footAngle()` returns the requested angle exactly.
        return new Pose(q1, q2, q3, footAngle - q1 - q2 - q3);
    }

    private static double angleForUpper(double distance) {
        // Law of cosines for the L1-L2 pair: 0.765625 is L1² and 1.75 is 2·L1·L2, so this gives
        // the knee angle that spans `distance`.
        double cos = (distance * distance - .765625 - 1) / 1.75;
        return Math.acos(clamp(cos));
    }

    private static double clamp(double value) { return Math.max(-1, Math.min(1, value)); }

    private ArticulatedLegIk() {}
}

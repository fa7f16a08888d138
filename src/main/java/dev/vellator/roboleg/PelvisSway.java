/*
 * Computes pelvis and joint adjustments from leg geometry, with no shared state between the three
 * static methods. turn compares the mean foot position of the hips on each side of the body along
 * the travel direction and along up, and returns a rotation vector built from yaw about up and
 * roll about forward. split spreads a rotation vector over an ordered list of joint axes as
 * clamped degree angles. keepPlanted takes a wanted joint change and removes every part that
 * would, to first order, slide a planted foot along its blocked direction; axes, pivots and the
 * from/want arrays share one joint index.
 */
package dev.vellator.roboleg;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class PelvisSway {
    private PelvisSway() {}

    /**
     * Hip and foot positions in one coordinate space: the hip decides which side a leg is on, and
     * the foot position decides how far that side leads.
     */
    record Leg(Vec3 hip, Vec3 foot) {}

    // Rotation vector (axis scaled by radians) that yaws and rolls the pelvis towards the side whose feet lead.
    static Vec3 turn(List<Leg> legs, Vec3 travel, Vec3 up, double stride, double lift, double yawDegrees,
            double rollDegrees) {
        // With fewer than two legs, no travel or no up vector there is nothing to compare, so
        // there is no turn; the 1E-8 test on squared length also keeps near-zero vectors from
        // being normalised.
        if (legs.size() < 2
            || travel.lengthSqr() < 1E-8
            || up.lengthSqr() < 1E-8) {
            return Vec3.ZERO;
        }
        up = up.normalize();
        // Drops the part of travel along up, so forward lies in the plane perpendicular to up;
        // travel straight along up leaves nothing and returns zero below.
        Vec3 forward = travel.subtract(up.scale(travel.dot(up)));
        if (forward.lengthSqr() < 1E-8) {
            return Vec3.ZERO;
        }
        forward = forward.normalize();

        Vec3 center = Vec3.ZERO;
        for (Leg leg : legs) {
            center = center.add(leg.hip());
        }
        // The centre is the plain mean of all hips, so sides are judged against the middle of the
        // hip layout.
        center = center.scale(1.0 / legs.size());

        // forward and up are perpendicular unit vectors, so their cross product is also unit
        // length; a positive distance along it counts as the right side.
        Vec3 side = forward.cross(up);
        Vec3 right = Vec3.ZERO;
        Vec3 left = Vec3.ZERO;
        int rights = 0;
        int lefts = 0;
        for (Leg leg : legs) {
            double across = leg.hip().subtract(center).dot(side);
            // hips near the middle belong to neither side
            if (Math.abs(across) < 0.25) {
                continue;
            }
            if (across > 0) {
                right = right.add(leg.foot());
                rights++;
            } else {
                left = left.add(leg.foot());
                lefts++;
            }
        }
        // Both sides need at least one counted foot, otherwise there is no difference to measure.
        if (rights == 0 || lefts == 0) {
            return Vec3.ZERO;
        }
        // Mean right foot minus mean left foot; for example right feet averaging 0.6 ahead and
        // left 0.2 behind give apart·forward = 0.8, and with stride 1.6 that is yaw 0.5, so
        // yawDegrees 10 yields 5 degrees about up.
        Vec3 apart = right.scale(1.0 / rights).subtract(left.scale(1.0 / lefts));
        double yaw = stride > 0.001 ? Math.clamp(apart.dot(forward) / stride, -1, 1) : 0;
        // Negated, so right feet sitting higher than left feet give a negative roll; a stride or
        // lift at or below 0.001 turns that term off instead of dividing by it.
        double roll = lift > 0.001 ? -Math.clamp(apart.dot(up) / lift, -1, 1) : 0;
        // Yaw about up plus roll about forward, each converted to radians and scaled by its
        // clamped fraction in [-1, 1].
        return up.scale(Math.toRadians(yawDegrees) * yaw).add(forward.scale(Math.toRadians(rollDegrees) * roll));
    }

    /**
     * A planted foot position and the direction it must not slide along.
     */
    record Planted(Vec3 foot, Vec3 across) {}

    // Removes the part of the joint change that would drag a planted foot along its blocked direction.
    static double[] keepPlanted(double[] from, double[] want, List<Vec3> axes, List<Vec3> pivots, List<Planted> feet) {
        int n = want.length;
        // delta is the wanted change per joint and is the only thing the constraints act on.
        double[] delta = new double[n];
        for (int i = 0; i < n; i++) {
            delta[i] = want[i] - from[i];
        }
        List<double[]> basis = new ArrayList<>();
        for (Planted foot : feet) {
            if (foot.across().lengthSqr() < 1E-8) {
                continue;
            }
            Vec3 across = foot.across().normalize();
            double[] c = new double[n];
            for (int i = 0; i < n; i++) {
                Vec3 axis = axes.get(i);
                if (axis.lengthSqr() >= 1E-8 || Double.isNaN(axis.lengthSqr())) {
                    // With r = foot − pivot, axis·(r × across) equals (axis × r)·across, the
                    // foot's speed along across per radian turned at joint i; a zero-length axis
                    // keeps its entry at 0.
                    c[i] = axis.normalize().dot(foot.foot().subtract(pivots.get(i)).cross(across));
                }
            }
            // orthogonalise against the constraints already collected
            for (double[] b : basis) {
                // Gram–Schmidt step: subtracts this row's projection onto each earlier unit row.
                double d = dot(c, b);
                for (int i = 0; i < n; i++) {
                    c[i] -= d * b[i];
                }
            }
            double length = Math.sqrt(dot(c, c));
            // A row that is nearly dependent on earlier ones, or a foot no joint can move, adds no
            // new constraint and is skipped.
            if (length < 1E-6) {
                continue;
            }
            for (int i = 0; i < n; i++) {
                c[i] /= length;
            }
            basis.add(c);
        }
        // Rows are orthonormal, so one pass leaves delta·c = 0 for every constraint; for example
        // one row (0.6, 0.8) and delta (1, 0) give d = 0.6 and delta = (0.64, −0.48).
        for (double[] b : basis) {
            double d = dot(delta, b);
            for (int i = 0; i < n; i++) {
                delta[i] -= d * b[i];
            }
        }
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            out[i] = from[i] + delta[i];
        }
        return out;
    }

    /**
     * Sums over a's length, so b must be at least as long as a.
     */
    private static double dot(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    // Spreads a rotation vector over the joint axes in order, each taking at most the given angle in degrees.
    static double[] split(Vec3 turn, List<Vec3> axes, double most) {
        double[] out = new double[axes.size()];
        Vec3 left = turn;
        for (int i = 0; i < axes.size(); i++) {
            Vec3 axis = axes.get(i);
            if (axis.lengthSqr() < 1E-8) {
                continue;
            }
            axis = axis.normalize();
            // The radian component of the remaining rotation along this unit axis.
            double angle = left.dot(axis);
            out[i] = Math.clamp(Math.toDegrees(angle), -most, most);
            // Removes the full, unclamped component, so an amount cut off by the clamp is not
            // handed on to later axes; for example 0.5 rad about the first axis with most 20 gives
            // 20 there and nothing left for the rest.
            left = left.subtract(axis.scale(angle));
        }
        return out;
    }
}

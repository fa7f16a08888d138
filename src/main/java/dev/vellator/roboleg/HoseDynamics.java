/*
 * Runs a damped spring simulation that lets the inner points of a hose centreline lag behind their
 * targets. It writes the blended result back into the caller's point array and turns the per-point
 * right and up vectors to match. apply is called with the current target points and time.
 * Position, velocity and time persist between calls, and reset makes the next apply snap to the
 * targets. next and nextVelocity are scratch buffers, swapped with the live ones after each
 * substep.
 */
package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class HoseDynamics {
    private double[] position, velocity, next, nextVelocity;
    private double time = Double.NaN;

    void reset() {position = null; time = Double.NaN;}

    /**
    * Stability envelope: the middle of the ribbon follows freely while the
    * points near both fixed ends remain exactly locked.
    */
    static double weight(int i, int last) {
        // Indices 0, 1, last-1 and last get zero weight. If last is below 4 every index does, so
        // the division below never sees a zero denominator. Example with last 10: i 5 gives t 0.5
        // and weight 1, while i 2 gives t 0.125 and weight about 0.078.
        if (i < 2 || i > last - 2) return 0;
        double t = (double) (i - 1) / (last - 2), edge = 0.24;
        double a = Math.clamp(t / edge, 0, 1), b = Math.clamp((1 - t) / edge, 0, 1);
        // Smoothstep ramps over the first and last 24% of t soften the sine envelope near both
        // ends.
        a = a * a * (3 - 2 * a); b = b * b * (3 - 2 * b);
        return Math.pow(Math.sin(Math.PI * t), 2) * a * b;
    }

    private static double coord(Vec3 p, int axis) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    /**
    * Advances the point state synchronously with the current frame's ends. After
    * a long gap, a backwards step or a change in point count it resets to the
    * given points instead of extrapolating.
    */
    void apply(Vec3[] points, Vec3[] right, Vec3[] up, double now) {
        int last = points.length - 1;
        if (position == null || position.length != points.length * 3
                || !Double.isFinite(time) || now - time > 0.25 || now < time) {
            position = new double[points.length * 3];
            velocity = new double[position.length];
            next = new double[position.length];
            nextVelocity = new double[position.length];
            for (int i = 0; i <= last; i++) {
                position[i * 3] = points[i].x;
                position[i * 3 + 1] = points[i].y;
                position[i * 3 + 2] = points[i].z;
            }
            time = now;
            return;
        }

        // dt is capped at 0.1 s and split into substeps of at most 0.008 s; for example, 0.05 s
        // becomes 7 steps of about 0.0071 s.
        double dt = Math.min(0.1, now - time);
        time = now;
        int steps = Math.max(1, (int) Math.ceil(dt / 0.008));
        double step = dt / steps;
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i <= last; i++) {
                int base = i * 3;
                double w = weight(i, last);
                double dx = points[i].x - position[base],
                        dy = points[i].y - position[base + 1],
                        dz = points[i].z - position[base + 2];
                // Locked points, and any point more than 2 blocks from its target, snap onto the
                // target with zero velocity.
                if (w == 0 || dx * dx + dy * dy + dz * dz > 4) {
                    for (int j = 0; j < 3; j++) {
                        next[base + j] = coord(points[i], j);
                        nextVelocity[base + j] = 0;
                    }
                    continue;
                }

                for (int j = 0; j < 3; j++) {
                    double target = coord(points[i], j);
                    double off = position[base + j] - target;
                    // Average offset of the two neighbours couples adjacent points.
                    double neighbours = (position[base - 3 + j] - coord(points[i - 1], j)
                            + position[base + 3 + j] - coord(points[i + 1], j)) * 0.5;
                    // Stiffness falls from 140 at the ends to 32 at full weight, and damping falls
                    // from 13 to 4.5, so the middle swings most. The reads at i-1 and i+1 are in
                    // range because a nonzero weight needs 2 ≤ i ≤ last-2.
                    double force = -off * (140 - 108 * w) + (neighbours - off) * 35;
                    double v = (velocity[base + j] + force * step)
                            * Math.exp(-(13 - 8.5 * w) * step);
                    // Velocity is updated first and the new value moves the position.
                    next[base + j] = position[base + j] + v * step;
                    nextVelocity[base + j] = v;
                }

                // Keep each point within 0.7 blocks of its rest position.
                dx = next[base] - points[i].x;
                dy = next[base + 1] - points[i].y;
                dz = next[base + 2] - points[i].z;
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A point pushed past the limit is pulled back onto the 0.7 sphere and loses half
                // its velocity.
                if (length > .7) {
                    for (int j = 0; j < 3; j++) {
                        double target = coord(points[i], j);
                        next[base + j] = target + (next[base + j] - target) * .7 / length;
                        nextVelocity[base + j] *= .5;
                    }
                }
            }
            // Because of the swap, every point in a substep reads its neighbours' positions from
            // the previous substep, not from half-updated ones.
            double[] swapped = position; position = next; next = swapped;
            swapped = velocity; velocity = nextVelocity; nextVelocity = swapped;
        }

        Vec3[] drawn = points.clone();
        for (int i = 0; i <= last; i++) {
            double w = weight(i, last);
            // The drawn point blends toward the simulated one by weight, so zero-weight ends stay
            // exactly on their targets.
            drawn[i] = new Vec3(points[i].x + (position[i * 3] - points[i].x) * w,
                    points[i].y + (position[i * 3 + 1] - points[i].y) * w,
                    points[i].z + (position[i * 3 + 2] - points[i].z) * w);
        }
        // Rotate the cross-section basis along with the deflected tangent.
        for (int i = 2; i < last - 1; i++) {
            Vec3 from = points[i + 1].subtract(points[i - 1]).normalize();
            Vec3 to = drawn[i + 1].subtract(drawn[i - 1]).normalize();
            // Skips points where either tangent normalised to near zero or the two tangents point
            // almost opposite, since the shortest rotation is ill-defined there.
            if (from.lengthSqr() <= .5 || to.lengthSqr() <= .5 || from.dot(to) <= -.99) continue;
            Quaterniond q = new Quaterniond().rotationTo(from.x, from.y, from.z, to.x, to.y, to.z);
            var r = q.transform(new Vector3d(right[i].x, right[i].y, right[i].z));
            var u = q.transform(new Vector3d(up[i].x, up[i].y, up[i].z));
            right[i] = new Vec3(r.x, r.y, r.z);
            up[i] = new Vec3(u.x, u.y, u.z);
        }
        // The caller's points, right and up arrays are all overwritten in place.
        System.arraycopy(drawn, 0, points, 0, points.length);
    }
}

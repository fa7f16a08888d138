/*
 * Samples a cubic Bézier from a to b with control points a + an·h and b + bn·h, where h =
 * distance/3 clamped to 0.5–3. The curve then drops by a sag that peaks at t = 0.5 at min(2,
 * distance/10) blocks.
 */
package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

final class HoseCurve {
    /** Shared cubic point with hose tangent magnitude and visual centreline sag. */
    static Vec3 point(Vec3 a, Vec3 an, Vec3 b, Vec3 bn, double t) {
        double distance = a.distanceTo(b), handle = Math.min(3, Math.max(0.5, distance / 3));
        Vec3 c = a.add(an.scale(handle)), d = b.add(bn.scale(handle));
        double u = 1 - t;
        return a.scale(u * u * u).add(c.scale(3 * u * u * t)).add(d.scale(3 * u * t * t))
                .add(b.scale(t * t * t))
                .add(0, -Math.min(2.0, distance * 0.1) * 16 * t * t * u * u, 0);
    }
}

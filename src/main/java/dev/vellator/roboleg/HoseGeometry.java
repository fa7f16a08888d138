/*
 * Builds the centreline and per-point cross-section axes of a hose between two ends, each given by
 * a position, an outward normal and a side vector. The points run along straight collars out of
 * each end, joined by HoseCurve. The side vector is carried along the tangents by minimal
 * rotations. The leftover mismatch with the far end's side is spread along the hose as a twist,
 * which is returned so the next build can pass it back as previousTwist.
 */
package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class HoseGeometry {
    /** Length of the straight collar at each end of the hose. */
    static final double COLLAR = 0.375;

    private static final double QUARTER = Math.PI / 2, HYSTERESIS = Math.PI / 8;

    static Mesh build(Vec3 a, Vec3 an, Vec3 ar, Vec3 b, Vec3 bn, Vec3 br, int segments,
            double previousTwist) {
        // At least 4 segments, so the curve has at least 2 spans; p[1] and p[count-1] land on the
        // collar ends outerA and outerB.
        int count = Math.max(4, segments), curve = count - 2;
        Vec3[] p = new Vec3[count + 1], r = new Vec3[count + 1],
                u = new Vec3[count + 1], tangent = new Vec3[count + 1];
        p[0] = a; p[count] = b;
        Vec3 outerA = a.add(an.scale(COLLAR)), outerB = b.add(bn.scale(COLLAR));
        for (int j = 0; j <= curve; j++) p[j + 1] = HoseCurve.point(outerA, an, outerB, bn, (double) j / curve);
        // Tangents at the collars follow an and run into b along -bn. Interior tangents use
        // central differences and reuse the previous tangent when the neighbours coincide.
        tangent[1] = an; tangent[0] = an;
        tangent[count - 1] = tangent[count] = bn.scale(-1);
        for (int i = 2; i < count - 1; i++) {
            Vec3 v = p[i + 1].subtract(p[i - 1]);
            tangent[i] = v.lengthSqr() > 1e-12 ? v.normalize() : tangent[i - 1];
        }
        r[0] = project(ar, an); r[1] = r[0];
        for (int i = 2; i <= count; i++) {
            Vec3 from = tangent[i - 1], to = tangent[i];
            Quaterniond rotation = new Quaterniond();
            // A nearly reversed tangent becomes a half turn about the current side vector.
            // Reprojecting afterwards keeps the side in the plane normal to the new tangent.
            if (from.dot(to) < -0.999999) rotation.rotationAxis(Math.PI, r[i - 1].x, r[i - 1].y, r[i - 1].z);
            else rotation.rotationTo(from.x, from.y, from.z, to.x, to.y, to.z);
            Vector3d v = rotation.transform(new Vector3d(r[i - 1].x, r[i - 1].y, r[i - 1].z));
            r[i] = project(new Vec3(v.x, v.y, v.z), to);
        }

        Vec3 target = project(br, tangent[count]);
        double raw = Math.atan2(tangent[count].dot(r[count].cross(target)),
                r[count].dot(target));
        // The twist is raw reduced by quarter turns into [-π/4, π/4]. With a previous twist, the
        // candidate nearest to it is kept while it stays within 3π/8. Example: previous 0.7 and
        // raw 0.85 give a fresh -0.72 but a kept 0.85, so the hose does not flip.
        double twist = raw - QUARTER * Math.rint(raw / QUARTER);
        if (Double.isFinite(previousTwist)) {
            double kept = raw - QUARTER * Math.rint((raw - previousTwist) / QUARTER);
            if (Math.abs(kept) <= QUARTER - HYSTERESIS) twist = kept;
        }
        // Shifting target by the same quarter turns places it exactly twist away from the
        // transported side.
        target = rotate(target, tangent[count], twist - raw);
        for (int i = 0; i <= count; i++) {
            // f runs from 0 at index 1 to 1 at count-1.
            double f = Math.clamp((i - 1.0) / curve, 0, 1);
            f = f * f * f * (f * (f * 6 - 15) + 10); // ease the twist in along the hose
            Vec3 axis = tangent[i]; r[i] = rotate(r[i], axis, twist * f);
            u[i] = r[i].cross(axis).normalize();
        }
        // Both collars get fixed axes, so the hose ends match ar and target exactly.
        r[0] = r[1] = project(ar, an);
        u[0] = u[1] = r[0].cross(an).normalize();
        r[count] = target; r[count - 1] = target;
        u[count - 1] = u[count] = target.cross(bn.scale(-1)).normalize();
        return new Mesh(p, r, u, twist);
    }

    private static Vec3 rotate(Vec3 side, Vec3 axis, double angle) {
        // Rodrigues rotation without the axial term, which is exact only for a side perpendicular
        // to the axis.
        return side.scale(Math.cos(angle)).add(axis.cross(side).scale(Math.sin(angle))).normalize();
    }

    private static Vec3 project(Vec3 r, Vec3 tangent) {
        Vec3 v = r.subtract(tangent.scale(r.dot(tangent)));
        // If r is parallel to the tangent, a fallback crosses the tangent with world up, or with
        // world z when the tangent is nearly vertical.
        if (v.lengthSqr() < 1e-12) v = tangent.cross(Math.abs(tangent.y) < .9
                ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1));
        return v.normalize();
    }

    record Mesh(Vec3[] points, Vec3[] right, Vec3[] up, double twist) {}
}

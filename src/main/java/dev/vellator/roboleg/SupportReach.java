/*
 * Finds the point of the contacts' support area nearest a given point, working only in x and z,
 * where the area is every contact, every segment between two contacts and every triangle of three.
 * Returned points have y set to 0. An empty contact list gives no nearest point, so distance
 * reports infinity and carry returns the point unchanged.
 */
package dev.vellator.roboleg;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Measures how far a horizontal point lies outside the support area spanned by the contacts. */
final class SupportReach
{
    private SupportReach() { }

    static double distance(List<Vec3> contacts, double x, double z)
    {
        var at = nearest(contacts, x, z);
        return at == null ? Double.POSITIVE_INFINITY : Math.hypot(x - at.x, z - at.z);
    }

    static Vec3 nearest(List<Vec3> contacts, double x, double z)
    {
        double bestGap = Double.POSITIVE_INFINITY;
        Vec3 best = null;
        // When i equals j the span is zero, so t is 0 and the contact itself is the candidate;
        // other pairs project the point onto their segment, clamped to its two ends.
        for (int i = 0; i < contacts.size(); i++)
            for (int j = i; j < contacts.size(); j++) {
                var a = contacts.get(i);
                var b = contacts.get(j);
                double dx = b.x - a.x, dz = b.z - a.z, span = dx * dx + dz * dz;
                double t = span < 1e-9 ? 0
                    : Math.clamp(((x - a.x) * dx + (z - a.z) * dz) / span, 0, 1);
                double gap = Math.hypot(x - a.x - t * dx, z - a.z - t * dz);
                if (gap < bestGap) {
                    bestGap = gap;
                    best = new Vec3(a.x + dx * t, 0, a.z + dz * t);
                }
                // Triangles are tested only when i < j. A point strictly inside one, with all
                // three cross products of one sign, lies in the area and is returned as is; a
                // point on an edge already gets a zero gap from the segment test.
                for (int k = j + 1; i < j && k < contacts.size(); k++) {
                    var c = contacts.get(k);
                    double ab = side(a, b, x, z);
                    double bc = side(b, c, x, z);
                    double ca = side(c, a, x, z);
                    if ((ab > 0 && bc > 0 && ca > 0) || (ab < 0 && bc < 0 && ca < 0))
                        return new Vec3(x, 0, z);
                }
            }
        return best;
    }

    /** Shifts the point toward its nearest support point until it is within the margin of it. */
    static Vec3 carry(List<Vec3> contacts, double x, double z, double safe)
    {
        var at = nearest(contacts, x, z);
        double gap = at == null ? 0 : Math.hypot(x - at.x, z - at.z);
        if (gap <= safe) return new Vec3(x, 0, z);
        // Example: a gap of 3 and a safe margin of 1 give a scale of 2/3, moving the point 2 units
        // toward the nearest support point and leaving it exactly 1 away.
        double scale = (gap - safe) / gap;
        return new Vec3(x + (at.x - x) * scale, 0, z + (at.z - z) * scale);
    }

    private static double side(Vec3 from, Vec3 to, double x, double z)
    {
        return (to.x - from.x) * (z - from.z) - (to.z - from.z) * (x - from.x);
    }
}

package dev.vellator.roboleg;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Measures how far a horizontal point lies outside the support area spanned by the contacts. */
final class SupportReach
{
    private SupportReach() { }

    /**
     * Infinite with no contacts, and zero when the point lies inside a triangle of contacts.
     */
    static double distance(List<Vec3> contacts, double origin, double right)
    {
        var at = nearest(contacts, origin, right);
        return at == null ? Double.POSITIVE_INFINITY : Math.hypot(origin - at.x, right - at.z);
    }

    static Vec3 nearest(List<Vec3> contacts, double origin, double right)
    {
        double keep = Double.POSITIVE_INFINITY;
        Vec3 hold = null;
        for (int i = 0; i < contacts.size(); i++)
            for (int j = i; j < contacts.size(); j++) {
                var left = contacts.get(i);
                var far = contacts.get(j);
                double axis = far.x - left.x, front = far.z - left.z, span = axis * axis + front * front;
                // Projection onto the segment, clamped to its ends; when j equals i the segment is
                // a single contact.
                double slide = span < 1e-9 ? 0
                    : Math.clamp(((origin - left.x) * axis + (right - left.z) * front) / span, 0, 1);
                double gap = Math.hypot(origin - left.x - slide * axis, right - left.z - slide * front);
                if (gap < keep) {
                    keep = gap;
                    hold = new Vec3(left.x + axis * slide, 0, left.z + front * slide);
                }
                // Triangles are tried only for i < j < k; a point strictly inside one is its own
                // nearest support point.
                for (int k = j + 1; i < j && k < contacts.size(); k++) {
                    var across = contacts.get(k);
                    double x = side(left, far, origin, right);
                    double y = side(far, across, origin, right);
                    double z = side(across, left, origin, right);
                    if ((x > 0 && y > 0 && z > 0) || (x < 0 && y < 0 && z < 0))
                        return new Vec3(origin, 0, right);
                }
            }
        // Null only when the contact list is empty.
        return hold;
    }

    /** Shifts the point toward its nearest support point until it is within the margin of it. */
    static Vec3 carry(List<Vec3> contacts, double origin, double right, double safe)
    {
        var at = nearest(contacts, origin, right);
        // With no contacts the gap is zero, so the point is returned unchanged.
        double gap = at == null ? 0 : Math.hypot(origin - at.x, right - at.z);
        if (gap <= safe) return new Vec3(origin, 0, right);
        // Moves gap - safe toward the support point and ends exactly safe away: gap 1.5 with safe
        // 0.5 moves two thirds of the way.
        double scale = (gap - safe) / gap;
        return new Vec3(origin + (at.x - origin) * scale, 0, right + (at.z - right) * scale);
    }

    private static double side(Vec3 from, Vec3 to, double x, double z)
    {
        // The sign tells which side of the line from→to the point lies on; it is zero on the line.
        return (to.x - from.x) * (z - from.z) - (to.z - from.z) * (x - from.x);
    }
}

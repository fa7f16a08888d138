package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * What an installed joint does, and in which direction, worked out from its
 * axis relative to the way the craft faces: an axis across the facing bends,
 * one along it tilts, an upright one twists.
 */
public record JointFrame(JointFrame.Kind kind, int sign) {
    public enum Kind {BEND, TILT, TWIST}

    /** @param side negative for the left side, 0 the middle, positive for the right side */
    static JointFrame of(Vec3 axis, Direction front, int side) {
        var forward = Vec3.atLowerCornerOf(front.getNormal());
        var up = new Vec3(0, 1, 0);
        // across measures the axis across the facing. Ties go to bend first, then to tilt over
        // twist.
        double across = axis.dot(forward.cross(up)), ahead = axis.dot(forward), above = axis.dot(up);
        if (Math.abs(across) >= Math.abs(ahead) && Math.abs(across) >= Math.abs(above))
            return new JointFrame(Kind.BEND, across < 0 ? -1 : 1);
        boolean tilt = Math.abs(ahead) >= Math.abs(above);
        double level = tilt ? ahead : above;
        // Tilt and twist keep the axis's sign on the left and flip it in the middle and on the
        // right.
        return new JointFrame(tilt ? Kind.TILT : Kind.TWIST, (level < 0 ? -1 : 1) * (side < 0 ? 1 : -1));
    }
}

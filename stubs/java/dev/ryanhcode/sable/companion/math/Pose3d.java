// Stand-in for Sable's mutable pose of a sub-level.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {}

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        return this;
    }

    @Override public Vector3d position() { return position; }
    @Override public Quaterniond orientation() { return orientation; }
    @Override public Vector3d rotationPoint() { return rotationPoint; }

    /** Blend of two poses: positions lerped, orientations slerped. */
    public Pose3d lerp(Pose3dc from, Pose3dc to, double t) {
        position.set(from.position()).lerp(to.position(), t);
        new Quaterniond(from.orientation()).slerp(to.orientation(), t, orientation);
        rotationPoint.set(from.rotationPoint()).lerp(to.rotationPoint(), t);
        return this;
    }

    @Override public String toString() { return "Pose3d[" + position + ", " + orientation + " about " + rotationPoint + "]"; }
}

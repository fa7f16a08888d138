// Stand-in for Sable's rotary constraint: anchors on both bodies joined, turning about an axis given on each.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record RotaryConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Vector3dc axis1, Vector3dc axis2)
        implements PhysicsConstraintConfiguration<RotaryConstraintHandle> {
    @Override public Quaterniondc rotation1() { return new Quaterniond().rotationTo(new Vector3d(1, 0, 0), axis1); }
    @Override public Quaterniondc rotation2() { return new Quaterniond().rotationTo(new Vector3d(1, 0, 0), axis2); }
}

// Stand-in for Sable's free constraint: two anchors and a frame, nothing locked.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record FreeConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc rotation)
        implements PhysicsConstraintConfiguration<FreeConstraintHandle> {
    @Override public Quaterniondc rotation1() { return rotation; }
    @Override public Quaterniondc rotation2() { return rotation; }
}

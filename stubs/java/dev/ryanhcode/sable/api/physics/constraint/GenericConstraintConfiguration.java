// Stand-in for Sable's generic constraint: anchors and joint frames on both bodies, and the locked axes.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.Set;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record GenericConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc rotation1, Quaterniondc rotation2,
                                             Set<ConstraintJointAxis> lockedAxes)
        implements PhysicsConstraintConfiguration<GenericConstraintHandle> {
}

// Stand-in for Sable's description of a constraint to add, typed by the handle it gives.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface PhysicsConstraintConfiguration<T extends PhysicsConstraintHandle> {
    /** Anchor on the first body, in its local frame. */
    Vector3dc pos1();

    /** Anchor on the second body, in its local frame. */
    Vector3dc pos2();

    /** Joint frame on the first body (its X is a rotary joint's axis). */
    Quaterniondc rotation1();

    /** Joint frame on the second body. */
    Quaterniondc rotation2();
}

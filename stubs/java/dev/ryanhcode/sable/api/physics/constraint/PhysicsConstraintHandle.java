// Stand-in for Sable's handle on a constraint in the physics pipeline.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Vector3d;

public interface PhysicsConstraintHandle {
    /** The linear and angular impulse the joint gave its second body in the last step (world frame). */
    void getJointImpulses(Vector3d linear, Vector3d angular);

    void setContactsEnabled(boolean enabled);

    void remove();

    boolean isValid();
}

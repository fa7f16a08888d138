// Stand-in for Sable's handle on a rotary (one free angle) constraint.
package dev.ryanhcode.sable.api.physics.constraint;

public interface RotaryConstraintHandle extends PhysicsConstraintHandle {
    /** Drives the free angle towards {@code target} radians. */
    void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean enabled, double maxTorque);
}

// Stand-in for Sable's handle on a six-axis constraint with per-axis limits and motors.
package dev.ryanhcode.sable.api.physics.constraint;

public interface GenericConstraintHandle extends PhysicsConstraintHandle {
    void setLimit(ConstraintJointAxis axis, double min, double max);

    void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean enabled, double maxForce);
}

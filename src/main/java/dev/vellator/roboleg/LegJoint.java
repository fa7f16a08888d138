package dev.vellator.roboleg;

/**
 * A drivable leg joint.
 */
public interface LegJoint {
    /**
     * Drive the joint toward {@code degrees}.
     *
     * @param degrees the target angle
     */
    void drive(double degrees);

    /** Drive one axis; by default every axis drives the single one. */
    default void drive(int axis, double degrees) {
        // A single-axis joint treats every axis index, even an out-of-range one, as its one angle.
        drive(degrees);
    }

    /** Set the rate the joint moves at, in degrees per tick; ignored by default. */
    default void pace(double degreesPerTick) {}
}

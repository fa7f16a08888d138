package dev.vellator.roboleg;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** PD control that levels a body toward a target up vector and steers its heading. */
public final class GyroControl {
    /**
     * Wraps an angle into (-π, π]: 3π/2 becomes -π/2.
     */
    public static double wrap(double angle) { return Math.atan2(Math.sin(angle), Math.cos(angle)); }

    /** Heading of the body's forward (-Z) axis in the horizontal plane: 0 along -Z, NaN when forward
     *  points straight up or down. */
    public static double heading(Quaterniondc orientation) {
        Vector3d forward = orientation.transform(new Vector3d(0, 0, -1));
        // Heading grows toward +X; below 1e-8 the horizontal projection is too short to give a
        // direction.
        return forward.x * forward.x + forward.z * forward.z > 1e-8 ? Math.atan2(forward.x, -forward.z) : Double.NaN;
    }

    /** Rate of change of {@link #heading} under angular velocity {@code omega}; 0 when forward is vertical. */
    public static double headingRate(Quaterniondc orientation, Vector3dc omega) {
        Vector3d f = orientation.transform(new Vector3d(0, 0, -1));
        // For a rotating body the forward vector changes as ω × f.
        Vector3d derivative = new Vector3d(omega).cross(f);
        double horizontal = f.x * f.x + f.z * f.z;
        // Derivative of atan2(x, -z): (-z·ẋ + x·ż) / (x² + z²).
        return horizontal > 1e-8 ? (-f.z * derivative.x + f.x * derivative.z) / horizontal : 0;
    }

    public static double steering(double currentHeading, double targetHeading, double yawRate,
            double targetRate, boolean turning, double yawStrength, double damping) {
        // While turning, the controller tracks a target yaw rate and ignores the heading error.
        if (turning) return (targetRate - yawRate) * damping;
        // When either heading is unknown, only the damping term remains.
        return (Double.isFinite(currentHeading) && Double.isFinite(targetHeading)
                ? -wrap(targetHeading - currentHeading) * yawStrength : 0) - yawRate * damping;
    }

    public static Vector3d acceleration(Quaterniondc orientation, Vector3dc omega, double targetHeading,
            double levelStrength, double levelDamping, double yawStrength, double yawDamping,
            double maximum) {
        return acceleration(orientation, omega, targetHeading, levelStrength, levelDamping, yawStrength,
                yawDamping, maximum, new Vector3d(0, 1, 0));
    }

    /** Angular acceleration that levels the body toward {@code targetUp} on the horizontal axes and
     *  turns it to {@code targetHeading}, capped in length at {@code maximum}. */
    public static Vector3d acceleration(Quaterniondc orientation, Vector3dc omega, double targetHeading,
            double levelStrength, double levelDamping, double yawStrength, double yawDamping,
            double maximum, Vector3dc targetUp) {
        Vector3d up = orientation.transform(new Vector3d(0, 1, 0));
        // The cross product's axis is the tilt axis, and its length is the sine of the tilt angle.
        Vector3d error = new Vector3d(up).cross(targetUp);
        double sin = error.length();
        // The length is rescaled from sin θ to θ, so a 90° tilt gives π/2 rather than 1.
        if (sin > 1e-8) error.mul(Math.atan2(sin, up.dot(targetUp)) / sin);
        // Y is left at 0 here and set below from the heading.
        Vector3d alpha = new Vector3d(
                error.x * levelStrength - omega.x() * levelDamping,
                0,
                error.z * levelStrength - omega.z() * levelDamping);
        double current = heading(orientation);
        alpha.y = Double.isFinite(current)
                ? -wrap(targetHeading - current) * yawStrength + headingRate(orientation, omega) * yawDamping
                : -omega.y() * yawDamping;
        // Scaling keeps the direction and caps only the length.
        if (alpha.length() > maximum) alpha.mul(maximum / alpha.length());
        return alpha;
    }

    private GyroControl() {}
}

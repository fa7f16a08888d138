package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Attitude stabilization helpers for an ornithopter bearing, evaluated in the body frame.
 */
public final class WingGyro {

	private WingGyro() {
	}

	/** Rotates a vector by a quaternion. */
	public static Vec3 rotate(Vec3 v, Quaternionfc q) {
		Vector3d r = q.transform(new Vector3d(v.x, v.y, v.z));
		return new Vec3(r.x, r.y, r.z);
	}

	/**
	 * Rotation toward the body's local view of world +Y.
	 *
	 * @return the identity when the body is already level
	 */
	public static Quaternionf tilt(Quaterniondc orientation) {
		return tiltToward(orientation.transformInverse(new Vector3d(0, 1, 0)));
	}

	/** {@link #tiltToward(Vector3d, double)} with a 45 degree limit. */
	public static Quaternionf tiltToward(Vector3d up) {
		return tiltToward(up, 45.0);
	}

	/** Rotation toward {@code up}, its angle capped by the limit clamped to 10..45 degrees. */
	public static Quaternionf tiltToward(Vector3d up, double maxTiltDegrees) {
		// Normalizes the caller's vector in place.
		up.normalize();
		// The clamp keeps acos defined when rounding pushes y past ±1.
		double angle = Math.acos(Math.clamp(up.y, -1, 1));
		if (angle < 1.0e-7)
			return new Quaternionf();

		// The horizontal axis perpendicular to the up direction; rotating about it tips the body.
		Vector3d axis = new Vector3d(up.z, 0, -up.x);
		// An up vector pointing straight down has no horizontal axis, so it also returns the
		// identity.
		if (axis.lengthSquared() < 1.0e-10)
			return new Quaternionf();
		axis.normalize();
		// The limit is clamped to 10..45 degrees whatever the caller passes.
		double limit = Math.toRadians(Math.clamp(maxTiltDegrees, 10, 45));
		return new Quaternionf().rotationAxis((float) Math.min(limit, angle), (float) axis.x, 0,
				(float) axis.z);
	}

	/**
	 * Bounded thrust scale from the body's tilt and angular-rate damping, weighted by
	 * the wing's arm from the center.
	 */
	public static double liftScale(Quaterniondc orientation,
			Vector3dc localOmega, Vector3dc arm) {
		Vector3d up = orientation.transformInverse(new Vector3d(0, 1, 0));
		double armLength = Math.max(1, Math.hypot(arm.x(), arm.z()));
		// Tilt error with gain 2, minus body-rate damping with gain 0.65.
		double torqueX = 2.0 * up.z - 0.65 * localOmega.x();
		double torqueZ = -2.0 * up.x - 0.65 * localOmega.z();
		double correction = (-arm.z() * torqueX + arm.x() * torqueZ) / armLength;
		// The thrust scale always lies within 0.6..1.4.
		return 1.0 + Math.clamp(correction, -0.4, 0.4);
	}

}

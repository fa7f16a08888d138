package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * How an ornithopter is seated and posed on one of the six block faces.
 */
final class WingMount {

	/** Distance from the block center to the pivot along the facing. */
	static final double PIVOT_FROM_CENTER = 0.25;

	private WingMount() {
	}

	/** Pivot in the host block's coordinate frame. */
	static Vec3 pivot(Direction facing) {
		// Facing UP gives (0.5, 0.75, 0.5).
		return new Vec3(0.5, 0.5, 0.5).add(Vec3.atLowerCornerOf(facing.getNormal()).scale(PIVOT_FROM_CENTER));
	}

	/** Offset of the anchor along the facing. */
	static Vec3 anchorOffset(Direction facing) {
		return Vec3.atLowerCornerOf(facing.getNormal()).scale(0.75);
	}

	/**
	 * Model orientation with columns right, up (the facing) and front.
	 * Derived from the face alone.
	 */
	static Quaternionf modelRotation(Direction facing) {
		Vec3 u = Vec3.atLowerCornerOf(facing.getNormal());
		// Front is +Y for side faces and ±Z for up and down faces. It is never parallel to the
		// facing, so the cross product below is a unit vector.
		Vec3 f = facing.getAxis().isHorizontal() ? new Vec3(0,1,0) : new Vec3(0,0,facing.getAxisDirection().getStep());
		Vec3 s = u.cross(f);
		return new Quaternionf().setFromNormalized(new Matrix3f()
				.setColumn(0, new Vector3f((float) s.x, (float) s.y, (float) s.z))
				.setColumn(1, new Vector3f((float) u.x, (float) u.y, (float) u.z))
				.setColumn(2, new Vector3f((float) f.x, (float) f.y, (float) f.z)));
	}

	/** Kinetic angle corrected for the facing's axis direction. */
	static float shaftAngle(float kineticAngle, Direction facing) {
		// Faces along a negative axis turn the other way.
		return kineticAngle * facing.getAxisDirection().getStep();
	}

	static Quaternionf yaw(double degrees) {
		// Limited to ±30 degrees.
		return new Quaternionf().rotationY((float) Math.toRadians(Math.clamp(degrees, -30, 30)));
	}
}

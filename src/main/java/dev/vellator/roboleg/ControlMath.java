/*
 * Turns a bitmask of held robot controls into a movement command. Also provides small helpers for
 * leg quadrants, leg angle limits and the smoothing of flight input.
 */
package dev.vellator.roboleg;

/** Pure control-input math. */
public final class ControlMath {
	public static final int FORWARD = 1 << 0;
	public static final int BACK = 1 << 1;
	public static final int LEFT = 1 << 2;
	public static final int RIGHT = 1 << 3;
	public static final int STRAFE_LEFT = 1 << 4;
	public static final int STRAFE_RIGHT = 1 << 5;
	public static final int JUMP = 1 << 6;
	public static final int RAISE = 1 << 7;
	public static final int LOWER = 1 << 8;
	public static final int FIRE = 1 << 9;
	public static final int LIFT_UP = 1 << 10;
	public static final int LIFT_DOWN = 1 << 11;
	public static final int AIR_BRAKE = 1 << 12;
	public static final int FOLD_WINGS = 1 << 13;
	public static final int ALTITUDE_HOLD = 1 << 14;
	public static final int SPRINT = 1 << 16;
	/**
	 * Covers the low 17 bits, 0 through 16.
	 */
	public static final int ALL = 0x1FFFF;

	public record Command(double forward, double strafe, double turn, boolean jump, int clearance) {
		public Command(double forward, double strafe, double turn, boolean jump) {this(forward, strafe, turn, jump, 0);}
		public boolean moving() {return forward != 0 || strafe != 0 || turn != 0;}
	}

	public static Command decode(int mask) {
		// Opposing flags cancel, so forward and back together give 0.
		double forward = ((mask & FORWARD) != 0 ? 1 : 0) - ((mask & BACK) != 0 ? 1 : 0);
		double strafe = ((mask & STRAFE_RIGHT) != 0 ? 1 : 0) - ((mask & STRAFE_LEFT) != 0 ? 1 : 0);
		double turn = ((mask & LEFT) != 0 ? 1 : 0) - ((mask & RIGHT) != 0 ? 1 : 0);
		double length = Math.hypot(forward, strafe);
		// Keeps diagonals from being faster: forward plus strafe right has length about 1.414, so
		// each part becomes about 0.707.
		if (length > 1) {forward /= length; strafe /= length;}
		// Clearance is raise minus lower, so it is -1, 0 or 1.
		return new Command(forward, strafe, turn, (mask & JUMP) != 0, ((mask & RAISE) != 0 ? 1 : 0) - ((mask & LOWER) != 0 ? 1 : 0));
	}

	/** Quadrant index: right-back 0, right-front 1, left-back 2, left-front 3. */
	public static int group(double right, double forward) {
		// Zero counts as right and front, so (0, 0) gives 1.
		return right >= 0 ? (forward >= 0 ? 1 : 0) : (forward >= 0 ? 3 : 2);
	}

	/** Rejects non-finite leg angles and clamps the rest to ±90 degrees. */
	public static double clampYaw(double yaw) {
		if (!Double.isFinite(yaw)) throw new IllegalArgumentException("Non-finite leg angle");
		return Math.max(-90, Math.min(90, yaw));
	}
	public static double flightResponse(double current, double target, int responseMs) {
		target = Math.clamp(target, -1, 1);
		// A zero or negative response time jumps straight to the target.
		if (responseMs <= 0) return target;
		// Each call moves at most 50 divided by the time. 500 ms gives 0.1, so going from 0 to 1
		// takes ten calls. Times are clamped to 50..1000, so 20 ms acts like 50 and moves fully at
		// once.
		double step = 50d / Math.clamp(responseMs, 50, 1000);
		return current + Math.clamp(target - current, -step, step);
	}
	private ControlMath() {
	}
}

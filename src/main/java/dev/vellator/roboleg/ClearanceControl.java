package dev.vellator.roboleg;

/** Foot clearance with an upper limit of three blocks. */
public final class ClearanceControl {
	public static final double DEFAULT = 2.3;
	public static final double MIN = 1.5, MAX = 3.0, RATE = 0.5;

	static final double BUILT_SQUAT = 0.8;

	/** Adjusts clearance with the default minimum. */
	public static double adjust(double height, int direction, double dt) {
		return adjust(height, direction, dt, MIN);
	}

	public static double adjust(double height, int direction, double dt, double min) {
		// Non-finite inputs fall back to the default height and to no movement.
		if (!Double.isFinite(height)) height = DEFAULT;
		if (!Double.isFinite(dt)) dt = 0.0;
		// The step is clamped to 0–0.1 s, so one call moves at most 0.05 blocks; only the sign of
		// direction counts. For example, 2.3 up with dt 0.05 gives 2.325.
		return Math.max(min, Math.min(MAX, height + Integer.signum(direction) * RATE
				* Math.max(0.0, Math.min(0.1, dt))));
	}

	/** Maps the ride height onto a built leg's range between low and high. */
	static double built(double ride, double assembled, double low, double high) {
		// Ride heights 1.5, 2.3 and 3.0 map to shares −1, 0 and 1. For example, 2.65 gives 0.5, so
		// assembled 1 and high 2 give 1.5.
		double share = ride < DEFAULT ? (ride - DEFAULT) / (DEFAULT - MIN)
				: (ride - DEFAULT) / (MAX - DEFAULT);
		share = Math.max(-1.0, Math.min(1.0, share));
		return assembled + share * Math.max(0.0, share < 0.0 ? assembled - low : high - assembled);
	}

	/** Lifts clearance by an assist of at most 0.8 blocks. */
	public static double assisted(double height, double assist) {
		// Can exceed MAX by about 0.1.
		return Math.min(3.0999999999999996, height + Math.max(0.0, Math.min(0.8, assist)));
	}

	/** Restores a saved clearance, falling back to the default for other versions or invalid heights. */
	public static double restore(int version, double height) {
		// The lower bound is 0, not MIN, so a restored height may sit below MIN.
		return version == 1 && Double.isFinite(height) && height >= 0.0 && height <= MAX
				? height : DEFAULT;
	}

	private ClearanceControl() {}
}

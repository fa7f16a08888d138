package dev.vellator.roboleg;

/**
 * Per-leg load and the stress it asks for. {@link #changed} only reports a
 * change larger than {@link #TOLERANCE} of the weighed load.
 */
final class LegLoad {

    private LegLoad() {}

    /** A leg's load: the machine's weight spread across its legs, plus the carried weight spread across the legs carrying it. */
    static double perLeg(double machineWeight, int machineLegs, double carried,
                         int carriedLegs) {
        // Negative weights count as 0 and leg counts below 1 as 1; 100 over 4 legs plus 20 over 2
        // gives 25 + 10 = 35.
        return Math.max(0, machineWeight) / Math.max(1, machineLegs)
                + Math.max(0, carried) / Math.max(1, carriedLegs);
    }

    /** Stress for legs at {@code weight}, rounded to {@link #STEP} and never below one step unless zero. */
    static float stress(double weight, int legs, double computerStress, double baseStress,
                        double perMass, double cap) {
        double scale = Math.min(cap, baseStress + perMass * Math.max(0, weight));
        double dynamic = Math.max(1, legs) * scale;
        double total = computerStress + dynamic;
        // A total of 9 gives 8; a total of 1 rounds to 0 but is lifted to 4.
        return total > 0 ? Math.max(STEP, Math.round(total / STEP) * STEP) : 0;
    }

    /** True only when a leg's load moved enough to warrant recomputing its stress. */
    static boolean changed(double old, double weight) {
        // NaN means the load was never weighed; from an old load of 100, only a move over 5
        // counts.
        return Double.isNaN(old) || Math.abs(weight - old) > Math.max(1, old) * TOLERANCE;
    }

    static final double TOLERANCE = 0.05;
    static final float STEP = 4;
}

package dev.vellator.roboleg;

/**
 * A load multiplier for a machine's weight per leg. Up to {@link #FREE} there is no
 * penalty; above that it falls smoothly, never reversing, by at most the given maximum
 * (itself capped at 0.9); {@link #HALF} sets the scale of the falloff.
 */
final class LegWeight {

    private LegWeight() {
    }

    /** The load multiplier for {@code massEach} over {@code trust}, falling by at most {@code falloffMax}. */
    static double pace(double massEach, double trust, double falloffMax) {
        // A ratio of 1.25 gives load 1 and excess ln 2 ≈ 0.69; with falloffMax 0.5 the pace is
        // about 0.91.
        double load = massEach / trust - FREE;
        // A non-finite load, or a NaN or non-positive falloffMax, also gives 1.
        if (load <= 0 || !Double.isFinite(load) || !(falloffMax > 0)) return 1;
        double excess = Math.log1p(load);
        return 1 - Math.min(0.9, falloffMax) * excess / (excess + HALF);
    }

    static final double FREE = 0.25;
    static final double HALF = 3;
}

package dev.vellator.roboleg;

/**
 * Timing of a body-follow step, in seconds: each slot swings in turn for one
 * swing period while the others stand.
 */
final class SettleStep {
    static final double STANCE = 0.5;
    /** Least swing, in seconds per leg. */
    static final double FASTEST = 0.35;
    /** Most swing, in seconds per leg. */
    static final double SLOWEST = 1.0;

    private SettleStep() {
    }

    /**
     * The gait sample of one slot during a body-follow step. Once every slot
     * has swung, all of them stand.
     *
     * @param elapsedSeconds seconds since the step began.
     * @param swingSeconds   seconds each leg takes to lift, travel, and drop.
     * @param leg            this slot's index; slots swing in turn.
     * @param lanes          the number of slots.
     */
    static GaitClock.Sample sample(
            double elapsedSeconds,
            double swingSeconds,
            int leg,
            int lanes
    ) {
        // Swing time is held to 0.35..1.0 s. With 0.5 s and four lanes, every slot stands after 2
        // s.
        double swing = Math.clamp(swingSeconds, FASTEST, SLOWEST);
        double steps = elapsedSeconds / swing;
        if (steps >= lanes) {
            // Same values as the waiting sample below. Only the last flag differs, and it marks
            // the step as done.
            return new GaitClock.Sample(0.25, STANCE, 0.0, true, false);
        }
        // u is this slot's progress through its own turn. For example, 1.3 s at a 0.5 s swing
        // gives 2.6 steps, so slot 2 is at u 0.6 and samples 0.8.
        double u = steps - leg;
        if (u < 0.0 || u >= 1.0) {
            // Slots outside their turn stand.
            return new GaitClock.Sample(0.25, STANCE, 0.0, true, true);
        }
        // The swinging slot advances from 0.5 to 1 across its turn.
        return new GaitClock.Sample(0.5 + u * 0.5, STANCE, 0.0, true, true);
    }
}

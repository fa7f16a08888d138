package dev.vellator.roboleg;

/** The landing trigger as a pure, tick-driven state machine. A footfall fires once on touchdown,
 *  and only after a real airborne phase has armed it. */
final class FootfallTrigger {
    /** Consecutive airborne ticks before a touchdown counts as a landing. */
    static final int AIR_TICKS = 3;
    /** Grounded ticks a planted, near foot must hold before it counts as landed without touching. */
    static final int LATE_TICKS = 3;
    /** Remaining swing fraction at or below which a touching foot counts as landed. */
    static final double LANDING = 0.15;

    /**
     * Consecutive airborne and planted ticks; each resets the other.
     */
    private int air;
    private int ground;
    private boolean armed;

    /** Feed one tick; returns true exactly on the footfall. */
    boolean step(boolean planted, double swingLeft, boolean touching, boolean near) {
        if (planted) {
            air = 0;
            ground++;
        } else {
            ground = 0;
            // Arms on the third airborne tick in a row; later airborne ticks leave it armed.
            if (++air == AIR_TICKS) armed = true;
        }
        // Lands on first touch when planted or nearly done swinging, or, failing a touch, after the
        // foot has stayed planted near the ground for LATE_TICKS.
        boolean lands = touching && (planted || swingLeft <= LANDING)
                || planted && near && ground >= LATE_TICKS;
        // Disarming means the next footfall needs another AIR_TICKS airborne ticks first.
        if (armed && lands) {
            armed = false;
            return true;
        }
        return false;
    }
}

package dev.vellator.roboleg;

/**
 * The pace a body walks its feet at as its lag grows, and the easing that
 * carries that pace.
 */
final class StepPace {
    /** Least lag at which the slowdown begins. */
    static final double WAIT_START = 1.0;
    /** Least lag span over which the slowdown runs. */
    static final double WAIT_SPAN = 2.0;
    /** The least pace the slowdown reaches. */
    static final double LEAST = 0.65;
    /** Shares of reach that start and span the slowdown once they exceed {@link #WAIT_START} and {@link #WAIT_SPAN}. */
    static final double WAIT_START_SHARE = 0.15;
    static final double WAIT_SPAN_SHARE = 0.35;
    static final double CLOSING = 0.02;
    /** Shortfall below which no lag lift is added. */
    static final double LAG_FREE = 0.30;
    /** Lift per unit of shortfall past {@link #LAG_FREE}. */
    static final double LAG_LIFT = 0.60;
    /** Share of reach that caps the lag lift. */
    static final double LAG_LIFT_SHARE = 0.12;
    /** Least cap on the lag lift. */
    static final double LAG_LIFT_LEAST = 0.50;
    static final double LANDING_GAP = 0.50;
    static final double GLIDE = 6.0;
    static final double LAG_SETTLE = 0.8;
    static final double SLOWING = 0.4;
    static final double RESUMING = 0.6;
    static final int CLOSING_TICKS = 4;


    private StepPace() {
    }

    /**
     * With no reach, the slowdown starts at lag 1 and spans 2.
     */
    static double of(double lag) {
        return of(lag, 0);
    }

    /**
     * The pace to walk: full until the lag reaches the slowdown's start, then
     * eased down to {@link #LEAST} across its span.
     *
     * @param lag   how far the body trails its commanded pose.
     * @param reach footprint reach, which widens the slowdown's start and span.
     */
    static double of(double lag, double reach) {
        // For example, reach 10 gives start 1.5 and span 3.5. A lag of 3.25 then sits halfway,
        // eases to 0.5, and gives pace 0.825.
        double step = (lag - start(reach)) / span(reach);
        // WAIT_START doubles as full pace, 1. A NaN lag also gets full pace.
        if (!(step > 0)) return WAIT_START;
        if (step >= 1) return LEAST;
        double ease = step * step * (3 - 2 * step);
        return Math.clamp(WAIT_START - (WAIT_START - LEAST) * ease, LEAST, WAIT_START);
    }

    /** Lag where the slowdown begins. */
    static double start(double reach) {
        return Math.max(WAIT_START, WAIT_START_SHARE * reach);
    }

    /** Lag span over which the slowdown runs. */
    static double span(double reach) {
        return Math.max(WAIT_SPAN, WAIT_SPAN_SHARE * reach);
    }

    /** Lag at which the pace reaches {@link #LEAST}. */
    static double most(double reach) {
        return start(reach) + span(reach);
    }

    /**
     * Raises a positive speed so the remaining error closes within the cadence,
     * at most {@code catchUp} times the speed.
     */
    static double carry(double trajectorySpeed, double trajectoryError, double cadence, double catchUp) {
        if (!(trajectorySpeed > 0)) return trajectorySpeed;
        if (cadence > 0.05 && trajectoryError > 0) {
            // Aims to close 1.2 times the error within one cadence, kept between the speed and
            // catchUp times it. For example, error 2 at cadence 1 asks for 2.4. Cadences of 0.05
            // or less leave the speed unchanged.
            return Math.clamp((1.2 * trajectoryError) / cadence, trajectorySpeed, catchUp * trajectorySpeed);
        }
        return trajectorySpeed;
    }

    /**
     * Extra lift once the error passes {@link #LAG_FREE}, growing at
     * {@link #LAG_LIFT} and capped by a share of the reach.
     */
    static double lagLift(double linearError, double reach) {
        if (!(linearError > LAG_FREE)) return 0;
        // The cap is 0.12 of the reach but never under 0.5, and a non-finite reach leaves it
        // at 0.5. For example, error 0.8 gives 0.3.
        return Math.min((linearError - LAG_FREE) * LAG_LIFT, Math.max(LAG_LIFT_LEAST, LAG_LIFT_SHARE * (Double.isFinite(reach) ? reach : 0)));
    }

    /**
     * The pace toward {@code most}, grown by {@code accel} each step and kept
     * slow enough to brake within the distance left.
     */
    static double glide(double pace, double most, double left, double accel, double deltaSeconds) {
        if (most > 0 && accel > 0 && deltaSeconds > 0) {
            // √(2·accel·left) is the fastest pace that can still stop within the distance left at
            // this rate. A non-finite left counts as 0.
            double braking = Math.sqrt(2 * accel * Math.max(0, Double.isFinite(left) ? left : 0));
            double grown = (Double.isFinite(pace) ? Math.max(0, pace) : 0) + accel * deltaSeconds;
            // The floor of one step's growth keeps the pace from stalling at zero, even with
            // nothing left to brake within.
            return Math.max(accel * deltaSeconds, Math.min(most, Math.min(braking, grown)));
        }
        // Unless the limit, the rate and the step are all positive, the pace jumps straight to
        // most.
        return most;
    }

    /**
     * Eases the pace toward the asked one, quicker when slowing than when
     * speeding up.
     */
    static double settle(double pace, double asked, double deltaSeconds) {
        // A non-finite pace snaps straight to the asked one.
        if (!Double.isFinite(pace)) return asked;
        if (!(deltaSeconds > 0)) return pace;
        // Time constants are 0.4 s when slowing and 0.6 s when speeding up. The result stays
        // within LEAST..1.
        double rate = asked < pace ? SLOWING : RESUMING;
        double blend = 1 - Math.exp(-deltaSeconds / rate);
        return Math.clamp(pace + (asked - pace) * blend, LEAST, WAIT_START);
    }
}

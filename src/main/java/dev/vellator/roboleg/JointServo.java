package dev.vellator.roboleg;

/**
 * A joint's servo: speeds up toward its goal and slows down to stop on it,
 * limited by a peak rate and an acceleration.
 */
final class JointServo {
    /** The default peak slew, and the slowest a peak may be paced to, in degrees a tick. */
    static final double MOST_RATE = 10, LEAST_RATE = 6;
    /** The fastest a peak may be paced to. */
    static final double FASTEST_RATE = 40;
    /** Peak slew gained per rpm of drive. */
    static final double RATE_PER_RPM = 0.12;
    /** Ticks a paced servo takes to reach its peak from rest. */
    static final double RAMP_TICKS = 3;
    /** The default change in slew per tick. */
    static final double ACCELERATION = 2.5;

    /** A peak rate from the drive's rpm, raised to the rate that carries the foot at {@code footSpeed}. */
    static double rateFor(double rpm, double footSpeed, double reach) {
        // footSpeed is taken per second: divided over 20 ticks and a lever of half the reach, as
        // an angle. Speed 4 with reach 2 gives 0.2 rad, about 11.5 degrees a tick.
        double carry = reach > 0 && footSpeed > 0 ? Math.toDegrees(footSpeed / 20 / (reach / 2)) : 0;
        return Math.clamp(Math.max(RATE_PER_RPM * rpm, carry), LEAST_RATE, FASTEST_RATE);
    }

    /** The current slew, degrees a tick, and the peak it runs toward. */
    private double rate;
    private double mostRate = MOST_RATE;
    private double acceleration = ACCELERATION;

    double rate() { return rate; }

    /**
     * Sets the peak rate and scales the acceleration to match. A non-finite
     * value leaves the last pace standing.
     */
    void pace(double most) {
        if (!Double.isFinite(most)) return;
        mostRate = Math.clamp(most, LEAST_RATE, FASTEST_RATE);
        // So the peak is reached in RAMP_TICKS: a peak of 30 accelerates 10 a tick.
        acceleration = mostRate / RAMP_TICKS;
    }

    double acceleration() { return acceleration; }

    void stop() { rate = 0; }

    /**
     * One tick's step from {@code current} toward {@code target}: the wanted
     * rate is the fastest one that can still brake to a stop on the target,
     * capped at the peak; reversing or slowing down may change the rate twice
     * as fast as speeding up.
     */
    double next(double current, double target) {
        double gap = target - current;
        if (Math.abs(gap) < 1e-6) {
            rate = 0;
            return target;
        }
        double want = Math.signum(gap) * Math.min(mostRate,
                acceleration * (Math.sqrt(1 / 4.0 + 2 * Math.abs(gap) / acceleration) - 0.5));
        double most = rate * gap < 0 || Math.abs(want) < Math.abs(rate) ? 2 * acceleration : acceleration;
        rate += Math.clamp(want - rate, -most, most);
        // Lands on the target instead of overshooting it; the next call then sees no gap and
        // zeroes the rate.
        if (rate * gap > 0 && Math.abs(rate) >= Math.abs(gap)) {
            rate = gap;
            return target;
        }
        return current + rate;
    }
}

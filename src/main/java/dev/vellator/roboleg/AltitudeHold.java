/*
 * Turns held up/down input into a whole-number target altitude, stepping at most once every two
 * calls while the same direction is held. `update` then drives a power output toward that target.
 * It uses a learned trim plus a velocity-error term, and limits each change to 0.025.
 */
package dev.vellator.roboleg;

/// Stateful altitude controller.
final class AltitudeHold {
    /**
     * Learned baseline power, kept in 0..1; `reset` seeds it.
     */
    private double trim;
    private int stepDirection;
    private int stepDelay;

    void reset(double power) {
        trim = Math.clamp(power, 0, 1);
    }

    double adjust(double altitude, int direction, int minimum, int maximum) {
        if (direction == 0) {
            stepDelay = 0;
            stepDirection = 0;
            return target(altitude, 0, minimum, maximum);
        }
        // With stepDelay set to 2, the next call with the same direction only decrements it, and
        // the call after that steps again.
        if (direction == stepDirection && --stepDelay > 0) return target(altitude, 0, minimum, maximum);
        stepDirection = direction;
        stepDelay = 2;
        return target(altitude, direction, minimum, maximum);
    }

    static double target(double altitude, double step, int minimum, int maximum) {
        // A non-finite sum falls back to `minimum`; the result is rounded and kept in
        // minimum..maximum-1.
        double desired = Double.isFinite(altitude + step) ? Math.round(altitude + step) : minimum;
        return Math.clamp(desired, minimum, maximum - 1);
    }

    double update(double targetAltitude, double altitude, double velocity, double power) {
        if (!Double.isFinite(targetAltitude) || !Double.isFinite(altitude) || !Double.isFinite(velocity)) return power;
        // Desired climb rate is 0.7 per block of error, capped at ±6; e.g. 3 blocks below gives
        // 2.1.
        double desiredVelocity = Math.clamp(.7 * (targetAltitude - altitude), -6, 6);
        double error = desiredVelocity - velocity;
        double requested = trim + .04 * error;
        // Trim learns only while the raw request is inside 0..1, or when the error pushes it back
        // inside, so it does not wind up at a limit.
        if (requested > 0 && requested < 1 || requested <= 0 && error > 0 || requested >= 1 && error < 0)
            trim = Math.clamp(trim + .02 * error * .05, 0, 1);
        double desired = Math.clamp(trim + .04 * error, 0, 1);
        return Math.clamp(desired, power - .025, power + .025);
    }
}

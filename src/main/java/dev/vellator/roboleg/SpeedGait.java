package dev.vellator.roboleg;

/** Smoothed speed and run blend for the gait. */
public final class SpeedGait {
    public record Profile(double speed, double stride, double walkingLift, double run) {}

    private double speed;
    private double run;

    /** Hermite easing keeps derivative and acceleration continuous at both ends. */
    private static double ease(double value) {
        return StepMotion.travel(value);
    }

    /** Smooths the speed and the run blend toward their targets. */
    public Profile update(double measuredMovementSpeed, double controlledSpeed,
                          boolean allowRun, double deltaSeconds) {
        // Time constant 0.18 s. The step is held to 0..0.1 s, so one long frame closes at most
        // about 43% of the gap, and zero or negative steps change nothing.
        double alpha = 1 - Math.exp(-Math.max(0, Math.min(.1, deltaSeconds)) / .18);
        speed += (Math.max(0, measuredMovementSpeed) - speed) * alpha;
        double targetRun = allowRun
                ? ease((Math.max(0, controlledSpeed) - 5.8) / 4.2) : 0;
        run += (targetRun - run) * alpha;

        double stride = stride(speed);
        // Lift grows from 0.55 at rest to 1 at speed 4.8.
        return new Profile(speed, stride, .55 + .45 * ease(speed / 4.8), run);
    }

    /** Stride length from distinct walking and running speed branches. */
    public static double stride(double speed) {
        double walking = ease(speed / 4.8);
        double running = ease((speed - 4.8) / 6);
        // Stride is 0.35 at rest, 1.0 at speed 4.8, and 1.45 from speed 10.8 up.
        return .35 + .65 * walking + .45 * running;
    }

    /** Walking stance, blended toward at most .55 as running sets in. */
    public static double stance(double walkingStance, double run) {
        // For example, a walking stance of 0.7 at full run gives 0.55. A walking stance at or
        // under 0.55 is left unchanged.
        double runningStance = Math.min(walkingStance, .55);
        return walkingStance + (runningStance - walkingStance) * run;
    }

    /** Vertical bounce scaled by run, two cycles per phase. */
    public static double bounce(double phase, double run, double height) {
        return height * run * Math.sin(4 * Math.PI * phase);
    }

    /** Rate of the bounce, clamped to [-1, 1]. */
    public static double bounceSpeed(double phase, double frequency, double run,
                                     double height) {
        // This is the derivative of bounce, times frequency.
        return Math.max(-1, Math.min(1, height * run * 4 * Math.PI * frequency
                * Math.cos(4 * Math.PI * phase)));
    }
}

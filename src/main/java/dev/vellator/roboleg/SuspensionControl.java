package dev.vellator.roboleg;

/** Converts a damping factor into a step-size independent angular damping rate. */
public final class SuspensionControl
{
    private SuspensionControl() { }

    /** @return rate whose effect over the step matches exponential decay, capped at 95%. */
    public static double angularDamping(double damping, double seconds, int ticks)
    {
        // No damping for a non-positive or NaN step or a non-positive factor; ticks below 1 count
        // as 1.
        if (!(seconds > 0) || damping <= 0) return 0;
        double duration = seconds * Math.max(1, ticks);
        // -expm1 gives 1 - e^(-kt) accurately for small kt. Example: damping 2 over 0.05 s gives
        // about 0.095, a rate of about 1.9.
        return Math.min(0.95, -Math.expm1(-damping * duration)) / duration;
    }
}

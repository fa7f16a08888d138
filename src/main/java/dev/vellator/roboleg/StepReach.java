package dev.vellator.roboleg;

/**
 * The longest step a foot can take along a direction while staying within
 * its reach.
 */
public final class StepReach {
    private StepReach() {
    }

    /**
     * Twice the distance a foot at horizontal offset {@code (nx, nz)} can move along
     * {@code (dx, dz)}, in the tighter direction, before leaving a reach of {@code arm}
     * at height {@code dy}; never less than 0.1.
     */
    public static double limit(double nx, double nz, double dx, double dz, double dy, double arm) {
        double away = Math.abs(nx * dx + nz * dz);
        double reach = arm * arm - dy * dy - nx * nx - nz * nz;
        // Solves |n + t·d|² = arm² − dy² for t on the side where the foot moves outward, taking d
        // as a unit vector. For example, a foot under the hip with arm 1 and dy 0 gives 2. A foot
        // already out of reach gets 0.1.
        return Math.max(0.1, 2 * (Math.sqrt(Math.max(0, away * away + reach)) - away));
    }
}

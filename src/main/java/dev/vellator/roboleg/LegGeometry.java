package dev.vellator.roboleg;

/**
 * Reach figures of a leg, derived from its rig.
 */
public final class LegGeometry {

    /** Leg height, in blocks. */
    public static final double HEIGHT = 2.3;

    /** The rig's sole offset plus its foot extension. */
    public static double soleOffset(WalkerGeometry.Rig rig) {
        return rig.soleOffset() + rig.footExtension();
    }

    /**
     * Horizontal distance to the shoulder pin, solved from the upper and lower
     * segment lengths; never less than 0.5.
     */
    public static double shoulderRadius(WalkerGeometry.Rig rig) {
        // The vertical span the upper segment has to cover: the lower length minus the leg height
        // above the sole.
        double rise = rig.lower() - (HEIGHT - soleOffset(rig));
        // The upper segment is the hypotenuse. For example, upper 1.5 and rise 0.9 give sqrt(2.25
        // - 0.81) = 1.2. The 0.25 floor keeps the root real and the result at least 0.5.
        return Math.sqrt(Math.max(0.25, rig.upper() * rig.upper() - rise * rise));
    }

    private LegGeometry() {}
}

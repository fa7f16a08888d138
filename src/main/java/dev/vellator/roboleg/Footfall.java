/*
 * Maps a mass to a footstep strength, then turns that strength into shake falloff with distance,
 * dust-ring growth, linear trauma decay and a lightened dust colour.
 */
package dev.vellator.roboleg;

final class Footfall {
    /** Strength bounds, the mass where strength turns logarithmic, and the distance of full shake. */
    static final double SOFTEST = .3, HARDEST = 3.5, HEAVY = 64, ABOARD = 14;

    static double strength(double kilograms) {
        // A non-positive, NaN or infinite mass gives SOFTEST.
        if (!(kilograms > 0) || !Double.isFinite(kilograms)) return SOFTEST;
        // Square root up to 64 (16 gives 1, 64 gives 2) and logarithmic beyond, continuous at 64:
        // 640 gives 2.75, and the 3.5 cap is reached at 6400.
        return Math.clamp(kilograms <= HEAVY
            ? Math.sqrt(kilograms) / 4
            : 2 + .75 * Math.log10(kilograms / HEAVY), SOFTEST, HARDEST);
    }

    static double reach(double strength) { return 16 + 4 * strength; }

    static double shake(double strength, double distance) {
        double reach = reach(strength);
        double swell = 24 + 16 * strength;
        double near = 1 - distance / swell;
        // Fade is 1 at ABOARD and 0 at reach, also bounded by a linear falloff to swell. Strength
        // 1 at distance 17 gives min(.575, .5) = .5, so the shake is .3.
        double fade = Math.min(near, (reach - distance) / (reach - ABOARD));
        if (fade <= 0 || !Double.isFinite(fade)) return 0;
        return Math.min(1, (.4 + .2 * strength) * fade);
    }

    static double ringRadius(double strength, double age) {
        double u = 1 - Math.clamp(age, 0, 1);
        // Eases out from .4 at age 0 to .4 + 1.2 + 1.5·strength at age 1.
        return .4 + (1.2 + 1.5 * strength) * (1 - u * u);
    }

    static double decay(double trauma, double seconds) {
        // Loses 1.6 per second linearly, floored at 0.
        return Math.max(0, trauma - seconds * 1.6);
    }

    /** Lightens the ground colour 35% toward white. */
    static int dustColor(int ground) {
        // Alpha bits are dropped; with integer division, a channel of 100 becomes 154.
        int r = ground >> 16 & 255, g = ground >> 8 & 255, b = ground & 255;
        r += (255 - r) * 35 / 100;
        g += (255 - g) * 35 / 100;
        b += (255 - b) * 35 / 100;
        return r << 16 | g << 8 | b;
    }

    private Footfall() {}
}

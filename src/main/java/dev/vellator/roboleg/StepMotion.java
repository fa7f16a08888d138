package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

/**
 * Easing curves for a footstep's travel and lift.
 */
public final class StepMotion {
    private StepMotion() {
    }

    /** Shared ease for forward travel and foot lift. */
    private static double smooth(double progress) {
        double clamped = Math.max(0, Math.min(1, progress));
        // Computes 6t^5 - 15t^4 + 10t^3 in nested form. It gives 0 at 0, 0.5 at 0.5 and 1 at 1.
        return clamped * clamped * clamped * (clamped * (clamped * 6 - 15) + 10);
    }

    /** Eased progress from 0 to 1; zero velocity and acceleration at both ends. */
    public static double travel(double progress) {
        return smooth(progress);
    }

    /** Share of the swing spent easing in at each end. */
    private static final double SWING_EDGE = .2;

    /** Sinusoidal ease-in at each end with a constant rate between; the second half mirrors the first. */
    public static double swingTravel(double progress) {
        double clamped = Math.max(0, Math.min(1, progress));
        // Mirroring sends the argument below 0.5, so the recursion goes only one level deep.
        if (clamped > .5) return 1 - swingTravel(1 - clamped);
        double corner = SWING_EDGE;
        if (clamped < corner) {
            // Both pieces meet at the corner with value 0.125 and slope 1.25. The straight piece
            // reaches 0.5 at the midpoint, so the mirrored halves join.
            return (clamped * .5 - corner / (2 * Math.PI)
                    * Math.sin(Math.PI * clamped / corner)) / (1 - corner);
        }
        return (clamped - corner * .5) / (1 - corner);
    }

    /** Rise at which the arc shaping is fully applied. */
    static final double ARC_RISE = .75;

    private static double shaping(double rise) {
        // For example, a rise of 0.375 applies half the shaping, and 0.75 or more applies all of
        // it.
        return Math.max(0, Math.min(1, Math.abs(rise) / ARC_RISE));
    }

    /** Forward travel during a swing: a rising step travels later, a falling one earlier. */
    static double along(double progress, double rise) {
        double flat = swingTravel(progress);
        // With full shaping, a rising step holds still until progress 0.2, and a falling one has
        // finished travelling by 0.8.
        double shifted = rise > 0 ? swingTravel((progress - SWING_EDGE) / (1 - SWING_EDGE))
                : swingTravel(progress / (1 - SWING_EDGE));
        return flat + (shifted - flat) * shaping(rise);
    }

    // Vertical travel during a swing: a rising step climbs by .65 of the
    // phase, a falling one only starts dropping at .35.
    static double up(double progress, double rise) {
        double flat = swingTravel(progress);
        // At zero rise, shaping is 0 and the result is the plain swingTravel.
        double lifting = rise > 0 ? smooth(progress / .65) : smooth((progress - .35) / .65);
        return flat + (lifting - flat) * shaping(rise);
    }

    static final double OVAL_EDGE = .15;
    static final double OVAL_RISE = .25;

    /**
     * Forward travel for an oval step, moving between {@link #OVAL_EDGE} and
     * its mirror; a rising step starts its travel a little later.
     */
    static double ovalAlong(double progress, double rise) {
        // Both curves finish at progress 0.85. rising starts at 0.2 and level at 0.15. Level and
        // falling steps use level only.
        double rising = swingTravel((progress - OVAL_EDGE - .05) / (.3 + .35));
        double level = swingTravel((progress - OVAL_EDGE) / .7);
        return rise > 0 ? level + (rising - level) * shaping(rise) : level;
    }

    /** Lift for an oval step: rises over the first {@link #OVAL_RISE} of the phase and falls over the last. */
    static double ovalLift(double progress) {
        double clamped = Math.max(0, Math.min(1, progress));
        // The product is 1 from 0.25 to 0.75 and 0 at both ends.
        return smooth(clamped / OVAL_RISE) * smooth((1 - clamped) / OVAL_RISE);
    }

    /**
     * Stance share for a group of feet, with the swing share widened by .05
     * for six or more feet and capped at .45.
     */
    public static double groupStance(int legs, double requestedDuty) {
        // For example, six feet asking 0.42 get 0.47, which is capped to 0.45, so stance is 0.55.
        return stance(legs, Math.min(.45, requestedDuty + (legs >= 6 ? .05 : 0)));
    }

    /**
     * Lift envelope over a swing.
     *
     * @return clearance, 0 at both ends .. 1 at the midpoint.
     */
    public static double lift(double progress) {
        double clamped = Math.max(0, Math.min(1, progress));
        // 16·t²(1−t)² reaches exactly 1 at t 0.5.
        return 16 * clamped * clamped * (1 - clamped) * (1 - clamped);
    }

    /**
     * Keeps a target below the pin from coming nearer to it than {@code least}:
     * such a target is moved straight down until it lies {@code least} from the pin.
     *
     * @param up    the direction ground stands away from.
     * @param least the least distance from the pin, non-positive for none.
     */
    static Vec3 notNearer(Vec3 foot, Vec3 pin, Vec3 up, double least) {
        Vec3 offset = foot.subtract(pin);
        double rise = offset.dot(up);
        // Returns the foot unchanged when least is not positive or is NaN, when the foot is level
        // with or above the pin along up, or when it is already far enough. up is taken as a unit
        // vector.
        if (!(least > 0) || rise >= 0 || !(offset.length() < least)) return foot;
        Vec3 across = offset.subtract(up.scale(rise));
        // across is no longer than offset, which is shorter than least, so the root is always
        // real.
        double down = Math.sqrt(least * least - across.lengthSqr());
        return pin.add(across).subtract(up.scale(down));
    }

    /** Fraction of the stride each leg spends on the ground. */
    public static double stance(int legs, double requestedDuty) {
        // Swing is held to (legs-1)/legs. Two legs swing at most half the stride, and a single leg
        // stays down throughout.
        double swing = Math.min(requestedDuty, (legs - 1) / (double) Math.max(1, legs));
        return 1 - swing;
    }
}

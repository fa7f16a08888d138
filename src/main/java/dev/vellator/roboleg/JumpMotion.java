package dev.vellator.roboleg;

/**
 * Jumping as plain numbers: the crouch, the lift over the jump's age, the
 * leg spread, the landing checks, the leap direction and the landing cushion.
 */
public final class JumpMotion {
    /** The recoil before the fling: its length in ticks and its depth. */
    static final double PUSH_TICKS = 2;
    static final double PUSH = 0.30;
    /** The fling's full lift. */
    static final double TUCK = 1.05;
    /** Ticks after takeoff before a landing may be declared. */
    static final long LIFTOFF_TICKS = 8;
    /** Ticks after which a jump counts as landed regardless. */
    static final long LONGEST_FLIGHT = 160;
    /** Impact below which a landing sinks nothing. */
    static final double SOFT_LANDING = 2.5;
    /** Impact at which a landing sinks its full depth. */
    static final double HARD_LANDING = 12;
    /** How far the legs tuck in at full lift. */
    static final double SINK = 0.18;
    /** The cushion's recovery length. */
    static final double RECOVER = 0.70;

    /** Crouch progress to belly depression, fully crouched at 0.75 of charge. */
    public static double crouch(double charge) {
        // charge / 0.75 reaches 1 at three quarters of the charge.
        return StepMotion.travel(charge / 0.75);
    }

    /** Belly lift for a jump age in ticks: the recoil first, then the fling. */
    public static double lift(double ageTicks, double upwardSpeed) {
        return lift(ageTicks, upwardSpeed, 1);
    }

    /** The lift's scale for a rig's reach: reach over 3, never below 1. */
    static double scale(double reach) {
        // A non-finite reach counts as 3. Reach 6 scales by 2, and reach 2 stays at 1.
        return Math.max(1, Double.isFinite(reach) ? reach / 3 : 1);
    }

    public static double lift(double ageTicks, double upwardSpeed, double scale) {
        if (ageTicks < 0) return 0;
        // Negative: during the recoil the belly dips by up to PUSH times the scale.
        if (ageTicks < PUSH_TICKS) return -PUSH * scale * StepMotion.lift(ageTicks / PUSH_TICKS);
        // The fling builds over the 5 ticks after the recoil and is weighted by the upward speed
        // over 3.
        return TUCK * scale * StepMotion.travel((ageTicks - PUSH_TICKS) / 5)
                * StepMotion.travel(upwardSpeed / 3);
    }

    /** Whether a foot is within clearance plus reach above the ground. */
    static boolean touches(double foot, double ground, double clearance, double reach) {
        return foot <= ground + clearance + reach;
    }

    /**
     * Whether the jump has landed: always after the longest flight, never
     * right after takeoff, otherwise once the upward speed is gone and enough
     * powered feet touch.
     */
    static boolean landed(long age, double upSpeed, int touching, int powered) {
        if (age >= LONGEST_FLIGHT) return true;
        if (age < LIFTOFF_TICKS) return false;
        // At least one touching foot, and two once two or more feet are powered. With none
        // powered, one foot still suffices.
        return upSpeed < 1 && touching >= Math.max(1, Math.min(2, powered));
    }

    /** Spread factor that tucks the legs in as it lifts. */
    public static double spread(double lift) {
        // At full lift the spread is 1 - 0.18 = 0.82. The recoil's negative lift leaves it at 1.
        return 1 - SINK * Math.max(0, lift) / TUCK;
    }

    /** How deep a landing sinks: nothing up to SOFT_LANDING, the full {@code most} from HARD_LANDING on. */
    static double landingDepth(double impact, double most) {
        if (impact > SOFT_LANDING && most > 0)
            return most * Math.clamp((impact - SOFT_LANDING) / (HARD_LANDING - SOFT_LANDING), 0, 1);
        return 0;
    }

    /** Smoothstep, clamped: 3t^2-2t^3. */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * The landing cushion: sinks to its depth over a short ramp, then eases
     * back to rest over RECOVER.
     */
    static final class Cushion {
        /**
         * An infinite age means no cushion is running.
         */
        private double depth, age = Double.POSITIVE_INFINITY;

        /** Starts a cushion of {@code depth}; only one deeper than the current offset restarts the ramp. */
        void land(double depth) {
            // A shallower landing during a deeper cushion leaves it running as it was.
            if (depth > offset()) {
                this.depth = depth;
                age = 0;
            }
        }

        void reset() {
            depth = 0;
            age = Double.POSITIVE_INFINITY;
        }

        /** Advances the cushion and ends it once it has recovered. */
        void tick(double dt) {
            if (Double.isFinite(age)) age += dt;
            // The whole cushion lasts the 0.18 ramp plus RECOVER, 0.88 in all.
            if (age > 0.18 + RECOVER) reset();
        }

        boolean active() {
            return depth > 0 && Double.isFinite(age);
        }

        /** Depression now: eases down to the depth over the ramp, then back to rest. */
        double offset() {
            if (!active()) return 0;
            return age < 0.18
                    ? depth * smooth(age / 0.18)
                    : depth * (1 - smooth((age - 0.18) / RECOVER));
        }

        /** The rate of change of {@link #offset()}. */
        double rate() {
            if (!active()) return 0;
            double t = age < 0.18 ? age / 0.18 : (age - 0.18) / RECOVER;
            // d/dt smooth(t) = 6t(1-t); the sign flips between ramp and recovery
            double slope = 6 * t * (1 - t);
            return age < 0.18
                    ? depth * slope / 0.18
                    : -depth * slope / RECOVER;
        }
    }

    /** The leap's direction from the held controls, normalized; turning stands in for strafing. {0, 0} when nothing is held. */
    public static double[] leap(double forward, double strafe, double turn) {
        // Strafe wins over turn. With no strafe, turning supplies the side, negated.
        double side = strafe != 0 ? strafe : -turn;
        double length = Math.hypot(forward, side);
        // Forward 1 with side 1 gives about {0.707, 0.707}.
        return length < 1e-6 ? new double[]{0, 0} : new double[]{forward / length, side / length};
    }

    private JumpMotion() {}
}

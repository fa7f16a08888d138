package dev.vellator.roboleg;

/** The body-level gait rules. */
final class BuiltGait {
    /**
     * Stage moves at most 1/SPEED_UP per second while its magnitude grows, so a full unit from
     * rest takes 1.8 s.
     */
    static final double SPEED_UP = 1.8; // seconds to ramp up by a full unit
    static final double SLOW_DOWN = 1.1; // seconds to ramp down by a full unit
    static final double SOFTEN = 0.2; // seconds: damps a changing command
    static final double RUN_FROM = 0.65; // Froude number where running begins
    static final double RUN_FULL = 1.05; // Froude number where it is fully a run
    static final double RUN_STANCE = 0.4;
    static final double FULL_STEP_FROM = 0.6; // Froude where full stride begins
    static final double SHORTEST_STEP = 0.25;
    static final double SLOWEST = 0.5;
    static final double HOP_FLIGHT = 0.65;
    static final double HOP_FALL = 0.7;
    static final double HOP_SLOWEST = 0.5;
    static final double SLOPE_SHORTENING = 0.6;
    static final double LEAST_SLOPE_STEP = 0.55;
    static final double DESCENT_CROUCH = 0.12;
    static final double FOOT_OVER_HULL = 3.2;
    static final double SPRINT_FROUDE = 3.6; // Froude number at full sprint
    static final double SPRINT_SPEED = 2.0;
    static final double SPRINT_CROUCH = 0.08; // deepest crouch, fraction of reach
    static final double BIPED_HOP = 0.5;
    static final double WALK_DIP = 1.5; // scale on the geometric hull rise
    static final double WALK_DIP_MOST = 0.12; // deepest sag, fraction of reach
    static final double SPRINT_STEP = 0.3; // added step length at full sprint
    static final double RUN_SWING = 0.15; // swing saved at an unsprinted run
    static final double SPRINT_SWING = 0.25; // swing saved at full sprint
    static final double NIMBLE_REACH = 6.0;
    static final double TURN_PACE = 0.4;

    /** Smoothstep of {@code t}, clamped to [0, 1]. */
    private static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** How far into a run the gait gets: 0 a canter, 1 full run. */
    static double runShare(double speed, double reach) {
        // Written as !(reach > 0) so that NaN, zero and negative reach all count as no run.
        if (!(reach > 0.0)) return 0.0;
        // Froude number is v²/(g·reach). For example, speed 4 and reach 2 give 0.815, so t =
        // (0.815 - 0.65) / 0.4 ≈ 0.41, and the result is about 0.37.
        return smooth((speed * speed / (9.81 * reach) - RUN_FROM) / (RUN_FULL - RUN_FROM));
    }

    /** Share of the longest step, from a quarter at rest to full at {@link #FULL_STEP_FROM}. */
    static double stepShare(double speed, double reach) {
        // A bad reach gives the full step, not the shortest.
        if (!(reach > 0.0)) return 1.0;
        double froude = speed * speed / (9.81 * reach);
        // The square root makes the step grow fastest at low speed. Froude 0.15 gives 0.25 +
        // 0.75·√0.25 = 0.625; at rest it is 0.25.
        return SHORTEST_STEP
                + (1.0 - SHORTEST_STEP) * Math.sqrt(Math.clamp(froude / FULL_STEP_FROM, 0.0, 1.0));
    }

    /** Stance share, shrinking toward {@link #RUN_STANCE} as a run eases in. */
    static double stance(double walking, double run) {
        // Stance only ever shrinks, since the target is min(walking, 0.4). Walking 0.6 at run 0.5
        // gives 0.5.
        return walking + (Math.min(walking, RUN_STANCE) - walking) * run;
    }

    /** Cycles per second for a given speed, between half the fastest and the fastest the legs move. */
    static double cadence(double speed, double step, double stance, double fastest) {
        // Too small a speed, or no step, means standing still. Any motion gets at least half the
        // fastest cadence. fastest must not be negative, because Math.clamp throws when its lower
        // bound exceeds the upper.
        if (speed > 0.001 && step > 0.0) {
            return Math.clamp(speed * stance / step, SLOWEST * fastest, fastest);
        }
        return 0.0;
    }

    /** Leg-lift factor from the stride's share of the step, raised when running. */
    static double lift(double stride, double step, double run) {
        // Stride alone gives 0.4 to 1.0; a full run adds 0.5. run is not clamped.
        return 0.4 + 0.6 * Math.clamp(step > 0.0 ? stride / step : 0.0, 0.0, 1.0)
                + 0.5 * run;
    }

    /** Position of the parabolic hop bound, wrapped into one cycle. */
    private static double bound(double cycle) {
        // x moves 2 units per cycle and wraps into [-0.5, 0.5), so there are two bounds per cycle,
        // peaking at cycles 0.45 and 0.95.
        double x = 2.0 * (cycle - 0.45);
        return x - Math.floor(x + 0.5);
    }

    /**
     * The vertical offset of a hop rising {@code amplitude} off the ground, flight
     * longer than the push.
     */
    static double hop(double cycle, double amplitude) {
        double x = bound(cycle);
        double flight = HOP_FLIGHT;
        double push = 1.0 - flight;
        // Flight covers 65% of each bound, |x| ≤ 0.325. It peaks at 1.3·amplitude at x = 0. The
        // push dips to -0.7·amplitude at |x| = 0.5. Both parabolas meet at zero where they join.
        if (Math.abs(x) <= flight / 2.0) {
            double s = 2.0 * x / flight;
            return 2.0 * amplitude * flight * (1.0 - s * s);
        }
        double s = 2.0 * (0.5 - Math.abs(x)) / push;
        return -2.0 * amplitude * push * (1.0 - s * s);
    }

    /** Vertical speed of a hop, in the cycle-profile's units. */
    static double hopSpeed(double cycle, double frequency, double amplitude) {
        double x = bound(cycle);
        double flight = HOP_FLIGHT;
        // This is dh/dx of hop's two parabolas, and must change with them.
        double slope = Math.abs(x) <= flight / 2.0 ? -16.0 * amplitude * x / flight
                : -16.0 * amplitude * Math.copySign(0.5 - Math.abs(x), x) / (1.0 - flight);
        // dx/dt is 2·frequency, since x = 2·(cycle - 0.45).
        return slope * 2.0 * frequency;
    }

    /** A following hop's height, capped by what its frequency allows. */
    static double followedHop(double amplitude, double frequency) {
        // The floor keeps the divisor away from zero. The cap falls with the square of frequency:
        // about 0.279 at f = 0.5, and 0.0697 at f = 1.
        double f = Math.max(HOP_SLOWEST, frequency);
        return Math.min(amplitude, 4.463550000000001 / (64.0 * f * f));
    }

    /** A walking step's length under slope, shortened on grades. */
    static double slopeStride(double grade) {
        // The sign of the grade is ignored. Grade 1 gives 1/1.6 = 0.625. The 0.55 floor takes over
        // beyond |grade| ≈ 1.36.
        return Math.max(LEAST_SLOPE_STEP, 1.0 / (1.0 + SLOPE_SHORTENING * Math.abs(grade)));
    }

    /** Height factor for a tread on a descent, lowered as the descent steepens. */
    static double slopeCrouch(double descent) {
        // Descent is clamped to [0, 1], so the factor stays in [0.88, 1]. Climbs, being negative,
        // do not crouch.
        return 1.0 - DESCENT_CROUCH * Math.max(0.0, Math.min(1.0, descent));
    }

    /**
     * The largest ground speed it can travel.
     */
    static double footSpeed(double reach, double rpm) {
        return footSpeed(reach, rpm, 0.0);
    }

    /** The largest ground speed at a given sprint share. */
    static double footSpeed(double reach, double rpm, double sprint) {
        // rpm beyond 256 adds nothing, and negative reach counts as zero. Reach 2, rpm 256 and
        // sprint 0 give 3.2·√(1.2·9.81·2) ≈ 15.5.
        return FOOT_OVER_HULL
                * Math.sqrt(froude(sprint) * 9.81 * Math.max(0.0, reach)
                * Math.min(1.0, rpm / 256.0));
    }

    /**
     * Half the hull's rise each step, capped by a share of the reach.
     */
    static double walkBob(double reach, double step) {
        if (reach > 0.0 && step > 0.0) {
            // The cap at 1 keeps the square root real for steps longer than twice the reach.
            double half = Math.min(1.0, step / 2.0 / reach);
            // This is how far the hull drops when a leg of this reach leans through half a step.
            // Reach 2 and step 1 give 2·(1 - √0.9375) ≈ 0.064.
            double rise = reach * (1.0 - Math.sqrt(1.0 - half * half));
            // Halved because walkLift swings through twice its amplitude. Continuing the example,
            // min(0.095, 0.24) / 2 ≈ 0.048.
            return Math.min(WALK_DIP * rise, WALK_DIP_MOST * reach) / 2.0;
        }
        return 0.0;
    }

    /** Vertical offset of the walking bob, twice per cycle, zero at mid-stance. */
    static double walkLift(double cycle, double amplitude, double stance) {
        // The result ranges over [-2·amplitude, 0]. It is zero at cycle stance/2 and half a cycle
        // later.
        return amplitude == 0.0 ? 0.0
                : amplitude * (Math.cos(4.0 * Math.PI * (cycle - stance / 2.0)) - 1.0);
    }

    /**
     * The derivative of {@link #walkLift} wrt time. freq is cycles per second
     */
    static double walkLiftSpeed(double cycle, double frequency, double amplitude, double stance) {
        // The chain rule gives 4π·frequency, since cycle advances at frequency per second.
        return amplitude == 0.0 ? 0.0
                : -amplitude * 4.0 * Math.PI * frequency * Math.sin(4.0 * Math.PI * (cycle - stance / 2.0));
    }

    /**
     * Walking rise: a share of the headroom plus a bob capped at half the headroom.
     * Without headroom it is the plain bob.
     */
    static double walkRise(double cycle, double amplitude, double headroom, double share, double stance) {
        // The bob is capped at headroom/2, so its dip of up to 2·amp stays within the headroom. At
        // share 1 the rise stays in [0, headroom].
        if (amplitude != 0.0 && headroom > 0.0) {
            return headroom * Math.clamp(share, 0.0, 1.0)
                    + walkLift(cycle, Math.min(amplitude, headroom / 2.0), stance);
        }
        return walkLift(cycle, amplitude, stance);
    }

    /** {@code walkLiftSpeed} where {@link #walkRise} lifts. */
    static double walkRiseSpeed(double cycle, double frequency, double amplitude, double headroom, double stance) {
        // The same capped amplitude as walkRise. The headroom·share term is constant, so it adds
        // no speed.
        return walkLiftSpeed(cycle, frequency,
                headroom > 0.0 ? Math.min(amplitude, headroom / 2.0) : amplitude, stance);
    }

    /** How far the body sinks at a given sprint share. */
    static double sprintCrouch(double reach, double sprint) {
        return SPRINT_CROUCH * Math.max(0.0, reach) * share(sprint);
    }

    /** The open share, the one number every sprint effect reads off. */
    private static double share(double sprint) {
        // NaN and both infinities count as no sprint, not full sprint.
        return Math.clamp(Double.isFinite(sprint) ? sprint : 0.0, 0.0, 1.0);
    }

    /** Froude number from walking up to full sprint. */
    static double froude(double sprint) {
        // Froude 1.2 when walking, rising to 3.6 at full sprint.
        return 1.2 + (SPRINT_FROUDE - 1.2) * share(sprint);
    }

    /** Multiplier for the speed a fast leg can move at. */
    static double sprintSpeed(double sprint) {
        return 1.0 + (SPRINT_SPEED - 1.0) * share(sprint);
    }

    /** A sprint steps this many times its walking length. */
    static double sprintStep(double sprint) {
        return 1.0 + SPRINT_STEP * share(sprint);
    }

    /** Share of the swing kept at {@code run}, less at a sprint. */
    static double swingShare(double run, double sprint) {
        // Run 1 at full sprint keeps 0.75 of the swing; at no sprint it keeps 0.85.
        double saved = RUN_SWING + (SPRINT_SWING - RUN_SWING) * share(sprint);
        return 1.0 - saved * Math.clamp(run, 0.0, 1.0);
    }

    /**
     * Turn rate, capped by speed over radius; long legs turn slower unless there are two.
     */
    static double turnRate(double most, double speed, double radius, double reach, int legs) {
        // Two legs skip the reach penalty. The radius floor of 1 bounds the speed term.
        if (legs == 2) return Math.min(most, 1.2 * speed / Math.max(1.0, radius));
        // Reach above NIMBLE_REACH scales the cap down: reach 12 halves it.
        return Math.min(most * Math.min(1.0, NIMBLE_REACH / reach),
                TURN_PACE * speed / Math.max(1.0, radius));
    }

    /**
     * How high a two legged hop goes, from a running height up to a sprinting one,
     * both capped.
     */
    static double hopRise(double reach, double push) {
        // The run cap binds from reach 13.3, the sprint cap from about 14.5. Reach 10 at push 0.5
        // gives 0.3 + 0.25·0.5 = 0.425.
        double run = Math.min(0.4,
                0.03 * reach);
        double sprint = Math.min(0.8, 0.055 * reach);
        return run + (sprint - run) * share(push);
    }

    /**
     * A rate-limited, smoothed ramp toward a target.
     */
    static final class Ramp {
        /**
         * stage is the rate-limited target; value trails it with exponential smoothing.
         */
        private double stage, value;

        /** The smoothed value. */
        double value() {
            return value;
        }

        /** cancel ongoing motion */
        void stop() {
            stage = 0.0;
            value = 0.0;
        }

        /** Moves toward {@code target}, faster ramps taking longer, and settles to rest near zero. */
        void update(double target, double dt) {
            // A sign reversal counts as slowing down. Starting from a stage of 0 counts as
            // speeding up.
            boolean faster = Math.abs(target) > Math.abs(stage) && target * stage >= 0.0;
            double limit = dt / (faster ? SPEED_UP : SLOW_DOWN);
            stage += Math.clamp(target - stage, -limit, limit);
            // The exponential keeps the smoothing the same at any dt. At dt 0.05 it closes 1 -
            // e^-0.25 ≈ 22% of the gap.
            value += (stage - value) * (1.0 - Math.exp(-dt / SOFTEN));
            // Snaps to exactly zero instead of creeping toward it, but only when the target is
            // zero.
            if (target == 0.0 && Math.abs(stage) < 0.03 && Math.abs(value) < 0.05) stop();
        }
    }

    private BuiltGait() {
    }
}

package dev.vellator.roboleg;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;

/** The shared gait clock of a sub-level, so every leg on it reads the same beat. */
final class GaitClock {
    /**
     * Phase and stance are fractions of one gait cycle; settling defaults to false.
     */
    record Sample(double phase, double stance, double frequency, boolean parked, boolean settling) {
        Sample(double phase, double stance, double frequency, boolean parked) {
            this(phase, stance, frequency, parked, false);
        }
    }
    /**
     * Long.MIN_VALUE means the legs are not parked.
     */
    private long parkedSince = Long.MIN_VALUE;
    private int firstSettle;
    /**
     * Swing duration in seconds from the last walking sample, reused to time settle steps.
     */
    private double swingSeconds = 0.6;

    /** A leg's settle slot and slot count: two slots for a diagonal pairing (by diagonal group),
     *  otherwise one slot per leg in interleaved group order. */
    private static int[] settleSlot(List<LegEntity> legs, LegEntity leg) {
        // Diagonal groups 0 and 3 share slot 0, and the other groups share slot 1.
        if (diagonal(legs)) return new int[] {leg.groupIndex == 0 || leg.groupIndex == 3 ? 0 : 1, 2};
        List<LegEntity> order = GaitOrder.interleave(legs, step -> step.groupIndex);
        // A leg missing from the order takes slot 0. The slot count is at least 1, so the floorMod
        // in sample() never divides by zero.
        return new int[] {Math.max(0, order.indexOf(leg)), Math.max(1, legs.size())};
    }

    /**
     * Weak keys let a clock go once its sub-level is no longer referenced elsewhere.
     */
    private static final WeakHashMap<ServerSubLevel, GaitClock> CLOCKS = new WeakHashMap<>();

    /**
     * Long.MIN_VALUE until the first sample; that tick only records the time and does not advance
     * the cycle.
     */
    private long lastTick = Long.MIN_VALUE;
    private double cycle;
    // Latched terrain-wave mode, with hysteresis between the two tilt thresholds in wave().
    private boolean terrainWave;
    /** Multiplier on the clock's advance, settled toward the slowest block-built leg's step pace. */
    private double pace = 1;

    /** The slowest step pace among block-built legs, or 1 when step waiting is off. */
    private static double measurePace(ServerSubLevel sub) {
        if (!LegConfig.STEP_WAIT.get()) return 1;
        double pace = 1;
        for (LegEntity leg : LegEntity.on(sub)) {
            if (!leg.blockBuilt()) continue;
            // The pace can only fall from 1, to the slowest built leg's pace.
            pace = Math.min(pace, StepPace.of(leg.stepLag, leg.legReach()));
        }
        return pace;
    }

    /** The live pace of the sub-level's clock (1 when there is no clock). */
    static double pace(ServerSubLevel sub) {
        GaitClock clock = CLOCKS.get(sub);
        return clock == null ? 1 : clock.pace;
    }

    /** Whether any leg on the sub-level is block-built. */
    private static boolean built(ServerSubLevel sub) {
        for (LegEntity leg : LegEntity.on(sub)) if (leg.blockBuilt()) return true;
        return false;
    }

    /** Whether the terrain wave gait is in use: never for built legs; switched on by a tilt below 0.94
     *  or rough terrain reported by the synchronizer, and off again only once tilt rises above 0.985. */
    private static boolean wave(ServerSubLevel sub) {
        // The clock is created here because it holds the latched wave state.
        GaitClock clock = CLOCKS.computeIfAbsent(sub, ignored -> new GaitClock());
        if (built(sub)) return false;
        double up = ChassisGyro.supportUpFor(sub).y;
        SynchronizerEntity brain = SynchronizerEntity.find(sub);
        // With tilt between 0.94 and 0.985 and no rough terrain, the previous mode is kept.
        if (up < 0.94 || brain != null && brain.roughTerrain()) clock.terrainWave = true;
        else if (up > 0.985) clock.terrainWave = false;
        return clock.terrainWave;
    }

    /** Diagonal pairing: both diagonal groups hold at least two legs and their sizes differ by at
     *  most one. */
    private static boolean diagonal(List<LegEntity> legs) {
        long diagonalCount = legs.stream().filter(l -> l.groupIndex == 0 || l.groupIndex == 3).count();
        // 4 legs split 2+2 and 5 legs split 2+3 qualify, but 6 legs split 2+4 fail, since |6 - 4|
        // = 2.
        return diagonalCount >= 2 && legs.size() - diagonalCount >= 2
                && Math.abs(legs.size() - 2 * diagonalCount) <= 1;
    }

    static double cycle(ServerSubLevel sub) {
        GaitClock clock = CLOCKS.get(sub);
        return clock == null ? 0 : clock.cycle;
    }

    static boolean runningAllowed(ServerSubLevel sub) {
        ArrayList<LegEntity> legs = new ArrayList<>();
        for (LegEntity leg : LegEntity.on(sub)) if (Math.abs(leg.getSpeed()) >= 1 && !leg.isOverStressed()) legs.add(leg);
        // Running needs powered legs in a diagonal pairing, no block-built legs and no terrain wave.
        return !built(sub) && diagonal(legs) && !wave(sub);
    }

    /** Stance fraction of block-built legs for the mean powered RPM: the pair stance at 128 RPM or
     *  below, easing to the fast stance at 256 RPM and above. */
    static double builtStance(double consensusRpm) {
        // At 192 RPM: 0.55 + (0.52 - 0.55) * 0.5 = 0.535.
        return BUILT_PAIR_STANCE + (BUILT_FAST_STANCE - BUILT_PAIR_STANCE)
                * Math.clamp((consensusRpm - 128) / 128, 0, 1);
    }

    /** Built stance fraction at walking speed. */
    static final double BUILT_PAIR_STANCE = 0.55;
    /** Built stance fraction at full speed. */
    static final double BUILT_FAST_STANCE = 0.52;

    private static double activeStance(ServerSubLevel sub, int count) {
        if (built(sub)) {
            double rpm = 0; int powered = 0;
            // A leg counts as powered at 1 RPM or more and when not over-stressed.
            for (LegEntity leg : LegEntity.on(sub)) if (Math.abs(leg.getSpeed()) >= 1 && !leg.isOverStressed()) { rpm += Math.abs(leg.getSpeed()); powered++; }
            SynchronizerEntity driver = SynchronizerEntity.find(sub);
            return BuiltGait.stance(builtStance(powered == 0 ? 0 : rpm / powered),
                    driver == null ? 0 : driver.builtRun());
        }
        double base = StepMotion.groupStance(count, LegConfig.SWING_FRACTION.get());
        SynchronizerEntity brain = SynchronizerEntity.find(sub);
        return SpeedGait.stance(base, brain == null ? 0 : brain.runningAmount());
    }

    /** Stance of the terrain wave: the group stance for six or more legs, otherwise a fixed swing
     *  share split across the legs. */
    private static double terrainStance(ServerSubLevel sub, int count) {
        return count >= 6
                ? StepMotion.groupStance(count, LegConfig.SWING_FRACTION.get())
                : 1 - (built(sub) ? 0.90 : 0.65) / count;
    }

    /** Stance fraction for the current arrangement of powered legs. */
    static double stanceFor(ServerSubLevel sub) {
        ArrayList<LegEntity> legs = new ArrayList<>();
        for (LegEntity leg : LegEntity.on(sub))
            if (Math.abs(leg.getSpeed()) >= 1 && !leg.isOverStressed()) legs.add(leg);
        // The count is at least 1, so the stance division never divides by zero.
        int count = Math.max(1, legs.size());
        if (diagonal(legs) && !wave(sub)) return activeStance(sub, count);
        SynchronizerEntity driver = count == 2 && built(sub) ? SynchronizerEntity.find(sub) : null;
        return driver == null ? terrainStance(sub, count)
                : BuiltGait.stance(terrainStance(sub, count), driver.builtRun());
    }

    static Sample sample(ServerSubLevel sub, LegEntity leg) {
        SynchronizerEntity brain = ModuleNetwork.controller(leg);
        ArrayList<LegEntity> legs = new ArrayList<>();
        for (LegEntity other : LegEntity.on(sub)) {
            // Only legs under the same controller share this leg's gait arrangement.
            if (ModuleNetwork.controller(other) != brain) continue;
            if (Math.abs(other.getSpeed()) >= 1 && !other.isOverStressed()) legs.add(other);
        }
        // A fixed sort order gives every leg the same slot layout, whatever order the sub-level
        // lists them in.
        legs.sort(Comparator.comparingDouble((LegEntity l) -> l.phaseOffset)
                .thenComparingLong(l -> l.getBlockPos().asLong())
                .thenComparingInt(l -> l.branch));
        int count = Math.max(1, legs.size());
        boolean parked = brain == null
                || legs.stream().anyMatch(l -> l.getLevel() != null && l.getLevel().hasNeighborSignal(l.getBlockPos()));
        // A controller that is not walking, or is bracing, parks its legs.
        if (brain != null) parked |= !brain.walking() || brain.bracing();
        double frequency = parked ? 0 : brain != null ? brain.frequency()
                : Math.min(0.8, legs.stream().mapToDouble(l -> Math.abs(l.getSpeed())).average().orElse(0) / 192);
        GaitClock clock = CLOCKS.computeIfAbsent(sub, ignored -> new GaitClock());
        long tick = sub.getLevel().getGameTime();
        // The cycle advances once per game tick, however many legs sample during it.
        if (clock.lastTick != tick) {
            if (clock.lastTick != Long.MIN_VALUE) {
                // The clock advances at the sub-level synchronizer's frequency, scaled by the pace.
                SynchronizerEntity driver = SynchronizerEntity.find(sub);
                double clockFrequency = driver == null ? 0 : driver.frequency();
                // The pace settles at 0.05 per elapsed tick, capped at 0.5.
                clock.pace = StepPace.settle(clock.pace, measurePace(sub), Math.min(0.5, (tick - clock.lastTick) * 0.05));
                // Each tick is 0.05 s, and the cycle wraps into [0, 1). At 1 Hz and pace 1, one
                // cycle takes 20 ticks.
                clock.cycle = (clock.cycle + clockFrequency * 0.05 * clock.pace) % 1;
            }
            clock.lastTick = tick;
        }
        double stance = 1 - 0.65 / count;
        if (!parked) clock.parkedSince = Long.MIN_VALUE;
        else if (brain != null && built(sub)) {
            if (clock.parkedSince == Long.MIN_VALUE) {
                // The park tick is recorded once, when parking starts.
                clock.parkedSince = tick;
                // The settle sequence starts from the first leg that is off the ground.
                clock.firstSettle = 0;
                for (LegEntity other : legs) if (!other.grounded) { clock.firstSettle = settleSlot(legs, other)[0]; break; }
            }
            int[] slot = settleSlot(legs, leg);
            // Settle time is counted in seconds since parking. Slots are renumbered so the first
            // airborne leg settles first.
            return SettleStep.sample((tick - clock.parkedSince) * 0.05, clock.swingSeconds,
                    Math.floorMod(slot[0] - clock.firstSettle, slot[1]), slot[1]);
        }
        if (brain != null && !parked && frequency > 0.01) {
            double swingShare = 1 - (diagonal(legs) && !wave(sub) ? activeStance(sub, count) : stanceFor(sub));
            // Swing share divided by frequency gives seconds: 0.45 at 0.75 Hz is 0.6 s.
            if (swingShare > 0) clock.swingSeconds = swingShare / frequency;
        }
        if (brain != null && !parked) {
            // Diagonal pairing: the two diagonal groups swing half a cycle apart.
            if (diagonal(legs) && !wave(sub)) {
                double offset = leg.groupIndex == 0 || leg.groupIndex == 3 ? 0 : 0.5;
                return new Sample((clock.cycle + offset) % 1, activeStance(sub, count), frequency, false);
            }
            List<LegEntity> order = GaitOrder.interleave(legs, l -> l.groupIndex);
            int slot = Math.max(0, order.indexOf(leg));
            // Slots spread the phases evenly: with 4 legs the offsets are 0, 0.25, 0.5 and 0.75.
            return new Sample((clock.cycle + (double) slot / count) % 1, count == 2 && built(sub)
                    ? BuiltGait.stance(terrainStance(sub, count), brain.builtRun()) : terrainStance(sub, count), frequency, false);
        }
        // Parked legs rest at mid phase in full stance.
        return parked ? new Sample(.5, 1, 0, true)
                : new Sample((clock.cycle + (double) Math.max(0, legs.indexOf(leg)) / count) % 1, stance, frequency, false);
    }
}

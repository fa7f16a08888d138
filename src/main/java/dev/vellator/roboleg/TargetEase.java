/*
 * An instance keeps the last goal, the last accepted step and a damped offset between calls, so
 * each tracked target needs its own instance, and reset makes the next call snap to the goal.
 */
package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

// Follows a moving target, absorbing sudden jumps into a damped offset that settles back to zero.
final class TargetEase {
    /**
     * The default rate for both the pull and the decay, per unit of dt.
     */
    static final double SETTLE = 10;
    /**
     * last is the previous goal, step is the last accepted per-call move, offset is what gets
     * added to the goal, and speed is the offset's velocity.
     */
    private Vec3 last, step = Vec3.ZERO, offset = Vec3.ZERO, speed = Vec3.ZERO;

    void reset() { last = null; }

    Vec3 follow(Vec3 goal, double jerk, double most, double dt) { return follow(goal, jerk, most, dt, SETTLE); }

    Vec3 follow(Vec3 goal, double jerk, double most, double dt, double settle) {
        // The first call, and any call after reset, returns the goal unchanged and clears all
        // motion.
        if (last == null) { last = goal; speed = step = offset = Vec3.ZERO; return goal; }
        Vec3 delta = goal.subtract(last);
        last = goal;
        Vec3 change = delta.subtract(step);
        // Example: step 0, delta (1,0,0) and jerk 0.25 give a jump of (0.75,0,0), so the offset
        // becomes -0.75 and the accepted step becomes 0.25.
        if (change.length() > jerk) {
            Vec3 jump = change.subtract(change.normalize().scale(jerk));
            offset = offset.subtract(jump);
            delta = delta.subtract(jump);
        }
        step = delta;
        // The offset's length is capped at most while its direction is kept.
        if (offset.length() > most) offset = offset.normalize().scale(most);
        // Each call moves the offset by drift, slows speed by settle times drift, and then shrinks
        // both by exp(-settle times dt).
        double decay = Math.exp(-settle * dt);
        Vec3 drift = speed.add(offset.scale(settle)).scale(dt);
        speed = speed.subtract(drift.scale(settle)).scale(decay);
        offset = offset.add(drift).scale(decay);
        return goal.add(offset);
    }
}

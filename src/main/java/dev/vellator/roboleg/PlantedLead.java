/*
 * Turns the movement of a target between calls into a smoothed lead offset: rate is a running
 * average of per-call displacement, and the returned vector has that direction, with its length
 * reduced by a deadband, scaled and capped.
 */
package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

final class PlantedLead {
    static final double TICKS = 2.5;

    static final double DEADBAND = 0.02;

    static final double MOST = 1.0;

    static final double JUMP = 1.0;

    private Vec3 last;

    private Vec3 rate = Vec3.ZERO;

    Vec3 follow(Vec3 target) {
        // The first call, or a jump longer than JUMP, restarts tracking with no lead.
        if (this.last == null
            || target.distanceTo(last) > JUMP) {
            this.last = target;
            this.rate = Vec3.ZERO;
            return Vec3.ZERO;
        }
        // Moves rate halfway to the latest step; a steady 0.1 per call gives 0.05, then 0.075.
        rate = rate.add(target.subtract(last).subtract(rate).scale(0.5));
        last = target;
        if (rate.length() <= DEADBAND) {
            return Vec3.ZERO;
        }
        // Returned length is (|rate| − 0.02) × 2.5, capped at 1.
        return rate.scale(Math.min((rate.length() - DEADBAND) * TICKS, MOST)
            / rate.length());
    }

    void reset() {
        this.last = null;
        this.rate = Vec3.ZERO;
    }
}

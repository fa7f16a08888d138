/*
 * Follows a moving foot target with a critically damped spring solved in closed form, so sample
 * and speed can be evaluated at any time without stepping. Retargeting re-seeds the spring from
 * its current position and velocity. Time is kept from running backward through lastTime.
 */
package dev.vellator.roboleg;

import net.minecraft.world.phys.Vec3;

/** Critically damped retargeting: position and velocity remain continuous. */
public final class FootSmoothing {
    private Vec3 position, velocity = Vec3.ZERO, target;
    private double start, omega = 2, lastTime = Double.NEGATIVE_INFINITY;

    public boolean ready() {
        return position != null;
    }

    public void reset() {
        position = null;
        velocity = Vec3.ZERO;
        target = null;
        lastTime = Double.NEGATIVE_INFINITY;
    }

    public void target(Vec3 goal, double now, double gaitTicks) {
        now = Math.max(now, lastTime);
        // Snaps on first use, on a jump of more than 4, or when there is no gait length.
        if (!ready() || goal.distanceTo(target) > 4 || gaitTicks <= 0) {
            position = goal;
            velocity = Vec3.ZERO;
            target = goal;
            start = now;
            lastTime = now;
            return;
        }
        Vec3 currentPosition = sample(now), currentVelocity = speed(now);
        position = currentPosition;
        velocity = currentVelocity;
        target = goal;
        start = now;
        // With zero start velocity, the gap left after gaitTicks is 5e^-4, about 9%; gaitTicks 8
        // gives omega .5.
        omega = 4 / Math.max(.25, gaitTicks);
    }

    /**
     * Returns target + (x0 + (v0 + ωx0)t)e^(-ωt), where x0 is the start offset and t is capped at
     * 30. Call it only once ready() is true.
     */
    public Vec3 sample(double now) {
        now = Math.max(now, lastTime);
        lastTime = now;
        double elapsed = Math.max(0, Math.min(30, now - start));
        double decay = Math.exp(-omega * elapsed);
        Vec3 origin = position.subtract(target);
        Vec3 traveling = velocity.add(origin.scale(omega));
        return target.add(origin.add(traveling.scale(elapsed)).scale(decay));
    }

    /**
     * Time derivative of sample. Unlike sample, it does not advance lastTime.
     */
    public Vec3 speed(double now) {
        now = Math.max(now, lastTime);
        double elapsed = Math.max(0, Math.min(30, now - start));
        double decay = Math.exp(-omega * elapsed);
        Vec3 origin = position.subtract(target);
        Vec3 traveling = velocity.add(origin.scale(omega));
        return velocity.subtract(traveling.scale(omega * elapsed)).scale(decay);
    }
}

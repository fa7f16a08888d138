// Stand-in for Catnip's LerpedFloat: a value that chases a target each tick and interpolates between ticks.
package net.createmod.catnip.animation;

import net.minecraft.util.Mth;

public class LerpedFloat {
    private float previousValue;
    private float value;
    private float chaseTarget;
    private float chaseSpeed;
    private Chaser chaser = Chaser.IDLE;

    public static LerpedFloat linear() { return new LerpedFloat(); }

    public LerpedFloat startWithValue(double value) {
        this.value = this.previousValue = this.chaseTarget = (float) value;
        return this;
    }

    public LerpedFloat chase(double target, double speed, Chaser chaser) {
        this.chaseTarget = (float) target;
        this.chaseSpeed = (float) speed;
        this.chaser = chaser;
        return this;
    }

    public void updateChaseTarget(float target) { this.chaseTarget = target; }

    public boolean settled() { return Math.abs(value - chaseTarget) < 1.0e-4f; }

    public void tickChaser() {
        previousValue = value;
        value = chaser.chase(value, chaseSpeed, chaseTarget);
    }

    public float getValue() { return value; }

    public float getValue(float partialTicks) { return Mth.lerp(partialTicks, previousValue, value); }

    public float getChaseTarget() { return chaseTarget; }

    /** How a value moves toward its target in one tick. */
    public interface Chaser {
        Chaser IDLE = (current, speed, target) -> current;
        /** Moves by the fraction speed of the remaining distance, snapping once close. */
        Chaser EXP = (current, speed, target) -> {
            float next = current + (target - current) * speed;
            return Math.abs(target - next) < 1.0e-3f ? target : next;
        };
        /** Moves at most speed per tick. */
        Chaser LINEAR = (current, speed, target) -> current + Mth.clamp(target - current, -speed, speed);

        float chase(float current, float speed, float target);
    }
}

/*
 * Tracks a laser's heat in 0..1 and an overheat lock: firing adds heat until it reaches 1 and
 * locks, while any other tick, or firing while locked, cools it, and the lock clears only at 0.
 */
package dev.vellator.roboleg;

public final class LaserThermal {
    private double heat;
    private boolean overheated;

    public double heat() {
        return heat;
    }

    public boolean overheated() {
        return overheated;
    }

    public void restore(double value, boolean locked) {
        heat = Double.isFinite(value) ? Math.clamp(value, 0, 1) : 0;
        overheated = locked && heat > 0;
    }

    public void tick(boolean firing, boolean wide) {
        tick(firing, wide, 0);
    }

    /**
     * Narrow firing adds 0.0075 per tick (full in about 134 ticks), wide firing twice that, both
     * scaled down by coolingFraction; cooling from full while locked takes 240 ticks.
     */
    public void tick(boolean firing, boolean wide, double coolingFraction) {
        if (firing && !overheated) {
            heat = Math.min(1, heat + 3 * (wide ? 2 : 1) / 400.0
                    * (1 - Math.clamp(Double.isFinite(coolingFraction) ? coolingFraction : 0, 0, 1)));
            if (heat >= 0.999999999) {
                heat = 1;
                overheated = true;
            }
        } else {
            heat = Math.max(0, heat - 1.0 / (overheated ? 240 : 160));
            if (heat < 1.0e-9) {
                heat = 0;
                overheated = false;
            }
        }
    }
}

/*
 * Holds one module's fuel, heat (0 to 1), fractional coolant credit and overheat lock. tick burns
 * fuel and heats or cools the module, and cooling turns a fractional water need into whole units.
 */
package dev.vellator.roboleg;

/** The deterministic heart of the engine: fuel draw, heat, water, and the stroke. */
final class EngineCycle {
    double fuel;
    double heat;
    double coolant;
    boolean advanced;
    boolean infinite;
    boolean locked;

    /**
     * Rounds the need up to whole units after spending the stored credit and keeps any surplus;
     * for example, credit 0.3 and need 1 uses 1 unit and leaves 0.3. It returns -1, with state
     * unchanged, when water is short.
     */
    int cooling(final double needed, final int water) {
        final int used = (int) Math.max(0, Math.ceil(needed - coolant - 1.0E-9));
        if (water < used) return -1;
        coolant = Math.max(0, coolant + used - needed);
        return used;
    }

    void load(final int ticks, final boolean premium) {
        fuel = ticks;
        advanced = premium;
        // Any fuel amount within 500 of Integer.MAX_VALUE is treated as never running out.
        infinite = ticks >= Integer.MAX_VALUE - 500;
    }

    boolean tick(final boolean pressure, final boolean water, final double fuelRate, final double heatTicks, final double coolTicks) {
        boolean running = pressure && !locked && fuel > 0;
        if (running) {
            if (!infinite) fuel = Math.max(0, fuel - fuelRate);
            heat = Math.clamp(heat + (water ? -2.0 / coolTicks : 1.0 / heatTicks), 0, 1);
            // Full heat locks the module and stops it on this same tick.
            if (heat >= 0.999999999) {
                heat = 1;
                locked = true;
                running = false;
            }
        } else {
            heat = Math.max(0, heat - (water ? 2 : 1) / coolTicks);
            // The lock clears only once heat falls to 0.25, giving a cooldown gap.
            if (locked && heat <= .25) locked = false;
        }
        return running;
    }

    static double boost(final int running) {
        // One, two or three running modules multiply output by 1, 1.5 or 2; any other count gives
        // 0.
        return running == 1 ? 1 : running == 2 ? 1.5 : running == 3 ? 2 : 0;
    }

    static double piston(final double ticks, final double rpm) {
        return Math.sin(ticks * rpm * Math.PI / 600.0) * .75 / 16.0;
    }
}

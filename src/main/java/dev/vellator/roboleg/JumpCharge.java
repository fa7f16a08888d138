package dev.vellator.roboleg;

/**
 * The hold-to-leap trigger: charge only builds while the key is held and the
 * craft is ready, the gauge fires once it is full, and it never fires twice on
 * one hold. Otherwise the charge drains.
 */
public final class JumpCharge {
    private double progress;
    private boolean latched, holding;

    public double progress() { return progress; }

    public boolean holding() { return holding; }

    public void reset() {
        progress = 0;
        latched = false;
        holding = false;
    }

    /** @return true the tick the gauge fills up and fires */
    public boolean tick(boolean held, boolean ready, double dt, double duration) {
        if (!held) {
            latched = false;
            holding = false;
            // A full gauge drains in 0.35 of dt's unit once the key is let go.
            progress = Math.max(0, progress - dt / 0.35);
            return false;
        }
        // A latched hold reads as not holding until the key is released.
        holding = !latched;
        if (!latched && ready) {
            // Durations under 0.05 count as 0.05, so a zero or negative one still charges.
            progress = Math.min(1, progress + dt / Math.max(0.05, duration));
            if (progress >= 0.99999999) { // tolerance for rounding in the accumulated charge
                latched = true;
                holding = false;
                progress = 0;
                return true;
            }
            return false;
        }
        // Held but unready, or already fired: drains as if released, without clearing the latch.
        progress = Math.max(0, progress - dt / 0.35);
        return false;
    }
}

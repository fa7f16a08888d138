package dev.vellator.roboleg;

/**
 * The arithmetic behind a dial: turning a cursor position into whole-degree
 * settings and back again.
 */
public final class JointDial {
    /** Rounds to the nearest step and enforces the range. */
    static int snap(double degrees, int step, int range) {
        return Math.clamp(Math.round(degrees / step) * step, -range, range);
    }

    /** A cursor at {@code mouse} on a track laid from {@code start} to {@code start + length}, as a snapped setting. */
    static int at(double mouse, double start, double length, int step, int range) {
        // Maps the track linearly onto -range..range: with start 5, length 72 and range 180, a
        // cursor at 41 reads 0 and one at 77 reads 180.
        return snap((mouse - start) / length * 2 * range - range, step, range);
    }

    /** A stored degree reading as a pixel on that track - the inverse of {@link #at}. */
    static double place(int degrees, double start, double length, int range) {
        // Out-of-range readings pin to the track's ends.
        return start + (Math.clamp(degrees, -range, range) + range) / (2.0 * range) * length;
    }

    private JointDial() {
    }
}

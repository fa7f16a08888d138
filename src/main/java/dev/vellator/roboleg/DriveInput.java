package dev.vellator.roboleg;

public final class DriveInput {
    /** The shaft RPM, negated when mirrored. */
    public static float rpm(float shaftRpm, boolean mirrored) {
        // A mirrored drive turns the opposite way for the same shaft input.
        return mirrored ? -shaftRpm : shaftRpm;
    }

    private DriveInput() {}
}

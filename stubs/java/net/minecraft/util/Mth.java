// Stand-in for Minecraft's Mth: the math helpers the code calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);

    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }

    public static double frac(double v) { return v - Math.floor(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Interpolates between two angles in degrees along the shorter way. */
    public static float rotLerp(float t, float from, float to) { return from + t * wrapDegrees(to - from); }
}

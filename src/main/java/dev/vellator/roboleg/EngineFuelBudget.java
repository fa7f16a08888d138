/*
 * Estimates the total remaining burn time across parallel burners and formats tick counts as
 * hours, minutes and seconds.
 */
package dev.vellator.roboleg;

import java.util.Locale;

final class EngineFuelBudget {
    /** Adds each queued fuel to the burner that finishes first and returns the time until the last one finishes. */
    static double remaining(double[] burners, double[] queued, double rate) {
        if (burners.length == 0) return 0;
        double[] finish = burners.clone();
        for (double fuel : queued) {
            // The strict comparison sends ties to the lowest index. Burners {100, 40}, queued {30,
            // 50} and rate 2 give finishes {100, 120} and return 60.
            int first = 0;
            for (int i = 1; i < finish.length; i++) {
                if (finish[i] < finish[first]) first = i;
            }
            finish[first] += fuel;
        }
        double last = 0;
        // Starting at 0 clamps negative finish times to zero. A rate of 0 yields infinity or NaN,
        // and time shows both as ∞.
        for (double time : finish) last = Math.max(last, time);
        return last / rate;
    }

    static String time(double ticks) {
        if (!Double.isFinite(ticks) || ticks >= Integer.MAX_VALUE) return "∞";
        // Rounds up at 20 ticks per second, so 1 tick shows as 1s and 75000 ticks as 1h 02m 30s.
        long seconds = (long) Math.ceil(Math.max(0, ticks) / 20.0);
        if (seconds >= 3_600) {
            return String.format(Locale.ROOT, "%dh %02dm %02ds",
                    seconds / 3_600, seconds / 60 % 60, seconds % 60);
        }
        if (seconds >= 60) return String.format(Locale.ROOT, "%dm %02ds", seconds / 60, seconds % 60);
        return seconds + "s";
    }
}

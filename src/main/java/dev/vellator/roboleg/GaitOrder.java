/*
 * Orders legs round-robin across four group buckets, taking one leg from each bucket per row.
 */
package dev.vellator.roboleg;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Orders legs round-robin across their four groups, keeping each group's own order. */
public final class GaitOrder {
    public static <T> List<T> interleave(List<T> legs, ToIntFunction<T> group) {
        ArrayList<List<T>> buckets = new ArrayList<>();
        for (int i = 0; i < 4; i++) buckets.add(new ArrayList<>());
        // Group indexes outside 0 to 3 are clamped into the first or last bucket.
        for (T leg : legs) buckets.get(Math.max(0, Math.min(3, group.applyAsInt(leg)))).add(leg);
        ArrayList<T> result = new ArrayList<>(legs.size());
        // For example, legs a(0), b(0), c(1), d(3) come out as a, c, d, b. The loop ends because
        // every leg sits in exactly one bucket.
        for (int row = 0; result.size() < legs.size(); row++)
            for (List<T> bucket : buckets) if (row < bucket.size()) result.add(bucket.get(row));
        return result;
    }

    private GaitOrder() {}
}

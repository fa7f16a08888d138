/*
 * Checks settings sent from a synchronizer screen before they are applied: a key list of exactly
 * seventeen entries, and a height, yaw limit and rows that must belong to the caller's owned
 * positions.
 */
package dev.vellator.roboleg;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class SyncSettings
{
    static final int CONTROL_KEYS = 17;

    static boolean validKeys(List<Integer> keys)
    {
        // Each key must be non-null and either -1 or from 32 to 348 inclusive.
        return keys.size() == CONTROL_KEYS && keys.stream().allMatch(key ->
            key != null && (key == -1 || key >= 32 && key <= 348));
    }

    public static boolean valid(float height, List<SyncPackets.Row> rows, Set<BlockPos> owned)
    {
        // Uses a maxYaw limit of 60.
        return valid(height, 60, rows, owned);
    }

    public static boolean valid(float height, float maxYaw, List<SyncPackets.Row> rows, Set<BlockPos> owned)
    {
        // The height must equal 2.3f exactly; a float rounded elsewhere fails this check.
        if (!LegPose.validLimit(maxYaw)) return false;
        // only the fixed height and at most 64 rows are accepted
        if (height != 2.3f || rows.size() > 64) return false;
        var seen = new HashSet<BlockPos>();
        for (var row : rows) {
            // A position appears at most once, since HashSet.add returns false for a repeat, and
            // each group must be from 0 to 3.
            if (!owned.contains(row.pos()) || !seen.add(row.pos())
                || row.group() < 0 || row.group() > 3) return false;
        }
        return true;
    }

    private SyncSettings() { }
}

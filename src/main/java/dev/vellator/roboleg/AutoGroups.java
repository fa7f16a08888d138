/*
 * Splits leg positions into left and right lanes around their average X/Z center and gives each
 * position a group number by alternating along its lane from front to back. An empty list yields
 * an empty map, because the averages fall back to 0.
 */
package dev.vellator.roboleg;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

public final class AutoGroups {

    public record Assignment(int group, boolean left) {}

    public static Map<BlockPos, Assignment> assign(final List<BlockPos> positions, final Direction facing) {
        final var centerX = positions.stream().mapToDouble(Vec3i::getX).average().orElse(0);
        final var centerZ = positions.stream().mapToDouble(Vec3i::getZ).average().orElse(0);
        final var right = facing.getClockWise();
        final var result = new HashMap<BlockPos, Assignment>();
        // A position whose offset projects negatively onto the clockwise direction is left; one
        // exactly on the center line counts as right.
        for (final var isLeft : new boolean[] { true, false }) {
            final var lane = positions.stream()
                .filter(pos -> ((pos.getX() - centerX) * right.getStepX()
                    + (pos.getZ() - centerZ) * right.getStepZ() < 0) == isLeft)
                // Frontmost first along the facing direction; ties broken by position.
                .sorted(Comparator.comparingDouble(
                    (BlockPos pos) -> -(pos.getX() * facing.getStepX() + pos.getZ() * facing.getStepZ()))
                    .thenComparingLong(BlockPos::asLong))
                .toList();
            for (var index = 0; index < lane.size(); index++) {
                result.put(lane.get(index),
                    new Assignment(isLeft ? index % 2 == 0 ? 3 : 2 : index % 2 == 0 ? 1 : 0, isLeft));
            }
        }
        return result;
    }

    private AutoGroups() {}
}

// Stand-in for Catnip's IPlacementHelper: finds where a held block item goes when used on a matching block.
package net.createmod.catnip.placement;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface IPlacementHelper {
    Predicate<ItemStack> getItemPredicate();

    Predicate<BlockState> getStatePredicate();

    PlacementOffset getOffset(Player player, Level world, BlockState state, BlockPos pos, BlockHitResult ray);

    default boolean matchesItem(ItemStack item) { return getItemPredicate().test(item); }

    default boolean matchesState(BlockState state) { return getStatePredicate().test(state); }

    /** The faces off the given axis, nearest to the hit location first. */
    static List<Direction> orderedByDistanceExceptAxis(BlockPos pos, Vec3 hit, Direction.Axis axis) {
        Vec3 centre = Vec3.atCenterOf(pos);
        return Arrays.stream(Direction.values())
                .filter(d -> d.getAxis() != axis)
                .sorted(Comparator.comparingDouble(d -> centre.add(Vec3.atLowerCornerOf(d.getNormal()).scale(0.5)).distanceToSqr(hit)))
                .toList();
    }
}

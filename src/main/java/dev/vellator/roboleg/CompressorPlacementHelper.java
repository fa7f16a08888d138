/*
 * Guides placing an intake compressor next to an engine controller, offering a ghost compressor
 * facing away from it. When a module is targeted, it walks forward through modules with the same
 * facing and axis, up to three blocks, to reach a matching controller. When an unlocked controller
 * is targeted, the clicked face sets the direction; a locked controller keeps its own facing.
 * Placement fails if the target chunk is unloaded, outside the world border or build height, or
 * not replaceable.
 */
package dev.vellator.roboleg;

import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Places an intake compressor in front of an engine controller, aimed at either the controller itself
 * or one of the modules in its row.
 */
public final class CompressorPlacementHelper implements IPlacementHelper {
    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> stack.getItem() instanceof BlockItem block && block.getBlock() instanceof IntakeCompressorBlock;
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> state.getBlock() instanceof EngineControllerBlock || state.getBlock() instanceof EngineModuleBlock;
    }

    @Override
    public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
        var facing = state.getValue(EngineFrame.FACING);
        var axis = state.getValue(EngineFrame.AXIS);
        var controller = pos;

        if (!(state.getBlock() instanceof EngineControllerBlock)) {
            // Walk forward along the module row, at most three blocks, to find its controller.
            boolean found = false;

            // The walk stops at the first block that is neither a matching controller nor a
            // matching module. For example, module, module, controller succeeds at step 3, while
            // any other block in between fails.
            for (int step = 1; step <= 3; step++) {
                var there = pos.relative(facing, step);
                // An unloaded chunk fails the placement rather than letting the walk guess what
                // lies beyond it.
                if (!level.hasChunkAt(there)) return PlacementOffset.fail();

                var it = level.getBlockState(there);
                if (it.getBlock() instanceof EngineControllerBlock && it.getValue(EngineFrame.FACING) == facing
                    && it.getValue(EngineFrame.AXIS) == axis) {
                    controller = there;

                    found = true;

                    break;
                }

                if (!(it.getBlock() instanceof EngineModuleBlock) || it.getValue(EngineFrame.FACING) != facing
                    || it.getValue(EngineFrame.AXIS) != axis)
                    break;
            }

            if (!found) return PlacementOffset.fail();
        } else if (!EnginePlacementHelper.locked(level, pos, state)) {
            // An unlocked controller takes the clicked face; a face along its axis falls back to the
            // nearest side off that axis.
            facing = ray.getDirection();

            // A face along the controller's axis cannot hold the compressor. The nearest face on
            // the other two axes, measured from the hit location, is used instead.
            if (facing.getAxis() == axis)
                facing = IPlacementHelper.orderedByDistanceExceptAxis(pos, ray.getLocation(), axis).getFirst();
        }

        var there = controller.relative(facing);
        if (!level.hasChunkAt(there) || !level.getWorldBorder().isWithinBounds(there) || level.isOutsideBuildHeight(there))
            return PlacementOffset.fail();

        if (!level.getBlockState(there).canBeReplaced()) return PlacementOffset.fail();

        var ghost = RoboLeg.INTAKE_COMPRESSOR.get().defaultBlockState().setValue(IntakeCompressorBlock.FACING,
            facing);

        // The same facing-set state is both placed and shown as the preview.
        return PlacementOffset.success(there, s -> ghost).withGhostState(ghost);
    }
}

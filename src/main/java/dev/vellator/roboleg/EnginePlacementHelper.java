/*
 * Lets a player holding an engine module extend a chain by right-clicking a controller or module,
 * placing the new module at the next free spot behind it. getOffset finds the chain's front: the
 * controller, or the frontmost matching module within three blocks. It counts matching modules
 * behind the front and picks the first replaceable block. It refuses once three modules are
 * counted, or when the target is unloaded, outside the world border or outside build height. use
 * is the right-click entry that chooses this helper or the intake compressor's.
 */
package dev.vellator.roboleg;

import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class EnginePlacementHelper implements IPlacementHelper {
	@Override public Predicate<ItemStack> getItemPredicate() {
		return stack -> {
			return stack.getItem() instanceof BlockItem item && item.getBlock() instanceof EngineModuleBlock;
		};
	}
	@Override public Predicate<BlockState> getStatePredicate() {
		return state -> state.getBlock() instanceof EngineModuleBlock || state.getBlock() instanceof EngineControllerBlock;
	}

	@Override public PlacementOffset getOffset(Player player, Level level, BlockState state,
	                                          BlockPos pos, BlockHitResult hit) {
		Direction facing = state.getValue(EngineFrame.FACING);
		Direction.Axis axis = state.getValue(EngineFrame.AXIS);
		int count = 0;
		BlockPos root = pos;
		// A module was clicked, so the walk goes forward along FACING, at most three blocks, to
		// the controller or the frontmost module in line.
		if (!(state.getBlock() instanceof EngineControllerBlock)) {
			count = 1;
			for (int i = 1; i <= 3; i++) {
				BlockPos check = pos.relative(facing, i);
				// An unloaded block in front leaves the chain's length unknown, so placement is
				// refused.
				if (!level.hasChunkAt(check))
					return PlacementOffset.fail();
				BlockState neighbour = level.getBlockState(check);
				if (neighbour.getBlock() instanceof EngineControllerBlock) {
					root = check;
					count = 0;
					break;
				}
				if (!(neighbour.getBlock() instanceof EngineModuleBlock) ||
					neighbour.getValue(EngineFrame.FACING) != facing ||
					neighbour.getValue(EngineFrame.AXIS) != axis)
					break;
				count++;
				root = check;
			}
		} else {
			// An unlocked controller can be re-aimed: the new module goes out of the clicked face,
			// and a click on a face along AXIS uses the nearest face across it. A locked
			// controller keeps its FACING.
			if (!locked(level, pos, state)) {
				Direction direction = hit.getDirection();
				if (direction.getAxis() == axis)
					direction = IPlacementHelper.orderedByDistanceExceptAxis(pos,
						hit.getLocation(), axis).getFirst();
				facing = direction.getOpposite();
			}
		}
		Direction back = facing.getOpposite();
		BlockPos target = root.relative(back);
		// The backward walk recounts from the root, so modules passed on the way forward are not
		// counted twice; a controller root starts at 0.
		if (level.getBlockState(root).getBlock() instanceof EngineModuleBlock)
			count = 1;
		// Example: a controller with two modules behind counts 2 and places a third. With three
		// modules, all three steps are taken up by modules and the method fails.
		for (int i = 0; i < 3; i++) {
			if (!level.hasChunkAt(target) || !level.getWorldBorder().isWithinBounds(target) ||
				level.isOutsideBuildHeight(target))
				return PlacementOffset.fail();
			BlockState next = level.getBlockState(target);
			if (next.getBlock() instanceof EngineModuleBlock &&
				next.getValue(EngineFrame.FACING) == facing &&
				next.getValue(EngineFrame.AXIS) == axis) {
				count++;
				target = target.relative(back);
				continue;
			}
			if (count >= 3 || !next.canBeReplaced())
				return PlacementOffset.fail();
			BlockState orientation = RoboLeg.ENGINE_MODULE.get().defaultBlockState()
				.setValue(EngineFrame.FACING, facing).setValue(EngineFrame.AXIS, axis);
			// The ghost preview and the placed block share one orientation.
			return PlacementOffset.success(target, ignored -> orientation).withGhostState(orientation);
		}
		return PlacementOffset.fail();
	}

	/**
	 * A controller's direction is fixed once it has a module chain, or when an intake compressor
	 * in front faces the same way.
	 */
	static boolean locked(Level level, BlockPos pos, BlockState state) {
		if (level.getBlockEntity(pos) instanceof EngineControllerEntity c && !c.chain().isEmpty())
			return true;
		BlockState front = level.getBlockState(pos.relative(state.getValue(EngineFrame.FACING)));
		return front.getBlock() instanceof IntakeCompressorBlock &&
			front.getValue(IntakeCompressorBlock.FACING) == state.getValue(EngineFrame.FACING);
	}

	/**
	 * Runs only for non-sneaking players who may build. An item the chosen helper does not accept
	 * passes to the block's default interaction, and a failed offset returns FAIL.
	 */
	static ItemInteractionResult use(ItemStack stack, BlockState state, Level level, BlockPos pos,
	                                 Player player, InteractionHand hand, BlockHitResult hit) {
		if (!player.isShiftKeyDown() && player.mayBuild()) {
			IPlacementHelper helper = PlacementHelpers.get(stack.getItem() instanceof
				BlockItem b && b.getBlock() instanceof IntakeCompressorBlock ?
				IntakeCompressorBlock.PLACEMENT_HELPER : EngineModuleBlock.PLACEMENT_HELPER);
			if (!helper.matchesItem(stack))
				return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
			PlacementOffset offset = helper.getOffset(player, level, state, pos, hit);
			if (!offset.isSuccessful())
				return ItemInteractionResult.FAIL;
			return offset.placeInWorld(level, (BlockItem)stack.getItem(), player, hand, hit);
		}
		return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}
}

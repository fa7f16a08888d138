/*
 * Lets a leg block carry another block as its shell. Right-clicking with an accepted block item
 * stores one of it in the LegEntity, a sneaking wrench takes it back off, and breaking the block
 * drops it. Shell changes happen on the server, which marks the entity changed and sends its data
 * to clients.
 */
package dev.vellator.roboleg;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/** Leg block that can take a full, solid block as its shell. */
public final class CopycatLegBlock extends LegBlock {
	CopycatLegBlock(BlockBehaviour.Properties properties) {super(properties);}

	/**
	 * Accepts only block items whose default state has no block entity, occludes, renders as a
	 * model and has a full collision shape at this position.
	 */
	static boolean accepts(ItemStack stack, Level level, BlockPos pos) {
		if (!(stack.getItem() instanceof BlockItem item)) return false;
		var shellState = item.getBlock().defaultBlockState();
		return !shellState.hasBlockEntity() && shellState.canOcclude() && shellState.getRenderShape() == RenderShape.MODEL
			&& shellState.isCollisionShapeFullBlock(level, pos);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		if (!accepts(stack, level, pos) || !player.mayBuild() || player.isSpectator())
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		if (!(level.getBlockEntity(pos) instanceof LegEntity leg)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		// Using the same item with the same components again counts as handled and consumes
		// nothing.
		if (ItemStack.isSameItemSameComponents(leg.shell, stack)) return ItemInteractionResult.SUCCESS;
		if (!level.isClientSide) {
			var old = leg.shell.copy();
			// Only one item is stored as the shell, whatever the stack size.
			leg.shell = stack.copyWithCount(1);
			// Creative players keep their stack and do not get the old shell back.
			if (!player.isCreative()) {
				stack.shrink(1);
				if (!old.isEmpty()) player.getInventory().placeItemBackInInventory(old);
			}
			leg.setChanged();
			leg.sendData();
			// Plays the new shell's place sound at reduced volume; passing a null player means
			// nobody nearby is left out, including the user.
			level.playSound(null, pos, leg.shellState().getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.6f, 1f);
		}
		// The client reports success too, so the hand swings without changing anything locally.
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
		var level = context.getLevel();
		var player = context.getPlayer();
		// With no shell, the wrench falls through to the normal leg behaviour.
		if (player == null || !(level.getBlockEntity(context.getClickedPos()) instanceof LegEntity leg) || leg.shell.isEmpty())
			return super.onSneakWrenched(state, context);
		if (!level.isClientSide) {
			var old = leg.shell.copy();
			leg.shell = ItemStack.EMPTY;
			// In creative mode the removed shell is discarded.
			if (!player.isCreative()) player.getInventory().placeItemBackInInventory(old);
			leg.setChanged();
			leg.sendData();
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	public List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
		// The shell drops alongside the leg's own drops.
		var drops = super.getDrops(state, builder);
		// The shell is only added when the loot context carries the leg's block entity.
		if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof LegEntity leg && !leg.shell.isEmpty())
			drops.add(leg.shell.copy());
		return drops;
	}
}

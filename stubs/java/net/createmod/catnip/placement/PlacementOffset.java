// Stand-in for Catnip's PlacementOffset: where a helper places a block, and placing it there.
package net.createmod.catnip.placement;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Holds a placement target, or a failure with no position, plus the state change applied to the
 * placed block's default state. The ghost state is a separate, mutable preview value.
 */
public class PlacementOffset {
    private final boolean success;
    private final BlockPos pos;
    private final Function<BlockState, BlockState> stateTransform;
    private BlockState ghostState;

    private PlacementOffset(boolean success, BlockPos pos, Function<BlockState, BlockState> stateTransform) {
        this.success = success;
        this.pos = pos;
        this.stateTransform = stateTransform;
    }

    public static PlacementOffset fail() { return new PlacementOffset(false, null, null); }

    public static PlacementOffset success(BlockPos pos, Function<BlockState, BlockState> stateTransform) {
        return new PlacementOffset(true, pos, stateTransform);
    }

    public PlacementOffset withGhostState(BlockState ghostState) {
        this.ghostState = ghostState;
        return this;
    }

    public boolean isSuccessful() { return success; }

    public BlockPos getBlockPos() { return pos; }

    public BlockState getGhostState() { return ghostState; }

    /** Places the item's block at the offset, calls setPlacedBy and takes one item from a survival player. */
    public ItemInteractionResult placeInWorld(Level level, BlockItem blockItem, Player player, InteractionHand hand, BlockHitResult ray) {
        if (!success || !level.getBlockState(pos).canBeReplaced()) return ItemInteractionResult.FAIL;
        // On the client this reports success without placing anything or using an item.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = stateTransform.apply(blockItem.getBlock().defaultBlockState());
        // Flag 3 both notifies neighbours and sends the change to clients; a refused set fails
        // before setPlacedBy runs.
        if (!level.setBlock(pos, state, 3)) return ItemInteractionResult.FAIL;
        BlockState placed = level.getBlockState(pos);
        placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        SoundType sound = placed.getSoundType();
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8f);
        if (!player.isCreative()) stack.shrink(1);
        return ItemInteractionResult.SUCCESS;
    }
}

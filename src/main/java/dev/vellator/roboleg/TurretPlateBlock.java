/*
 * A swivel bearing plate for turrets. It adds an aim-facing property, uses the turret plate block
 * entity, and shares one bearing part shape for outline, collision and support. Empty-hand use and
 * wrenching reach the owning bearing through the plate entity's parent link, and nothing is
 * forwarded when that link is null. Pick-block gives the turret item.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Top plate of a turret bearing; interactions and wrenching are forwarded to the bearing it belongs to.
 */
public class TurretPlateBlock extends SwivelBearingPlateBlock {


    public TurretPlateBlock(Properties properties) {
        super(properties);
        // This works because the Block constructor already called createBlockStateDefinition, so
        // AIM_FACING exists in the default state here.
        this.registerDefaultState(this.defaultBlockState().setValue(TurretBearingBlock.AIM_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TurretBearingBlock.AIM_FACING);
    }

    @Override
    public BlockEntityType<? extends SwivelBearingPlateBlockEntity> getBlockEntityType() {
        return RoboLeg.TURRET_PLATE_ENTITY.get();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same part shape is returned for collision and support too, so all three agree for
        // each FACING.
        return TurretBearingBlock.partShape(state.getValue(FACING), true);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A held item skips the block's use so the item's own use runs, while an empty hand falls
        // through to useWithoutItem.
        return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Players who may not build, such as those in adventure mode, get PASS and nothing is
        // forwarded.
        if (!player.mayBuild())
            return InteractionResult.PASS;
        // The bearing interaction runs only on the server. Both sides still return sidedSuccess:
        // SUCCESS on the client and CONSUME on the server.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TurretPlateAccess access
                && access.roboleg$parent() != null)
            TurretBearingBlock.interact(access.roboleg$parent(), player);

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Only a wrench on the front face or the top face acts; any other face passes. Unlike
        // useWithoutItem, turnFront is called on both sides.
        if (context.getClickedFace() != state.getValue(FACING) && context.getClickedFace() != Direction.UP)
            return InteractionResult.PASS;
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof TurretPlateAccess access
                && access.roboleg$parent() != null)
            TurretBearingBlock.turnFront(context.getLevel(), access.roboleg$parent().getBlockPos());

        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return TurretBearingBlock.partShape(state.getValue(FACING), true);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives the turret item, not a plate item.
        return RoboLeg.TURRET_ITEM.get().getDefaultInstance();
    }
}

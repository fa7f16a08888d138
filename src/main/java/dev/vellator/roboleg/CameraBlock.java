/*
 * Defines a directional camera block whose FACING is the face it is mounted on and whose VIEW
 * property stores a resting look direction, where 6 lets CameraPose.forward derive that direction
 * from the mount. Placement picks both values, a wrench cycles VIEW, the outline comes from
 * CameraPose.shape by FACING, and a CameraEntity holds the moving head.
 */
package dev.vellator.roboleg;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A camera mounted on a block face. Using a Wrench on it turns the direction it
 * rests looking along.
 */
public final class CameraBlock extends DirectionalBlock implements IBE<CameraEntity>, IWrenchable {
    /**
     * The {@link Direction} ordinal the camera rests looking along, or 6 to follow the mount.
     */
    public static final IntegerProperty VIEW = IntegerProperty.create("view", 0, 6);

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return simpleCodec(CameraBlock::new);
    }

    public CameraBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is mounted on a floor (UP) with VIEW following the mount.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(VIEW, 6));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, VIEW);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // On a floor or ceiling the camera is turned to face the placing player, because a
        // vertical mount would otherwise resolve to NORTH; on a wall it keeps VIEW 6 and looks
        // straight out from the wall.
        return defaultBlockState().setValue(FACING, context.getClickedFace()).setValue(VIEW,
                context.getClickedFace().getAxis().isVertical()
                        ? context.getHorizontalDirection().getOpposite().ordinal()
                        : 6);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return CameraPose.shape(state.getValue(FACING));
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Only the server writes the new state, while both sides report success. Stepping from the
        // resolved forward direction walks the six directions in ordinal order, e.g. NORTH
        // (ordinal 2) goes to SOUTH (3), and (x + 1) % 6 never yields 6, so a wrenched camera
        // stops following its mount.
        if (!context.getLevel().isClientSide)
            context.getLevel().setBlockAndUpdate(context.getClickedPos(),
                    state.setValue(VIEW, (CameraPose.forward(state).ordinal() + 1) % 6));
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public Class<CameraEntity> getBlockEntityClass() {
        return CameraEntity.class;
    }

    @Override
    public BlockEntityType<? extends CameraEntity> getBlockEntityType() {
        return RoboLeg.CAMERA_ENTITY.get();
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // The block entity is removed only when a different block replaces this one, so a state
        // change such as a wrench turn keeps it.
        if (!state.is(next.getBlock())) level.removeBlockEntity(pos);
        super.onRemove(state, level, pos, next, moving);
    }
}

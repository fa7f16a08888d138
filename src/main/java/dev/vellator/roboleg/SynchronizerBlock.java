/*
 * A Create kinetic block with a horizontal facing and two flags that pick one of three forms:
 * plain, wheel or bottom. In plain and wheel forms the single shaft face and the rotation axis
 * follow the facing; in bottom form they point down along Y and the block is half height.
 * Wrenching cycles the forms on the server, and when the shaft face moves it calls the block
 * entity's detachKinetics before writing the new state and attachKinetics after. A click without a
 * wrench asks the entity to open on the server, and ticking is handed to the entity's tick.
 */
package dev.vellator.roboleg;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SynchronizerBlock extends KineticBlock implements IBE<SynchronizerEntity>, IWrenchable {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Every check tests BOTTOM before WHEEL, so BOTTOM wins if both are set; the wrench cycle and
     * the variant item never set both.
     */
    public static final BooleanProperty WHEEL = BooleanProperty.create("wheel");
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");

    public SynchronizerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start in plain form facing north.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(WHEEL, false).setValue(BOTTOM, false));
    }

    @Override protected MapCodec<? extends Block> codec() { return simpleCodec(SynchronizerBlock::new); }
    /**
     * Example: plain or wheel form facing EAST turns on the X axis; bottom form always turns on Y,
     * whatever the facing.
     */
    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BOTTOM) ? Direction.Axis.Y : state.getValue(FACING).getAxis(); }
    /**
     * Only one face takes a shaft, for example EAST in plain form facing east and DOWN in any
     * bottom form.
     */
    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) { return face == (state.getValue(BOTTOM) ? Direction.DOWN : state.getValue(FACING)); }
    @Override public Class<SynchronizerEntity> getBlockEntityClass() { return SynchronizerEntity.class; }
    @Override public BlockEntityType<? extends SynchronizerEntity> getBlockEntityType() { return RoboLeg.SYNC_ENTITY.get(); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, WHEEL, BOTTOM); }
    /**
     * Placement keeps the default plain flags and takes only the player's horizontal direction;
     * the variant item sets the flags afterwards.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState().setValue(FACING, context.getHorizontalDirection()); }
    @Override public BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * A mirror is applied as the rotation that the mirror gives for the current facing.
     */
    @Override public BlockState mirror(BlockState state, Mirror mirror) { return rotate(state, mirror.getRotation(state.getValue(FACING))); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SynchronizerEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The level side is not checked, so the ticker runs wherever it is requested; any other
        // entity type gets null, so the cast only runs for this block's entity type.
        return type != RoboLeg.SYNC_ENTITY.get() ? null : (l,p,s,e) -> ((SynchronizerEntity) e).tick();
    }

    // Wrenching cycles plain -> wheel -> bottom -> plain; the shaft side changes when entering or leaving bottom.
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        if (!context.getLevel().isClientSide) {
            // Only the wheel to bottom and bottom to plain steps change BOTTOM; plain to wheel
            // keeps the same shaft face.
            BlockState next = state.getValue(BOTTOM)
                    ? state.setValue(BOTTOM, false).setValue(WHEEL, false)
                    : state.getValue(WHEEL)
                    ? state.setValue(WHEEL, false).setValue(BOTTOM, true)
                    : state.setValue(WHEEL, true);
            // The entity is looked up once, before the state changes, and that same reference is
            // used on both sides of the write.
            BlockEntity be = context.getLevel().getBlockEntity(context.getClickedPos());
            boolean reconnect = state.getValue(BOTTOM) != next.getValue(BOTTOM);
            // Detach runs while the old state and its old shaft face are still in the level;
            // attach runs only after the new state has been written.
            if (reconnect && be instanceof SynchronizerEntity brain) brain.detachKinetics();
            context.getLevel().setBlockAndUpdate(context.getClickedPos(), next);
            if (reconnect && be instanceof SynchronizerEntity brain) brain.attachKinetics();
        }
        // Both sides report the click as handled, with SUCCESS on the client and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block returns the item for the current form, testing bottom first, then wheel, then
        // plain.
        return (state.getValue(BOTTOM) ? RoboLeg.SYNC_C_ITEM.get() : state.getValue(WHEEL) ? RoboLeg.SYNC_B_ITEM.get() : RoboLeg.SYNC_ITEM.get()).getDefaultInstance();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The bottom form is the lower half of the block, 16 by 8 by 16 pixels; the other forms
        // use the inherited shape.
        return state.getValue(BOTTOM) ? Block.box(0.0, 0.0, 0.0, 16.0, 8.0, 16.0) : super.getShape(state, level, pos, context);
    }

    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision reuses the outline shape, so the bottom form also collides as a half-height
        // slab.
        return getShape(state, level, pos, context);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // With a wrench in either hand the click is passed on instead of being consumed here.
        if (AllItems.WRENCH.isIn(player.getMainHandItem()) || AllItems.WRENCH.isIn(player.getOffhandItem())) return InteractionResult.PASS;
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof SynchronizerEntity brain) {
            // The sneak state is passed to open as its second argument.
            brain.open(serverPlayer, player.isShiftKeyDown());
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

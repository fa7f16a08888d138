/*
 * Makes one end of a rotation-driven fluid hose, as a Create kinetic block whose state holds the
 * direction it points and whether this end is the outlet. Placement, rotation and mirroring only
 * change the direction. Wrench use is passed to the block entity: on an unlinked end it starts or
 * completes a pairing, and on a linked end it swaps the flow direction. Sneak-wrenching a linked
 * end unlinks it. Breaking or replacing the block with another block also unlinks it from its
 * partner.
 */
package dev.vellator.roboleg;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidHoseBlock extends KineticBlock implements IBE<FluidHoseEntity>, IWrenchable {
    /**
     * The end points this way, and the shaft input sits on the opposite side.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Written only by the block entity when a link is made or reversed, and false on a fresh
     * placement.
     */
    public static final BooleanProperty OUTLET = BooleanProperty.create("outlet");

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(FluidHoseBlock::new);
    }

    public FluidHoseBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(OUTLET, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OUTLET);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The end points away from the clicked surface, and OUTLET keeps its default of false.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction side) {
        // Rotation is taken only from the back face: an end facing UP takes its shaft from DOWN.
        return side == state.getValue(FACING).getOpposite();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING is turned, so the outlet flag survives structure rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Without a player who may build, PASS leaves the click to other handling.
        if (context.getPlayer() == null || !context.getPlayer().mayBuild()) {
            return InteractionResult.PASS;
        }
        // The change runs on the server only. The first click on an unlinked end stores it as the
        // pending anchor, and a click on a second end links the two.
        if (!context.getLevel().isClientSide
                && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof FluidHoseEntity hose) {
            if (hose.linked()) {
                hose.reverse();
            } else {
                hose.select(context.getPlayer());
            }
        }
        // Both sides report success, and the client result does no work.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // Only linked hoses are caught here, and unlinked ones fall through to the parent's
        // sneak-wrench handling. The client still returns success for a linked hose, even though
        // the disconnect and the message run only on the server.
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof FluidHoseEntity hose && hose.linked()) {
            if (!context.getLevel().isClientSide && context.getPlayer() != null && context.getPlayer().mayBuild()) {
                hose.disconnect();
                context.getPlayer().displayClientMessage(Component.translatable("message.roboleg.hose.disconnected"), true);
            }
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        return super.onSneakWrenched(state, context);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Same-block changes such as flipping OUTLET through setBlockAndUpdate also pass through
        // here, so the block check keeps a flow reversal from breaking the link.
        if (!state.is(replacement.getBlock())
                && !level.isClientSide
                && level.getBlockEntity(pos) instanceof FluidHoseEntity hose) {
            hose.disconnect();
        }
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each shape is a 12×12 pixel cross-section, 9 pixels deep, against the back face. For UP
        // it spans y 0–9, and for DOWN it spans y 7–16.
        return switch (state.getValue(FACING)) {
            case DOWN -> Block.box(2, 7, 2, 14, 16, 14);
            case NORTH -> Block.box(2, 2, 7, 14, 14, 16);
            case SOUTH -> Block.box(2, 2, 0, 14, 14, 9);
            case EAST -> Block.box(0, 2, 2, 9, 14, 14);
            case WEST -> Block.box(7, 2, 2, 16, 14, 14);
            default -> Block.box(2, 0, 2, 14, 9, 14);
        };
    }

    @Override
    public Class<FluidHoseEntity> getBlockEntityClass() {
        return FluidHoseEntity.class;
    }

    @Override
    public BlockEntityType<? extends FluidHoseEntity> getBlockEntityType() {
        return RoboLeg.FLUID_HOSE_ENTITY.get();
    }
}

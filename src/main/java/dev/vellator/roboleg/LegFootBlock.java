/*
 * A plain full-cube foot block with a single six-way FACING property that names its sole.
 * Placement points the sole away from the clicked block. Rotation and mirroring remap FACING
 * through vanilla, which also keeps wrench and structure turns consistent. Other code reads the
 * sole through sole instead of touching the property.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The full-cube foot that ends a block-built leg. FACING points at its sole, and a wrench turns it.
 */
public final class LegFootBlock extends Block implements IWrenchable {
    /**
     * All six directions are allowed, so a foot can stand on a floor, hang from a ceiling or sit
     * on a wall.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public LegFootBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Default sole faces down, the way a foot stands on the ground.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.DOWN));
    }

    /** The face of the foot that is its sole. */
    public static Direction sole(final BlockState state) {
        // Reads FACING directly, so it holds for every state of this block and for no other block.
        return state.getValue(FACING);
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The sole faces away from the block clicked, so a foot hung under a shin stands on its
        // bottom face.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        // Vanilla rotation turns horizontal directions about the vertical axis. For example, NORTH
        // under CLOCKWISE_90 becomes EAST, and an UP or DOWN sole never changes.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        // Vanilla mirroring only swaps horizontal directions, so a vertical sole is kept.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}

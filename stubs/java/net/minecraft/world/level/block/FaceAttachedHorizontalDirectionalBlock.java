// Stand-in for Minecraft's FaceAttachedHorizontalDirectionalBlock: a block fixed to a floor, wall or ceiling.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class FaceAttachedHorizontalDirectionalBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    protected FaceAttachedHorizontalDirectionalBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the clicked face is tried. Minecraft tries the player's nearest looking directions
        // in turn and keeps the first placement that can survive.
        Direction clicked = context.getClickedFace();
        BlockState state = defaultBlockState();
        if (clicked == Direction.UP)
            state = state.setValue(FACE, AttachFace.FLOOR).setValue(FACING, context.getHorizontalDirection());
        else if (clicked == Direction.DOWN)
            state = state.setValue(FACE, AttachFace.CEILING).setValue(FACING, context.getHorizontalDirection());
        else
            state = state.setValue(FACE, AttachFace.WALL).setValue(FACING, clicked);
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction towards = getConnectedDirection(state).getOpposite();
        BlockPos support = pos.relative(towards);
        // Any non-empty support shape counts here, while Minecraft needs a sturdy face.
        return !level.getBlockState(support).getBlockSupportShape(level, support).isEmpty();
    }

    protected static Direction getConnectedDirection(BlockState state) {
        return switch (state.getValue(FACE)) {
            case CEILING -> Direction.DOWN;
            case FLOOR -> Direction.UP;
            default -> state.getValue(FACING);
        };
    }
}

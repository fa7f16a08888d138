/*
 * Maps block-local model coordinates into an engine block's orientation, given by FACING and a
 * perpendicular up AXIS, and rotates that orientation for wrenching.
 */
package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

/** The block-relative coordinate frame of engine blocks. */
final class EngineFrame {
    static final DirectionProperty FACING = BlockStateProperties.FACING;
    static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    /**
     * Rebuilds the frame as right, up and back unit vectors about the block centre. With FACING
     * north and AXIS Y, up is +Y, back is +Z and right is +X, so points map to themselves. AXIS
     * must differ from FACING's axis, or right becomes zero.
     */
    static Vec3 transform(BlockState state, Vec3 point) {
        Vec3 up = Vec3.atLowerCornerOf(
                Direction.get(Direction.AxisDirection.POSITIVE, state.getValue(AXIS)).getNormal());
        Vec3 back = Vec3.atLowerCornerOf(state.getValue(FACING).getOpposite().getNormal());
        Vec3 right = up.cross(back);
        return new Vec3(0.5, 0.5, 0.5)
                .add(right.scale(point.x - 0.5))
                .add(up.scale(point.y - 0.5))
                .add(back.scale(point.z - 0.5));
    }

    static BlockState rotate(
            BlockState state, Direction face) {
        // Both the facing and the positive end of the up axis turn clockwise about the clicked
        // face's axis. Only the axis of up is stored back, so its sign is dropped.
        Direction f = state.getValue(FACING).getClockWise(face.getAxis());
        Direction up = Direction.get(Direction.AxisDirection.POSITIVE, state.getValue(AXIS)).getClockWise(face.getAxis());
        return state.setValue(FACING, f).setValue(AXIS, up.getAxis());
    }

    static Direction.Axis upFor(Direction f) {
        // Chooses an up axis perpendicular to f: Z for vertical facings, Y for all others.
        return f.getAxis() == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
    }

    private EngineFrame() {}
}

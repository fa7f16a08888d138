/*
 * Each instance places one aiming-control value box on a single side of a turret bearing or aim
 * hinge. `side` builds a "front" and a "right" vector from the block state and maps each control
 * to one of them. `isSideActive` compares against that side. `getLocalOffset` then moves the box a
 * fixed depth into the block along the facing axis.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class AimingControlBox extends ValueBoxTransform.Sided {
    private final Control control;

    enum Control { RETURN, SPEED, MINIMUM, MAXIMUM, REST, REST_1, REST_2, REST_3 }

    AimingControlBox(Control control) { this.control = control; }
    @Override protected Vec3 getSouthLocation() { return new Vec3(.5,.5,1.01); }

    /**
     * Example: a non-hinge state facing UP with aim facing NORTH has front (0,0,-1) and right =
     * (0,1,0)×(0,0,-1) = (-1,0,0), so MAXIMUM lands on WEST.
     */
    static Direction side(BlockState state, Control control) {
        var facing = state.getValue(TurretBearingBlock.FACING);
        // Hinge states take their front from the hinge frame, vertical bearings from their aim
        // facing, and horizontal bearings from world up.
        Vec3 front = state.hasProperty(AimHingeBlock.TURN)
            ? HingeFrame.of(state).front()
            : facing.getAxis() == Direction.Axis.Y
                ? Vec3.atLowerCornerOf(state.getValue(TurretBearingBlock.AIM_FACING).getNormal())
                : new Vec3(0,1,0);
        Vec3 right = Vec3.atLowerCornerOf(facing.getNormal()).cross(front);
        var outward = switch (control) {
            case RETURN -> front;
            case SPEED -> front.scale(-1);
            case MINIMUM -> right.scale(-1);
            case MAXIMUM -> right;
            case REST, REST_1 -> right;
            case REST_2 -> front;
            case REST_3 -> right.scale(-1);
        };
        return Direction.getNearest(outward.x, outward.y, outward.z);
    }

    @Override protected boolean isSideActive(BlockState state, Direction side) {
        // REST is shown on all four sides perpendicular to the facing axis; every other control is
        // shown on exactly one side.
        if (control == Control.REST) return side.getAxis() != state.getValue(TurretBearingBlock.FACING).getAxis();
        return side == side(state, control);
    }

    @Override public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        Vec3 base = super.getLocalOffset(level, pos, state);
        Direction facing = state.getValue(TurretBearingBlock.FACING);
        // Along the facing axis the box sits 3/16 in from the face opposite the facing: x = 3/16
        // for EAST, 13/16 for WEST.
        double inset = facing.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 3 / 16.0 : 13 / 16.0;
        return switch (facing.getAxis()) {
            case X -> new Vec3(inset, base.y, base.z);
            case Y -> new Vec3(base.x, inset, base.z);
            case Z -> new Vec3(base.x, base.y, inset);
        };
    }
}

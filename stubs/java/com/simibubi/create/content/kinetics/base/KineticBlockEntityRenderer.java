// Stand-in for Create's KineticBlockEntityRenderer helpers: the shaft angle of a turning block.
package com.simibubi.create.content.kinetics.base;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class KineticBlockEntityRenderer {
    private KineticBlockEntityRenderer() {}

    /** The angle in radians of a shaft turning at the block entity's speed: 0.3 degrees per tick per rpm (one turn a minute at 1 rpm). */
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        Level level = be.getLevel();
        // This stub uses whole game ticks, so the angle changes once per tick; Create uses render
        // time with partial ticks.
        float time = level == null ? 0 : level.getGameTime();
        float offset = getRotationOffsetForPosition(be, pos, axis);
        return ((time * be.getSpeed() * 3f / 10 + offset) % 360) / 180 * (float) Math.PI;
    }

    /** Degrees that keep the teeth of neighbouring shafts in step: every other block along the axis plane is turned half a step. */
    public static float getRotationOffsetForPosition(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        int sum = axis == Direction.Axis.X ? pos.getY() + pos.getZ() : axis == Direction.Axis.Y ? pos.getX() + pos.getZ() : pos.getX() + pos.getY();
        return Math.floorMod(sum, 2) == 0 ? 22.5f : 0;
    }

    public static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be, Direction.Axis axis, float angle, int light) {
        return buffer.light(light).rotateCentered(angle, axis);
    }
}

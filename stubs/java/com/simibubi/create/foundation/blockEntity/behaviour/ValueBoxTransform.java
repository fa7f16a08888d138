// Stand-in for Create's ValueBoxTransform: where a value box sits on a block and how it is turned.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class ValueBoxTransform {
    protected float scale = 0.5f;

    public abstract Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state);

    public abstract void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms);

    /**
     * Always true here, while Create's base check is false for an air state or a null offset.
     */
    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) { return true; }

    /** A box placed on one side of the block at a time, mirrored from its south location. */
    public abstract static class Sided extends ValueBoxTransform {
        protected Direction direction = Direction.UP;

        public Sided fromSide(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Direction getSide() { return direction; }

        protected abstract Vec3 getSouthLocation();

        protected boolean isSideActive(BlockState state, Direction direction) { return true; }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            Vec3 south = getSouthLocation().subtract(0.5, 0.5, 0.5);
            Vec3 turned = switch (direction) {
                case SOUTH -> south;
                case NORTH -> new Vec3(-south.x, south.y, -south.z);
                case EAST -> new Vec3(south.z, south.y, -south.x);
                case WEST -> new Vec3(-south.z, south.y, south.x);
                case UP -> new Vec3(south.x, south.z, -south.y);
                case DOWN -> new Vec3(south.x, -south.z, south.y);
            };
            return turned.add(0.5, 0.5, 0.5);
        }

        @Override
        public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
            float yRot = AngleHelper.horizontalAngle(direction) + 180;
            float xRot = direction == Direction.UP ? 90 : direction == Direction.DOWN ? 270 : 0;
            ms.mulPose(Axis.YP.rotationDegrees(yRot));
            ms.mulPose(Axis.XP.rotationDegrees(xRot));
        }

        @Override
        public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) {
            return isSideActive(state, direction);
        }
    }
}

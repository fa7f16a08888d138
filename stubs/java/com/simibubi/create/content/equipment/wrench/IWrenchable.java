// Stand-in for Create's IWrenchable: a block that the wrench rotates, or removes when sneaking.
package com.simibubi.create.content.equipment.wrench;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public interface IWrenchable {
    /** Turns the block about the clicked face; kinetic blocks leave and rejoin their network around the change. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        if (rotated == state || !rotated.canSurvive(level, pos)) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof KineticBlockEntity kinetic) kinetic.detachKinetics();
        // This stub plays no sound; Create plays a rotate sound after the state changes.
        level.setBlock(pos, rotated, 3);
        if (be instanceof KineticBlockEntity kinetic && !kinetic.isRemoved()) kinetic.attachKinetics();
        return InteractionResult.SUCCESS;
    }

    /** Takes the block away; a player not in creative receives its drops. */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (player != null && !player.isCreative())
            Block.getDrops(state, server, pos, level.getBlockEntity(pos), player, context.getItemInHand())
                    .forEach(stack -> player.getInventory().placeItemBackInInventory(stack));
        // This stub plays no sound; Create plays a removal sound after the block is destroyed.
        level.destroyBlock(pos, false);
        return InteractionResult.SUCCESS;
    }

    default BlockState getRotatedBlockState(BlockState state, Direction targetedFace) {
        Direction.Axis about = targetedFace.getAxis();
        if (state.hasProperty(BlockStateProperties.FACING)) {
            Direction facing = state.getValue(BlockStateProperties.FACING);
            return facing.getAxis() == about ? state : state.setValue(BlockStateProperties.FACING, facing.getClockWise(about));
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            if (about != Direction.Axis.Y) return state;
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING, state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise());
        }
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
            if (axis == about) return state;
            for (Direction.Axis other : Direction.Axis.values())
                if (other != axis && other != about) return state.setValue(BlockStateProperties.AXIS, other);
        }
        return state;
    }
}

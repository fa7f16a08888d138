/*
 * A horizontally facing kinetic block, backed by a HoverEntity, whose single shaft sits on its
 * FACING side. Placement turns it toward the block it was set against, and rotating or mirroring
 * only changes FACING. An empty-hand use on the server either opens the module network
 * controller's screen or shows a status line built from the entity's last gap, target gap, speed
 * and load.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public class HoverBlock extends KineticBlock implements IBE<HoverEntity>, IWrenchable {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public HoverBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction side = ctx.getClickedFace();
        // Clicking a horizontal face makes the block face back toward the clicked block. For
        // example, clicking the east face gives side EAST and FACING WEST, so the shaft points
        // into the supporting block. Clicks on the top or bottom fall back to the player's
        // horizontal look direction.
        Direction facing = side.getAxis().isHorizontal() ? side.getOpposite() : ctx.getHorizontalDirection();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // FACING only holds horizontal directions, so the rotation axis is always X or Z.
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the FACING side connects a shaft; the opposite side does not.
        return face == state.getValue(FACING);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the rotation it applies to the current facing, so rotate does
        // the work.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // All the work happens on the server; the client just falls through to sidedSuccess below.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HoverEntity hover) {
            SynchronizerEntity controller = ModuleNetwork.controller(hover);
            // Sneaking, having no controller or not being a ServerPlayer all skip the controller
            // screen and show this block's own status instead.
            if (controller != null && !player.isShiftKeyDown()
                    && player instanceof ServerPlayer serverPlayer) {
                controller.open(serverPlayer, true);
                return InteractionResult.SUCCESS;
            }
            double gap = hover.lastGap;
            double load = hover.lastLoad;
            // A negative gap or load prints a dash. Load is shown as a rounded percent (0.456
            // becomes 46%). Speed is shown as its rounded absolute value, and Locale.ROOT keeps
            // the decimal point a period. Passing true sends the line to the action bar.
            player.displayClientMessage(Component.translatable("message.roboleg.hover_status",
                    gap < 0 ? "—" : String.format(Locale.ROOT, "%.1f", gap),
                    String.format(Locale.ROOT, "%.1f", hover.targetGap()),
                    Math.round(Math.abs(hover.getSpeed())),
                    load < 0 ? "—" : Math.round(load * 100) + "%"), true);
        }
        // Returns SUCCESS on the client and CONSUME on the server, including after the status
        // message.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Class<HoverEntity> getBlockEntityClass() {
        return HoverEntity.class;
    }

    @Override
    public BlockEntityType<? extends HoverEntity> getBlockEntityType() {
        return RoboLeg.HOVER_ENTITY.get();
    }
}

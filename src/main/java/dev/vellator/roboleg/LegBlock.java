/*
 * Defines the leg block, a kinetic block that faces one of four horizontal directions and takes
 * its shaft face, and so its rotation axis, from shaftFace. Placement, rotation and mirroring
 * change FACING alone. A plain use on the server runs in a fixed order: yaw box check, chain
 * assembly, problem report, controller screen, then phase toggle and settings message.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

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

/**
 * The leg block: a horizontally facing kinetic block with its shaft on the facing side.
 */
public class LegBlock extends KineticBlock implements IBE<LegEntity>, IWrenchable {
    /**
     * Limited to the four horizontal directions, so a plain leg's shaft never points up or down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public LegBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext ctx) {
        // Clicking a side face sets FACING to its opposite, back toward the clicked block:
        // clicking a block's east face gives WEST. A top or bottom face falls back to the player's
        // horizontal facing.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace().getAxis().isHorizontal()
            ? ctx.getClickedFace().getOpposite() : ctx.getHorizontalDirection());
    }

    /**
     * The rotation axis and the shaft check both go through this method, so an override such as
     * LegComputerBlock's moves all of them together.
     */
    public Direction shaftFace(final BlockState state) {
        return state.getValue(FACING);
    }

    @Override
    public Direction.Axis getRotationAxis(final BlockState state) {
        return shaftFace(state).getAxis();
    }

    @Override
    public boolean hasShaftTowards(final LevelReader level, final BlockPos pos, final BlockState state, final Direction face) {
        // Only the shaft face connects; the opposite face on the same axis does not.
        return face == shaftFace(state);
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring is turned into a rotation of the facing: a left-right mirror turns NORTH by
        // 180 degrees to SOUTH and leaves EAST as it is.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
        // A plain click on the yaw box face is left to the box, except on the computer.
        if (!(state.getBlock() instanceof LegComputerBlock)
                && hit.getDirection() == LegYawBehaviour.boxFace(state) && !player.isShiftKeyDown()) {
            // PASS leaves the click to the yaw box; sneaking or the computer block skips this.
            return InteractionResult.PASS;
        }
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof LegEntity leg) {
            // A built leg first tries to assemble its chain, then reports what stops it.
            if (leg.blockBuilt() && !player.isShiftKeyDown() && leg.startChainAssembly()) {
                player.displayClientMessage(Component.translatable("message.roboleg.leg_assembling"), true);
                return InteractionResult.SUCCESS;
            }
            // A non-null problem is a key suffix added to the message prefix; with none, the click
            // goes on below.
            if (leg.blockBuilt() && !player.isShiftKeyDown() && LegChain.problem(leg) instanceof String problem) {
                player.displayClientMessage(Component.translatable("message.roboleg." + problem), true);
                return InteractionResult.SUCCESS;
            }
            // On a sub-level with a controller, open the controller's screen; otherwise toggle the
            // phase (unless sneaking) and show the leg's settings.
            if (player instanceof ServerPlayer serverPlayer
                && Sable.HELPER.getContaining(leg) instanceof ServerSubLevel sub) {
                final SynchronizerEntity brain = ModuleNetwork.controller(leg);
                // With no controller, the click falls through to the phase toggle and settings
                // message.
                if (brain != null) {
                    brain.open(serverPlayer, true);
                    return InteractionResult.SUCCESS;
                }
            }
            // Sneaking skips assembly, the problem report and this toggle, but still shows the
            // settings.
            if (!player.isShiftKeyDown()) leg.togglePhase();
            // Offset 0 shows A, any other offset B; Locale.ROOT keeps a dot as the decimal
            // separator.
            player.displayClientMessage(Component.translatable("message.roboleg.settings",
                leg.phaseOffset == 0 ? "A" : "B", String.format(Locale.ROOT, "%.1f", LegGeometry.HEIGHT),
                Component.translatable(leg.mirrored ? "tooltip.roboleg.left" : "tooltip.roboleg.right")), true);
        }
        // The client skips the block above and gets SUCCESS here; the server gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Class<LegEntity> getBlockEntityClass() {
        return LegEntity.class;
    }

    @Override
    public BlockEntityType<? extends LegEntity> getBlockEntityType() {
        return RoboLeg.LEG_ENTITY.get();
    }

}

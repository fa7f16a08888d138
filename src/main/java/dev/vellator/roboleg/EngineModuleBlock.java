/*
 * Defines the engine module block: a kinetic block whose shaft runs along its FACING axis, with
 * AXIS as its up direction and END marking the last module. Placement lines a module up against a
 * controller or an existing module. setPlacedBy can then turn an empty controller toward the new
 * module. Item use is handled by EnginePlacementHelper and wrench rotation by EngineFrame, and
 * removing the block stops its entity.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.createmod.catnip.placement.PlacementHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class EngineModuleBlock extends KineticBlock implements IBE<EngineModuleEntity>, IWrenchable {
    /**
     * Registered once when the class loads; the returned int identifies the helper in Create's
     * placement helper registry.
     */
    public static final int PLACEMENT_HELPER = PlacementHelpers.register(new EnginePlacementHelper());
    public static final BooleanProperty END =
            BooleanProperty.create("end");

    public EngineModuleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New modules default to facing north with up along Y and marked as an end; placement
        // never changes END.
        registerDefaultState(defaultBlockState().setValue(EngineFrame.FACING, Direction.NORTH)
                .setValue(EngineFrame.AXIS, Direction.Axis.Y).setValue(END, true));
    }

    @Override
    protected void createBlockStateDefinition(
            StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(EngineFrame.FACING, EngineFrame.AXIS, END);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The fallback facing points back toward the placer.
        Direction f = context.getNearestLookingDirection().getOpposite();
        // Reads the block the player clicked, which lies behind the clicked face.
        BlockState adjacent = context.getLevel()
                .getBlockState(context.getClickedPos().relative(context.getClickedFace().getOpposite()));
        // Against a controller, the module faces into it and copies its up axis, unless the
        // clicked face lies on that axis. Clicking the top of a controller whose AXIS is Y falls
        // through to the later cases.
        if (adjacent.getBlock() instanceof EngineControllerBlock
                && context.getClickedFace().getAxis() != adjacent.getValue(EngineFrame.AXIS)) {
            return defaultBlockState().setValue(EngineFrame.FACING, context.getClickedFace().getOpposite())
                    .setValue(EngineFrame.AXIS, adjacent.getValue(EngineFrame.AXIS));
        }
        // Against another module, the orientation is copied so the chain continues in a straight
        // line.
        if (adjacent.getBlock() instanceof EngineModuleBlock) {
            return defaultBlockState().setValue(EngineFrame.FACING, adjacent.getValue(EngineFrame.FACING))
                    .setValue(EngineFrame.AXIS, adjacent.getValue(EngineFrame.AXIS));
        }
        // upFor keeps AXIS perpendicular to FACING, as EngineFrame.transform needs.
        return defaultBlockState().setValue(EngineFrame.FACING, f).setValue(EngineFrame.AXIS, EngineFrame.upFor(f));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server adjusts the controller; setBlockAndUpdate sends the new state to
        // clients.
        if (level.isClientSide) return;
        var neighborPos = pos.relative(state.getValue(EngineFrame.FACING));
        // A controller in front with an empty chain and the same up axis is turned to share this
        // module's facing, so it lines up with its first module.
        if (level.getBlockEntity(neighborPos) instanceof EngineControllerEntity owner
                && owner.chain().isEmpty()
                && owner.getBlockState().getValue(EngineFrame.AXIS) == state.getValue(EngineFrame.AXIS)) {
            level.setBlockAndUpdate(neighborPos, owner.getBlockState().setValue(
                    EngineFrame.FACING, state.getValue(EngineFrame.FACING)));
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand,
            BlockHitResult hit) {
        // All item use is delegated to the placement helper, including placing further modules by
        // clicking this one.
        return EnginePlacementHelper.use(stack, state, level, pos, player, hand, hit);
    }

    /**
     * Rotation runs along FACING's axis; shafts connect at both ends of that axis and on no other
     * side.
     */
    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(EngineFrame.FACING).getAxis(); }
    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos,
                                             BlockState state, Direction direction) {
        return direction.getAxis() == getRotationAxis(state);
    }
    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction face) {
        // Wrenching rotates FACING and AXIS together, so they stay perpendicular.
        return EngineFrame.rotate(state, face);
    }
    @Override public Class<EngineModuleEntity> getBlockEntityClass() { return EngineModuleEntity.class; }
    @Override public BlockEntityType<? extends EngineModuleEntity> getBlockEntityType() { return RoboLeg.ENGINE_MODULE_ENTITY.get(); }
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Stopping only when the block type changes means state-only updates, such as a wrench
        // rotation, do not stop the engine.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof EngineModuleEntity e) e.stop();
        super.onRemove(state, level, pos, next, moving);
    }
}

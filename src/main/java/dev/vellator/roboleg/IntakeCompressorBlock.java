/*
 * A directional kinetic block, backed by an IntakeCompressorEntity, whose shaft is on its back
 * face, opposite FACING. Placed against an EngineControllerBlock, it copies that controller's
 * facing; otherwise it faces back toward the player's nearest look direction. After placement on
 * the server, a controller behind it whose chain is empty is turned to match the compressor.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.createmod.catnip.placement.PlacementHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class IntakeCompressorBlock extends DirectionalKineticBlock
        implements IBE<IntakeCompressorEntity>, IWrenchable {
    /**
     * Registering CompressorPlacementHelper when the class initializes yields the helper id stored
     * here.
     */
    public static final int PLACEMENT_HELPER = PlacementHelpers.register(new CompressorPlacementHelper());

    public IntakeCompressorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Stepping from the placement position against the clicked face gives the block that was
        // clicked. For example, clicking the north face of a controller at (0,64,0) places the
        // compressor at (0,64,-1), and behind is (0,64,0).
        BlockPos behind = context.getClickedPos().relative(context.getClickedFace().getOpposite());
        BlockState supported = context.getLevel().getBlockState(behind);
        Direction facing = supported.getBlock() instanceof EngineControllerBlock
                ? supported.getValue(EngineFrame.FACING)
                : context.getNearestLookingDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        if (level.isClientSide) {
            return;
        }
        // The controller position is on the compressor's shaft side. It is only turned when its
        // chain is empty.
        BlockPos controllerPosition = position.relative(state.getValue(FACING).getOpposite());
        if (level.getBlockEntity(controllerPosition) instanceof EngineControllerEntity controller
                && controller.chain().isEmpty()) {
            level.setBlockAndUpdate(controllerPosition,
                    controller.getBlockState().setValue(EngineFrame.FACING, state.getValue(FACING)));
        }
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos position,
                                   BlockState state, Direction face) {
        // The shaft connects only on the back face, opposite FACING.
        return face == state.getValue(FACING).getOpposite();
    }

    @Override
    public Class<IntakeCompressorEntity> getBlockEntityClass() {
        return IntakeCompressorEntity.class;
    }

    @Override
    public BlockEntityType<? extends IntakeCompressorEntity> getBlockEntityType() {
        return RoboLeg.INTAKE_COMPRESSOR_ENTITY.get();
    }
}

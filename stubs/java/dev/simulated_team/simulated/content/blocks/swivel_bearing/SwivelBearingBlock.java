// Stand-in for Simulated's swivel bearing block: a directional kinetic block that turns a sub-level on a plate in front of it.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SwivelBearingBlock extends DirectionalKineticBlock implements IBE<SwivelBearingBlockEntity>, IWrenchable {
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");

    /** The stock bearing's block-entity type; subclasses name their own. */
    private static BlockEntityType<SwivelBearingBlockEntity> type;

    public SwivelBearingBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(ASSEMBLED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ASSEMBLED);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    /** The shaft enters at the back. */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face == state.getValue(FACING).getOpposite();
    }

    /** How the bearing's second kinetic part, the cog that turns the plate, connects: like the bearing. */
    public IRotate getExtraKineticsRotationConfiguration() {
        return this;
    }

    @Override
    public Class<SwivelBearingBlockEntity> getBlockEntityClass() {
        return SwivelBearingBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SwivelBearingBlockEntity> getBlockEntityType() {
        if (type == null) type = BlockEntityType.Builder.of(SwivelBearingBlockEntity::new, this).build(null);
        return type;
    }

    /** Breaking an assembled bearing takes its plate with it; the carried sub-level stays as it is. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SwivelBearingBlockEntity bearing)
            bearing.destroyPlate();
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

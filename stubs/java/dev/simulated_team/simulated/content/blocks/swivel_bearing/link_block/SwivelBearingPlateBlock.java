// Stand-in for Simulated's swivel plate block (the link block), facing like its bearing.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A plain block with a FACING property and a lazily built block-entity type; when it is replaced
 * by a different block, its block entity tears down the bearing it belongs to.
 */
public class SwivelBearingPlateBlock extends Block implements IBE<SwivelBearingPlateBlockEntity>, IWrenchable {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    private static BlockEntityType<SwivelBearingPlateBlockEntity> type;

    public SwivelBearingPlateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    @Override
    public Class<SwivelBearingPlateBlockEntity> getBlockEntityClass() {
        return SwivelBearingPlateBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SwivelBearingPlateBlockEntity> getBlockEntityType() {
        if (type == null) type = BlockEntityType.Builder.of(SwivelBearingPlateBlockEntity::new, this).build(null);
        return type;
    }

    /** A broken plate tears its bearing down. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SwivelBearingPlateBlockEntity plate)
            plate.destroyBearing();
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

// Stand-in for Simulated's auger shaft block: a kinetic shaft that holds the items it moves.
package dev.simulated_team.simulated.content.blocks.auger_shaft;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kinetic pillar turning about its AXIS, taking shafts on both faces of that axis; its
 * block-entity type is built lazily, once.
 */
public class AugerShaftBlock extends RotatedPillarKineticBlock implements IBE<AugerShaftBlockEntity> {
    private static BlockEntityType<AugerShaftBlockEntity> type;

    public AugerShaftBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(AXIS);
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() == state.getValue(AXIS);
    }

    @Override
    public Class<AugerShaftBlockEntity> getBlockEntityClass() {
        return AugerShaftBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends AugerShaftBlockEntity> getBlockEntityType() {
        if (type == null) type = BlockEntityType.Builder.of(AugerShaftBlockEntity::new, this).build(null);
        return type;
    }
}

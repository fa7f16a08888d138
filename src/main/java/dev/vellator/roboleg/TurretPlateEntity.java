/*
 * The block entity for a turret plate. The public constructor uses the registered turret plate
 * type. The protected one accepts any type, so subclasses can supply their own.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TurretPlateEntity extends SwivelBearingPlateBlockEntity {
    public TurretPlateEntity(BlockPos pos, BlockState state) {
        this(RoboLeg.TURRET_PLATE_ENTITY.get(), pos, state);
    }

    /**
     * The raw cast lets a wildcard type reach the parent constructor, whose parameter is typed
     * more narrowly.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected TurretPlateEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType) type, pos, state);
    }

}

/*
 * A turret bearing block that differs from its parent only in creating the leg bearing entity
 * type.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class LegBearingBlock extends TurretBearingBlock {
    public LegBearingBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntityType<? extends SwivelBearingBlockEntity> getBlockEntityType() {
        // The registered leg bearing type, so placing this block creates a LegBearingEntity.
        return RoboLeg.LEG_BEARING_ENTITY.get();
    }
}

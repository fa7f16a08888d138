/*
 * A turret plate block bound to the leg bearing plate entity type. Pick-block on the plate gives
 * the bearing item rather than a plate item.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The leg bearing's plate.
 */
public final class LegBearingPlateBlock extends TurretPlateBlock {
    public LegBearingPlateBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntityType<? extends SwivelBearingPlateBlockEntity> getBlockEntityType() {
        return RoboLeg.LEG_BEARING_PLATE_ENTITY.get();
    }

    // Picking the plate gives the bearing item.
    @Override
    public ItemStack getCloneItemStack(
            final LevelReader level, final BlockPos pos, final BlockState state) {
        // getDefaultInstance gives a single item with its default components.
        return RoboLeg.LEG_BEARING_ITEM.get().getDefaultInstance();
    }
}

/*
 * Plate half of the leg hinge on the aim hinge plate base: it supplies the leg hinge plate entity
 * type and reports the leg hinge item as its hinge item.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The plate half of a leg hinge; see {@link LegHingeBlock}.
 */
public final class LegHingePlateBlock extends AimHingePlateBlock {
    public LegHingePlateBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    public BlockEntityType<? extends SwivelBearingPlateBlockEntity> getBlockEntityType() {
        return RoboLeg.LEG_HINGE_PLATE_ENTITY.get();
    }

    @Override
    protected Item hingeItem() {
        return RoboLeg.LEG_HINGE_ITEM.get();
    }
}

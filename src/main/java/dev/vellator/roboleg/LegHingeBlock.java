/*
 * Leg hinge block: it keeps the aim hinge behaviour and changes only the block entity type it
 * creates.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The leg hinge block; its block entity is {@link LegHingeEntity}.
 */
public final class LegHingeBlock extends AimHingeBlock {
    public LegHingeBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    /**
     * Looked up in the registry on every call, so the type must be registered before this is first
     * asked.
     */
    @Override
    public BlockEntityType<? extends SwivelBearingBlockEntity> getBlockEntityType() {
        return RoboLeg.LEG_HINGE_ENTITY.get();
    }
}

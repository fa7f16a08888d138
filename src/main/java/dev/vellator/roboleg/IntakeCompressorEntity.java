/*
 * A kinetic block entity for the intake compressor that applies no stress, also zeroing
 * lastStressApplied so the cached value matches the returned 0.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class IntakeCompressorEntity extends KineticBlockEntity {
    public IntakeCompressorEntity(BlockPos position, BlockState state) {
        super(RoboLeg.INTAKE_COMPRESSOR_ENTITY.get(), position, state);
    }

    @Override
    public float calculateStressApplied() {
        lastStressApplied = 0.0f;
        return 0.0f;
    }
}

/*
 * Binds the inherited aim hinge plate entity to the ball plate entity type and adds nothing else.
 */
package dev.vellator.roboleg;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Everything is in {@link AimHingePlateEntity}.
 */
public final class LegBallPlateEntity extends AimHingePlateEntity {
    public LegBallPlateEntity(final BlockPos pos, final BlockState state) {
        super(RoboLeg.LEG_BALL_PLATE_ENTITY.get(), pos, state);
    }
}

/*
 * Binds the inherited turret plate entity to the leg bearing plate entity type and adds nothing
 * else.
 */
package dev.vellator.roboleg;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Everything is in {@link TurretPlateEntity}. */
public final class LegBearingPlateEntity extends TurretPlateEntity {
    public LegBearingPlateEntity(final BlockPos pos, final BlockState state) {
        super(RoboLeg.LEG_BEARING_PLATE_ENTITY.get(), pos, state);
    }
}

package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

/**
 * Exposes the turret link of a swivel bearing plate.
 */
public interface TurretPlateAccess {

    SwivelBearingBlockEntity roboleg$connectionParent();

    boolean roboleg$isTurretPlate();

    /**
     * May be null; callers check it before forwarding to the bearing.
     */
    TurretBearingEntity roboleg$parent();
}

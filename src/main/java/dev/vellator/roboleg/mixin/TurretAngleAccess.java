/*
 * Adds generated setters onto the swivel bearing block entity's targetAngleDegrees and
 * lastTargetAngleDegrees fields, so callers can write both angles directly in degrees.
 */
package dev.vellator.roboleg.mixin;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes the swivel bearing's target angles. */
@Mixin(value = SwivelBearingBlockEntity.class, remap = false)
public interface TurretAngleAccess {
    @Accessor("targetAngleDegrees")
    void roboleg$target(double value);

    @Accessor("lastTargetAngleDegrees")
    void roboleg$last(double value);
}

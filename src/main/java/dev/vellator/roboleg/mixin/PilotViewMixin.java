/*
 * Hooks the start of Sable's helper that computes the orientation an entity inherits from its
 * sub-level. PilotView.override is offered the entity and pose getter. A non-null quaternion from
 * it becomes the result, and the stock computation is skipped. Camera requests made while
 * sub-level camera rotation is off return early, so the override never reaches the camera in that
 * case.
 */
package dev.vellator.roboleg.mixin;

import dev.vellator.roboleg.PilotView;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets PilotView replace the orientation an entity inherits from its sub-level.
 */
@Mixin(value = EntitySubLevelRotationHelper.class, remap = false)
public abstract class PilotViewMixin {
    /**
     * Cancellable is needed for setReturnValue. Returning without setting a value lets the
     * original method run.
     */
    @Inject(method = "getSubLevelInheritedOrientation", at = @At("HEAD"), cancellable = true, remap = false)
    private static void roboleg$pilot(final Entity entity, final Function<SubLevel, Pose3dc> poseGetter, final EntitySubLevelRotationHelper.Type type, final CallbackInfoReturnable<Quaterniond> cir) {
        // Leave the camera alone when sub-level camera rotation is off.
        if (type == EntitySubLevelRotationHelper.Type.CAMERA && !EntitySubLevelRotationHelper.shouldCameraRotate()) {
            return;
        }
        final Quaterniond pilot = PilotView.override(entity, poseGetter);
        // A null result means the stock orientation stands.
        if (pilot != null) cir.setReturnValue(pilot);
    }
}

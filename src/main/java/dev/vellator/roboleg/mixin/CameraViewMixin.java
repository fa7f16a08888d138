/*
 * Runs after the camera's normal setup and asks CameraView for a view at the frame's partial tick.
 * When a view is present, its eye position and yaw and pitch replace what the stock setup
 * computed. A null view leaves the camera as it was.
 */
package dev.vellator.roboleg.mixin;

import dev.vellator.roboleg.CameraView;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the piloting view to the camera after its normal setup.
 */
@Mixin(Camera.class)
public abstract class CameraViewMixin {
    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    protected abstract void setPosition(Vec3 position);

    /**
     * Injecting at TAIL means the stock setup has already run, so these values replace its results
     * instead of being replaced by them.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void roboleg$camera(BlockGetter level, Entity entity,
                                 boolean detached, boolean mirrored, float partialTick, final CallbackInfo callback) {
        final CameraView.View view = CameraView.view(partialTick);
        if (view == null) return;
        setPosition(view.eye());
        setRotation(view.yaw(), view.pitch());
    }
}

/*
 * Swaps the render-time local transforms of a propeller bearing contraption for the wing's
 * rotation when an ornithopter bearing controls it. Any other controller leaves the original
 * transforms in place.
 */
package dev.vellator.roboleg.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity;
import dev.vellator.roboleg.OrnithopterBearingEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders a wing contraption with the wing's rotation, applied about the block centre, in place of
 * the default local transforms.
 */
@Mixin(value = PropellerBearingContraptionEntity.class, remap = false)
abstract class WingContraptionRenderMixin extends ControlledContraptionEntity {
    protected WingContraptionRenderMixin(final EntityType<?> type, final Level level) {
        super(type, level);
    }

    @Inject(method = "applyLocalTransforms", at = @At("HEAD"), cancellable = true, remap = false)
    private void roboleg$render(
        final PoseStack pose, final float partialTicks, final CallbackInfo callback
    ) {
        if ((Object) this.getController() instanceof OrnithopterBearingEntity w) {
            // The pose applies these steps to vertices in reverse order: a shift by minus one
            // half, then the rotation, then a shift back. A point at (0.5, 0.5, 0.5) therefore
            // stays fixed while corners swing around it.
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(w.wingRotation(partialTicks));
            pose.translate(-0.5, -0.5, -0.5);
            // Cancelling skips the original transforms so the bearing's rotation is not applied on
            // top of the wing's.
            callback.cancel();
        }
    }
}

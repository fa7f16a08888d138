/*
 * Replaces a propeller bearing contraption's lift-provider map and its forward and reverse
 * rotations whenever the controller is an ornithopter bearing, and otherwise lets the original
 * methods run. The controller lookup is shared by all three injections. The sail map is rebuilt
 * only when the contraption object differs from the one last used. Rotation and reverse rotation
 * both read the wing's rotation for the same partial tick, so one undoes the other.
 */
package dev.vellator.roboleg.mixin;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity;
import dev.vellator.roboleg.OrnithopterBearingEntity;
import dev.vellator.roboleg.WingGyro;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drives propeller bearing contraptions controlled by an {@link OrnithopterBearingEntity} with the
 * wing's rotation instead of the bearing's.
 *
 * <p>When the wing uses sail aerodynamics, the lift providers are built from the contraption's
 * blocks with their unrotated normals and cached until the contraption changes. Forward and reverse
 * rotations use {@link OrnithopterBearingEntity#wingRotation} and its conjugate.
 */
@Mixin(value = PropellerBearingContraptionEntity.class, remap = false, priority = 900)
abstract class WingContraptionMixin extends ControlledContraptionEntity {
    /**
     * The contraption the cached sail map was built from, compared by reference to detect a new
     * contraption.
     */
    @Unique
    private Contraption roboleg$aeroSource;

    /**
     * Immutable sail map returned in place of the original lift providers, keyed by each block's
     * position in the contraption.
     */
    @Unique
    private Map<BlockPos, BlockSubLevelLiftProvider.LiftProviderContext> roboleg$aeroSails;

    protected WingContraptionMixin(final EntityType<?> type, final Level level) {
        super(type, level);
    }

    @Unique
    private OrnithopterBearingEntity roboleg$wing() {
        // Casting to Object lets the pattern compile against the controller's declared type; any
        // other controller, or none, yields null.
        return (Object) this.getController() instanceof OrnithopterBearingEntity wing ? wing : null;
    }

    @Inject(method = "sable$liftProviders", at = @At("HEAD"), cancellable = true, remap = false)
    @Dynamic
    private void roboleg$foldedAerodynamics(
        final CallbackInfoReturnable<Map<BlockPos, BlockSubLevelLiftProvider.LiftProviderContext>> callback
    ) {
        final OrnithopterBearingEntity wing = this.roboleg$wing();
        // Returning without setting a value lets the original lift-provider method run.
        if (wing == null || !wing.usesSailAerodynamics()) {
            return;
        }

        final Contraption source = this.getContraption();
        if (source == null) {
            return;
        }
        // On the first call the cached source is null, so any non-null contraption builds the map.
        if (source != this.roboleg$aeroSource) {
            final HashMap<BlockPos, BlockSubLevelLiftProvider.LiftProviderContext> sails = new HashMap<>();
            for (final var block : source.getBlocks().values()) {
                // Only blocks whose block type is a lift provider become sails; others are left
                // out.
                if (block.state().getBlock() instanceof BlockSubLevelLiftProvider provider) {
                    sails.put(block.pos(), new BlockSubLevelLiftProvider.LiftProviderContext(
                        block.pos(),
                        block.state(),
                        Vec3.atLowerCornerOf(provider.sable$getNormal(block.state()).getNormal())));
                }
            }
            // Map.copyOf makes the cached map unmodifiable, so callers cannot change the cache.
            this.roboleg$aeroSails = Map.copyOf(sails);
            this.roboleg$aeroSource = source;
        }
        callback.setReturnValue(this.roboleg$aeroSails);
    }

    /** Rotates by the wing's rotation when an ornithopter bearing controls this contraption. */
    @Inject(method = "applyRotation", at = @At("HEAD"), cancellable = true, remap = false)
    private void roboleg$rotate(
        final Vec3 vector, final float partialTicks, final CallbackInfoReturnable<Vec3> callback
    ) {
        final OrnithopterBearingEntity w = this.roboleg$wing();
        if (w != null) {
            // Setting the return value cancels the original, so the bearing's own angle is
            // ignored.
            callback.setReturnValue(WingGyro.rotate(vector, w.wingRotation(partialTicks)));
        }
    }

    @Inject(method = "reverseRotation", at = @At("HEAD"), cancellable = true, remap = false)
    private void roboleg$reverse(
        final Vec3 vector, final float partialTicks, final CallbackInfoReturnable<Vec3> callback
    ) {
        final OrnithopterBearingEntity w = this.roboleg$wing();
        if (w != null) {
            // For a unit quaternion the conjugate is its inverse, so this undoes the rotation
            // applied in roboleg$rotate for the same partial tick.
            callback.setReturnValue(WingGyro.rotate(vector, w.wingRotation(partialTicks).conjugate()));
        }
    }
}

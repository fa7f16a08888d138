package dev.vellator.roboleg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.vellator.roboleg.AimHingeEntity;
import dev.vellator.roboleg.LegJoint;
import dev.vellator.roboleg.LegKinematics;
import dev.vellator.roboleg.TurretBearingBlock;
import dev.vellator.roboleg.TurretBearingEntity;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Simulated's swivel assembler treat our Turret and AimHinge blocks as their own.
 */
@Mixin(value = SwivelBearingBlockEntity.class, remap = false)
abstract class TurretAssemblyMixin {
    /**
     * Swaps the placed swivel plate for the Turret's own plate state, facing like the link block.
     */
    @ModifyArg(method = "assemble", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;setBlockAndUpdate(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z"), index = 1, remap = false)
    private BlockState roboleg$plate(final BlockState state) {
        // Only a Turret's link-block placement is swapped. Other blocks placed during assemble
        // pass through.
        if (!((Object)this instanceof TurretBearingEntity b) || !state.is(SimBlocks.SWIVEL_BEARING_LINK_BLOCK)) return state;
        // The facing is taken from the stock link state the assembler built.
        return b.plateState(state.getValue(TurretBearingBlock.FACING));
    }

    /**
     * Lets an AimHinge choose where assembly looks for the piece in front of it.
     */
    @WrapOperation(method = "assemble", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;relative(Lnet/minecraft/core/Direction;)Lnet/minecraft/core/BlockPos;", ordinal = 0), remap = false)
    private BlockPos roboleg$bentFront(final BlockPos frontPlanePos, final Direction face, final Operation<BlockPos> original) {
        // The stock position is always computed first so the hinge can fall back to it. Ordinal 0
        // limits this to the first relative call in assemble.
        final BlockPos fallback = original.call(frontPlanePos, face);
        return (Object)this instanceof AimHingeEntity hinge ? hinge.assemblyFront(frontPlanePos, fallback) : fallback;
    }

    /**
     * Lets the plate checks accept plates our Turret bearings own.
     */
    @WrapOperation(method = {"tick", "attachConstraints", "destroyPlate", "associatePlateWithParent", "reattachConstraint", "checkPersistence"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/core/Holder;)Z"), remap = false)
    private boolean roboleg$recognizePlate(final BlockState state, final Holder<Block> block, final Operation<Boolean> original) {
        // The stock result is kept. A Turret also accepts plate states it owns, but only where the
        // link block is what's being tested.
        return original.call(state, block) || ((Object)this instanceof TurretBearingEntity b && (block == SimBlocks.SWIVEL_BEARING_LINK_BLOCK && b.ownsPlate(state)));
    }

    /**
     * Caps the driven speed at the Turret's aiming rpm and then its own bound.
     */
    @Inject(method = "limitCogSpeed", at = @At("RETURN"), cancellable = true, remap = false)
    private void roboleg$limitSpeed(final float speed, final CallbackInfoReturnable<Float> cir) {
        if ((Object)this instanceof TurretBearingEntity) {
            // RETURN, so the stock limit applies first. It is then clamped to ±aimingRpm. For
            // example, stock 20 with aimingRpm 8 gives 8 before boundedRpm.
            final float r = Mth.clamp(cir.getReturnValue(), -((TurretBearingEntity)(Object)this).aimingRpm(), ((TurretBearingEntity)(Object)this).aimingRpm());
            cir.setReturnValue(((TurretBearingEntity)(Object)this).boundedRpm(r));
        }
    }

    /**
     * Turret bearings bound their own speed, so they are never too fast.
     */
    @Inject(method = "isTooFast", at = @At("HEAD"), cancellable = true, remap = false)
    private void roboleg$boundedDrive(final CallbackInfoReturnable<Boolean> cir) {
        if ((Object)this instanceof TurretBearingEntity) {
            // The stock check is skipped entirely for Turret bearings.
            cir.setReturnValue(false);
        }
    }

    // Legs and AimHinges build their own joint in place of the stock rotary constraint.
    @WrapOperation(
            method = "attachConstraints",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/physics/PhysicsPipeline;addConstraint(Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Ldev/ryanhcode/sable/api/physics/constraint/PhysicsConstraintConfiguration;)Ldev/ryanhcode/sable/api/physics/constraint/PhysicsConstraintHandle;"),
            remap = false
    )
    private PhysicsConstraintHandle roboleg$hingeJoint(final PhysicsPipeline pipeline, final PhysicsPipelineBody parent, final PhysicsPipelineBody child, final PhysicsConstraintConfiguration<?> configuration, final Operation<PhysicsConstraintHandle> original) {
        // All three must hold: a Turret bearing, a LegJoint, and a rotary configuration. Otherwise
        // the AimHinge and stock branches follow.
        if ((Object)this instanceof TurretBearingEntity leg && leg instanceof LegJoint && (Object)configuration instanceof RotaryConstraintConfiguration rotary) {
            // AimHinge legs anchor at the block centre and the plate centre; other legs keep the rotary's anchors.
            final boolean hingeLeg = leg instanceof AimHingeEntity;
            // Block centre and plate centre for AimHinge legs. Other legs keep the rotary's
            // anchors.
            final Vector3dc a1 = hingeLeg ? JOMLConversion.toJOML(leg.getBlockPos().getCenter()) : rotary.pos1();
            final Vector3dc a2 = hingeLeg ? JOMLConversion.toJOML(leg.getPlatePos().getCenter()) : rotary.pos2();
            return LegKinematics.attach(leg, pipeline, parent, child, a1, a2);
        }
        // An AimHinge that isn't a leg builds its own joint.
        if ((Object)this instanceof AimHingeEntity hinge) {
            // Also taken by an AimHinge leg whose configuration is not rotary.
            return hinge.createJoint(pipeline, parent, child);
        }
        // Every other bearing gets the stock rotary constraint.
        return original.call(pipeline, parent, child, configuration);
    }
}

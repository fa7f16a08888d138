/*
 * Adds two hooks into Simulated's assembly contraption. In moveBlock, every block-entry check
 * against a state is wrapped so the swivel bearing entry also matches the Turret block and any
 * AimHingeBlock. At the start of moveSwivelBearing, an AimHingeEntity whose carried side is a
 * BlockPos has that position glued to it. The position is then queued into the assembly frontier,
 * so the walk later visits it.
 */
package dev.vellator.roboleg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.tterrag.registrate.util.entry.BlockEntry;

import dev.vellator.roboleg.AimHingeBlock;
import dev.vellator.roboleg.AimHingeEntity;
import dev.vellator.roboleg.RoboLeg;
import dev.simulated_team.simulated.index.SimBlocks;
import dev.simulated_team.simulated.util.assembly.SimAssemblyContraption;

import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets Simulated's contraption assembly treat our Turret and AimHinge blocks like swivel bearings,
 * and pulls in the side an AimHinge carries.
 */
@Mixin(value = SimAssemblyContraption.class, remap = false)
abstract class SimBearingAssemblyMixin {
    /**
     * The stock result is kept. Only a check against SimBlocks.SWIVEL_BEARING, compared by
     * identity, is widened, so other entries behave as before.
     */
    @WrapOperation(method = "moveBlock", at = @At(value = "INVOKE", target = "Lcom/tterrag/registrate/util/entry/BlockEntry;has(Lnet/minecraft/world/level/block/state/BlockState;)Z"), remap = false)
    private boolean roboleg$includeBearingOutput(final BlockEntry<?> entry, final BlockState self, final Operation<Boolean> original) {
        return original.call(entry, self)
                || (entry == SimBlocks.SWIVEL_BEARING && (self.is(RoboLeg.TURRET.get()) || self.getBlock() instanceof AimHingeBlock));
    }

    @Inject(method = "moveSwivelBearing", at = @At("HEAD"), remap = false)
    private void roboleg$includeBentPiece(final Level oldLevel, final BlockPos start, final Queue<BlockPos> frontier, final Set<BlockPos> checked, final BlockState newState, final CallbackInfo callback) {
        // Returns with no change unless the block entity is an AimHinge and its carried side is a
        // BlockPos; a null side also returns.
        if (!(oldLevel.getBlockEntity(start) instanceof AimHingeEntity joint && joint.carriedSide() instanceof BlockPos side)) {
            return;
        }
        // Glue the carried side to the hinge and queue it for assembly.
        addInitialHoneyGlue(oldLevel, (SimAssemblyContraption)(Object)this, start, side, true);
        // A side the walk has already checked is not queued again.
        if (!checked.contains(side)) {
            frontier.add(side);
        }
    }

    /**
     * Binds to the target's own static method. The body throws only if the shadow was never
     * applied.
     */
    @Shadow
    protected static void addInitialHoneyGlue(final Level level, final SimAssemblyContraption contraption, final BlockPos current, final BlockPos offset, final boolean addOnlySourcePlane) { throw new AssertionError(); }
}

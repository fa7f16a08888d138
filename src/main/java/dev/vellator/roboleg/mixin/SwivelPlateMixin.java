/*
 * Gives Simulated's swivel plate block entity the TurretPlateAccess methods. Each one resolves the
 * parent from the shadowed parent position and parent sub-level id. roboleg$connectionParent
 * returns a swivel bearing only when the pairing holds both ways. roboleg$pairedBase makes a
 * narrower check for Turret bearings only. On the server, destroying such a plate removes its
 * Turret base instead and latches wasTurret, so the plate still reports as a Turret plate
 * afterward.
 */
package dev.vellator.roboleg.mixin;

import dev.vellator.roboleg.TurretBearingEntity;
import dev.vellator.roboleg.TurretPlateAccess;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes a swivel plate's parent bearing, including our Turret bearings, checked by position
 * and sub-level id.
 */
@Mixin(value = SwivelBearingPlateBlockEntity.class, remap = false)
abstract class SwivelPlateMixin implements TurretPlateAccess {
    @Shadow private BlockPos parent;
    @Shadow private UUID parentSubLevelId;
    /** This plate was attached to one of our Turret bearings. */
    @Unique private boolean roboleg$wasTurret;

    @Override
    public SwivelBearingBlockEntity roboleg$connectionParent() {
        final SwivelBearingPlateBlockEntity self = (SwivelBearingPlateBlockEntity)(Object)this;
        // A missing parent or level means no parent.
        if (parent == null || self.getLevel() == null) return null;
        // A bearing that is removed or in an unloaded chunk counts as unpaired.
        if (!(self.getLevel().getBlockEntity(parent) instanceof SwivelBearingBlockEntity parentBe) || parentBe.isRemoved() || parentBe.isChunkUnloaded()) {
            return null;
        }
        final SubLevel child = Sable.HELPER.getContaining(self);
        final SubLevel parentSub = Sable.HELPER.getContaining(parentBe);
        // Four checks must hold. The plate has a sub-level, and it is the bearing's recorded
        // sub-level. The plate sits at the bearing's plate position. The bearing's sub-level
        // matches the id this plate recorded. Objects.equals lets a bearing outside any sub-level
        // match a null recorded id.
        if (child == null || !child.getUniqueId().equals(parentBe.getSubLevelID()) || !self.getBlockPos().equals(parentBe.getPlatePos()) || !Objects.equals(parentSubLevelId, parentSub == null ? null : parentSub.getUniqueId())) return null;
        return parentBe;
    }

    /** Our Turret base if this plate is genuinely paired with one. */
    @Unique
    private TurretBearingEntity roboleg$pairedBase() {
        final SwivelBearingPlateBlockEntity self = (SwivelBearingPlateBlockEntity)(Object)this;
        if (parent == null || self.getLevel() == null) return null;
        // Unlike connectionParent, this path does not check for removal, chunk unloading, or the
        // plate's own sub-level.
        if (!(self.getLevel().getBlockEntity(parent) instanceof TurretBearingEntity base)) return null;
        if (!self.getBlockPos().equals(base.getPlatePos())) return null;
        final SubLevel parentSub = Sable.HELPER.getContaining(base);
        return Objects.equals(parentSubLevelId, parentSub == null ? null : parentSub.getUniqueId()) ? base : null;
    }

    @Override
    public TurretBearingEntity roboleg$parent() {
        return roboleg$pairedBase();
    }

    @Override
    public boolean roboleg$isTurretPlate() {
        // The latch keeps the answer true after the base has been destroyed and the pairing check
        // would fail.
        return roboleg$wasTurret || roboleg$pairedBase() != null;
    }

    /**
     * If this is the plate of one of our Turret bearings, destroy the base instead of running
     * the stock teardown.
     */
    @Inject(method = "destroyBearing", at = @At("HEAD"), cancellable = true, remap = false)
    private void roboleg$destroyPairedTurret(final CallbackInfo ci) {
        final SwivelBearingPlateBlockEntity self = (SwivelBearingPlateBlockEntity)(Object)this;
        final Level level = self.getLevel();
        // Only the server destroys the base; on clients the stock teardown runs.
        if (level != null && !level.isClientSide && roboleg$pairedBase() != null) {
            // The flag is set before the base is destroyed, so anything run during its removal
            // already sees this plate as a Turret plate.
            roboleg$wasTurret = true;
            // Passing false makes the base drop nothing. Cancelling then skips the stock teardown.
            level.destroyBlock(parent, false);
            ci.cancel();
        }
    }
}

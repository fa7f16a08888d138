/*
 * Gives optional access to joint data from the absolute_kinematics mod. Each static method checks
 * LOADED and either delegates to the nested Impl or returns a neutral null or empty list. Impl
 * returns data only for joint plates and joints, and hands back a plate's parent joint only after
 * both sides agree on their link.
 */
package dev.vellator.roboleg;

import com.rcx.absolutekinematics.blockentity.BaseJointBlockEntity;
import com.rcx.absolutekinematics.blockentity.BaseJointPlateBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

final class KinematicsLink {
    /**
     * Evaluated once at class load. If ModList.get() returns null, the link stays off for the
     * whole session.
     */
    private static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("absolute_kinematics");

    private KinematicsLink() {}

    // Impl references the optional mod's classes, so it is only touched when that mod is loaded.
    static BlockEntity parentJoint(final Object blockEntity) {
        return LOADED ? Impl.parentJoint(blockEntity) : null;
    }

    static UUID childId(final Object blockEntity) {
        return LOADED ? Impl.childId(blockEntity) : null;
    }

    /**
     * Falls back to an empty list rather than null, so callers can iterate without a check.
     */
    static Iterable<SubLevel> dependencies(final Object blockEntity) {
        return LOADED ? Impl.dependencies(blockEntity) : List.of();
    }

    private static final class Impl {
        static BlockEntity parentJoint(final Object blockEntity) {
            if (!(blockEntity instanceof final BaseJointPlateBlockEntity plate)) return null;
            final var level = plate.getLevel();
            // A plate with no recorded parent position, or one that is not in a level, has no
            // parent.
            if (plate.parent == null || level == null) return null;
            if (!(level.getBlockEntity(plate.parent) instanceof final BaseJointBlockEntity joint)) return null;
            // Removed joints and joints in unloaded chunks count as absent.
            if (joint.isRemoved() || joint.isChunkUnloaded()) return null;

            final var plateSubLevel = Sable.HELPER.getContaining(plate);
            final var jointSubLevel = Sable.HELPER.getContaining(joint);
            // The link holds only when both sides match. The plate's sub-level must be the one the
            // joint names, and the joint's plate position must be this plate. The plate's stored
            // parent sub-level id must equal the id of the joint's containing sub-level, and
            // Objects.equals lets two nulls match.
            final var valid = plateSubLevel != null
                    && plateSubLevel.getUniqueId().equals(joint.getSubLevelID())
                    && plate.getBlockPos().equals(joint.getPlatePos())
                    && Objects.equals(
                            plate.parentSubLevelId,
                            jointSubLevel == null ? null : jointSubLevel.getUniqueId());
            return valid ? joint : null;
        }

        static UUID childId(final Object blockEntity) {
            return blockEntity instanceof final BaseJointBlockEntity joint
                    ? joint.getSubLevelID()
                    : null;
        }

        static Iterable<SubLevel> dependencies(final Object blockEntity) {
            if (!(blockEntity instanceof final BaseJointPlateBlockEntity plate)) return List.of();
            final var dependencies = plate.sable$getConnectionDependencies();
            return dependencies == null ? List.of() : dependencies;
        }
    }
}

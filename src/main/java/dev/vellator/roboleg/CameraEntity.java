/*
 * Keeps a camera head's yaw and pitch, in degrees relative to its mount, and eases them toward a
 * target each tick. Server-side look calls set the target from a world direction and sync it to
 * clients, and after more than 10 ticks without a look the server sends the target back to the
 * block state's rest pose. Clients interpolate between the previous and current tick for
 * rendering, and the eye position is built from the same head pose.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Camera head orientation, eased toward a target look direction; the block is {@code CameraBlock}. */
public final class CameraEntity extends SmartBlockEntity {
    /**
     * The previous values feed interpolation, and the target values are the only ones synced to
     * clients.
     */
    private float yaw, pitch, previousYaw, previousPitch, targetYaw, targetPitch;

    public CameraEntity(BlockPos pos, BlockState state) {
        super(RoboLeg.CAMERA_ENTITY.get(), pos, state);
        float[] rest = CameraPose.rest(state);
        // Starting every angle at the rest pose keeps the head from swinging when it first
        // appears.
        yaw = previousYaw = targetYaw = rest[0];
        pitch = previousPitch = targetPitch = rest[1];
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new ModuleLinkBehaviour(this));
    }

    /**
     * Starts far in the past so the relax check in tick applies from the first tick.
     */
    private long lastLook = -100;

    /** Aim at a direction in world space. */
    public void look(Vec3 worldDirection) {
        if (level == null || level.isClientSide) return;
        SubLevel body = Sable.HELPER.getContaining(this);
        // Inside a sub-level the direction is turned into its local frame, because the angles are
        // measured against the block's mount there.
        Vec3 local = body == null ? worldDirection : body.logicalPose().transformNormalInverse(worldDirection);
        float[] angles = CameraPose.angles(local, getBlockState().getValue(CameraBlock.FACING));
        lastLook = level.getGameTime();
        // Changes under 0.1 degrees are ignored so repeated identical looks send no data; yaw is
        // wrapped so 359 and -1 count as equal.
        if (Math.abs(Mth.wrapDegrees(angles[0] - targetYaw)) > 0.1
                || Math.abs(angles[1] - targetPitch) > 0.1) {
            targetYaw = angles[0];
            targetPitch = angles[1];
            sendData();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        previousYaw = yaw;
        previousPitch = pitch;

        // Relax back to the neutral mount pose between remote look commands.
        float[] rest = CameraPose.rest(getBlockState());
        if (!level.isClientSide && level.getGameTime() - lastLook > 10
                && (targetYaw != rest[0] || targetPitch != rest[1])) {
            targetYaw = rest[0];
            targetPitch = rest[1];
            sendData();
        }

        // Ease toward the target, taking the short way around in yaw.
        yaw += Mth.wrapDegrees(targetYaw - yaw) * 0.35f;
        // Pitch closes the same 35% of its gap per tick as yaw, e.g. 100 degrees left becomes 65
        // then 42.25, but without wrapping; yaw's wrapped step takes a target of 170 from -170 by
        // -7 to -177.
        pitch += (targetPitch - pitch) * 0.35f;
    }

    /** Interpolated head yaw. */
    float yaw(float partial) {
        return Mth.rotLerp(partial, previousYaw, yaw);
    }

    float pitch(float partial) {
        return Mth.lerp(partial, previousPitch, pitch);
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean client) {
        super.write(tag, registries, client);
        // Only the target angles go into client sync data; each side eases toward them on its own.
        if (client) {
            tag.putFloat("CameraYaw", targetYaw);
            tag.putFloat("CameraPitch", targetPitch);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean client) {
        super.read(tag, registries, client);
        if (client) {
            targetYaw = tag.getFloat("CameraYaw");
            targetPitch = tag.getFloat("CameraPitch");
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The box is the block grown by an eighth of a block on every side.
        return new AABB(worldPosition).inflate(0.125);
    }

    /** Camera position in sub-level-local coords. */
    public Vec3 localEye() {
        // Partial 1.0 uses the current tick's angles.
        return localEye(1.0f);
    }

    /** Rendered eye point, offset by the interpolated head pose. */
    public Vec3 localEye(float partial) {
        Direction facing = getBlockState().getValue(CameraBlock.FACING);
        // The eye sits 0.28 blocks out along -Z, the yaw-0 look direction, turned by the head
        // about the pivot and then by the mount about the block centre, in the same order the
        // renderer applies.
        Vec3 offset = new Vec3(0, 0, -0.28);
        offset = CameraPose.rotate(offset, CameraPose.head(yaw(partial), pitch(partial)));
        return Vec3.atLowerCornerOf(worldPosition)
                .add(CameraPose.orient(CameraPose.PIVOT.add(offset), facing));
    }

    /** Camera position in world coords. */
    public Vec3 eye() {
        SubLevel body = Sable.HELPER.getContaining(this);
        // Without a containing sub-level the local point is already in world coordinates.
        return body == null ? localEye() : body.logicalPose().transformPosition(localEye());
    }
}

/*
 * Holds the client's chosen seat sub-level and hull sub-level and supplies a camera orientation
 * from them. override returns the hull's pose orientation only while the local player's vehicle
 * sits in the recorded seat, an identity quaternion when a seat is set without a hull, and null
 * otherwise. set replaces both ids together and, when a local player exists, rewrites that
 * player's yaw and pitch so the world look direction is re-expressed in the new frame.
 */
package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class PilotView {
    /**
     * Sentinel meaning no seat or no hull.
     */
    static final UUID NONE = new UUID(0, 0);

    private static UUID seat = NONE;

    private static UUID hull = NONE;

    private PilotView() {}

    public static Quaterniond override(Entity camera,
            Function<SubLevel, Pose3dc> pose) {
        if (seat.equals(NONE) || camera == null || !camera.level().isClientSide || camera != Minecraft.getInstance().player
            || !seat.equals(seatOf(camera))) {
            return null;
        }
        if (hull.equals(NONE)) {
            return new Quaterniond();
        }
        SubLevelContainer container =
            SubLevelContainer.getContainer(camera.level());
        SubLevel body = container == null ? null : container.getSubLevel(hull);
        // A hull sub-level missing from the client container also gives null.
        return body == null ? null : new Quaterniond(pose.apply(body).orientation());
    }

    private static UUID seatOf(Entity player) {
        Entity vehicle = player.getVehicle();
        SubLevel body = vehicle == null ? null
            : Sable.HELPER.getContaining(vehicle);
        return body == null ? NONE : body.getUniqueId();
    }

    static void set(UUID newSeat, UUID newHull) {
        // A seat equal to the hull, including both set to NONE, clears both.
        if (newSeat.equals(newHull)) {
            newSeat = NONE;
            newHull = NONE;
        }
        if (newSeat.equals(seat) && newHull.equals(hull)) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            seat = newSeat;
            hull = newHull;
            return;
        }

        // The world-space look is read before the fields change.
        Vec3 look = player.getViewVector(1f);
        seat = newSeat;
        hull = newHull;
        // Takes the orientation under the new ids, falling back to the vehicle's own sub-level
        // pose, and to identity when there is none.
        Quaterniond orientation = override(player, SubLevel::logicalPose);
        if (orientation == null) {
            Entity vehicle = player.getVehicle();
            SubLevel body = vehicle == null ? null
                : Sable.HELPER.getContaining(vehicle);
            orientation = body == null ? new Quaterniond()
                : new Quaterniond(body.logicalPose().orientation());
        }
        Vector3d local = orientation
            .transformInverse(new Vector3d(look.x, look.y, look.z)).normalize();
        // A local forward of (0, 0, 1) gives yaw 0 and (−1, 0, 0) gives 90; looking up gives a
        // negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-local.x, local.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Math.clamp(local.y, -1.0, 1.0)));
        // Keeps yaw within 180 of the current value, so 350 and a new −5 become 355 rather than a
        // full turn.
        yaw = player.getYRot() + Mth.wrapDegrees(yaw - player.getYRot());

        player.setYRot(yaw);
        // The previous-tick rotations are set too, so nothing is interpolated from the old view.
        player.yRotO = yaw;
        player.setXRot(pitch);
        player.xRotO = pitch;
    }

    static void reset() {
        set(NONE, NONE);
    }
}

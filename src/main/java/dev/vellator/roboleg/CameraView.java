package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client side of camera modules: a camera's bound keys toggle viewing through it, the view
 * follows the camera's position and facing on the body it sits in, and the player's own turning
 * turns the view relative to that facing.
 */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class CameraView {

    /// Where the camera's eye sits and where it looks.
    public static record View(Vec3 eye, float yaw, float pitch) {
    }

    /**
     * The camera currently viewed through, or null when the player sees with their own eyes.
     */
    private static UUID selected;

    /// The camera the player's view was last aligned to, so the view is aligned with it once per
    /// selection rather than every frame.
    private static UUID oriented;
    /**
     * The camera's facing in degrees, taken when it was selected.
     */
    private static float baseYaw;
    private static float basePitch;
    /**
     * The player's yaw at selection, so only turning made since then is added to baseYaw.
     */
    private static float playerYaw;

    /// The camera keys already latched, so a held key selects once.
    private static final Set<UUID> held = new HashSet<>();

    /// Drops the selected camera and all latched keys.
    public static void reset() {
        selected = null;
        oriented = null;
        held.clear();
    }

    /**
     * Toggles the selection on the tick a camera's key goes down. Pressing the selected camera's
     * keys again drops it. If two cameras' keys go down in one tick, the later row wins.
     */
    static void tick(final SyncPackets.Open data) {

        final var before = selected;
        for (final SyncPackets.ModuleRow row : data.modules()) {
            if (!row.kind().equals("camera")) continue;
            final var down = row.keys().stream().anyMatch(ModuleBindingScreen::down);
            if (down && !held.contains(row.id())) {
                selected = row.id().equals(selected) ? null : row.id();
            }
            // Releasing the key unlatches it, so the next press toggles again.
            if (down) held.add(row.id()); else held.remove(row.id());
        }
        // A new or dropped selection clears the alignment, so the next view call realigns to the
        // new camera.
        if (!Objects.equals(before, selected)) oriented = null;
        // Drops a camera that cannot be viewed through. With alignment cleared, this call also
        // aligns a newly selected camera at partial 1.0.
        if (selected != null && view(1.0f) == null) selected = null;
        // The server is told only when the selection changed, including when it was dropped here.
        if (!Objects.equals(before, selected))
            PacketDistributor.sendToServer(
                    new SyncPackets.CameraSelect(data.brain(), data.session(), selected));
    }

    /// The held camera to view through, or null.
    public static View view(final float partial) {

        final var mc = Minecraft.getInstance();
        if (!ClientControls.active() || selected == null || mc.level == null) return null;
        final var module = ModuleNetwork.find(mc.level, selected);
        if (module == null || !(module.blockEntity instanceof CameraEntity camera)) return null;
        final var brain = ModuleNetwork.controller(camera);
        // Only cameras controlled by the brain the player is driving, and within its control
        // range, can be viewed.
        if (brain == null || !brain.getBlockPos().equals(ClientControls.position())
                || !ModuleNetwork.inControlRange(brain, camera)) return null;

        var eye = camera.localEye(partial);
        var look = Vec3.atLowerCornerOf(CameraPose.forward(camera.getBlockState()).getNormal());

        // The eye and facing are local to the body the camera sits in, so they are carried out to
        // the world by that body's render pose.
        final SubLevel body = Sable.HELPER.getContaining(camera);
        if (body instanceof ClientSubLevel clientBody) {
            final Pose3dc pose = clientBody.renderPose(partial);
            eye = pose.transformPosition(eye);
            look = pose.transformNormal(look);
        }

        // On selection the camera's facing is taken as the base direction and the player's pitch is
        // set to it; afterwards only the player's turning since then is added to that base.
        if (!selected.equals(oriented)) {
            oriented = selected;
            // Facing +z gives 0° and facing -x gives 90°. Facing straight up gives a pitch of
            // -90°.
            baseYaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
            basePitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z)));
            playerYaw = mc.player.getYRot();
            mc.player.setXRot(basePitch);
            // Setting the old pitch too stops the first frame sweeping in from the player's
            // earlier pitch.
            mc.player.xRotO = basePitch;
        }
        // rotLerp wraps across ±180°, so a turn past the seam does not spin the long way.
        final var yaw = Mth.rotLerp(partial, mc.player.yRotO, mc.player.getYRot());
        final var pitch = Mth.lerp(partial, mc.player.xRotO, mc.player.getXRot());
        return new View(eye, baseYaw + yaw - playerYaw, Mth.clamp(pitch, -90.0f, 90.0f));
    }

    /// Hides the hand while the world is seen through a camera.
    @SubscribeEvent
    public static void hand(final RenderHandEvent event) {
        if (view(event.getPartialTick()) != null) event.setCanceled(true);
    }
}

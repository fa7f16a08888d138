/*
 * Draws the beams of active laser drills in world space once the level has rendered. Each frame it
 * scans the modules loaded in the client level and keeps laser drills that are current, active and
 * have a positive beam length. For each one it builds a pose from the block position, rotated by
 * the containing Sable sub-level if there is one, and skips drills that are too far away.
 * LaserDrillRenderer.renderBeam then writes into the shared EFFECT buffer, which is flushed once
 * at the end.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class LaserBeamRenderer {
    private LaserBeamRenderer() {}

    /**
     * Extends RenderType only to reach its protected create factory and state constants.
     */
    private static final class BeamType extends RenderType {
        private BeamType() {
            super(
                    "roboleg_beam",
                    DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS,
                    1536,
                    false,
                    true,
                    () -> {},
                    () -> {});
        }

        /**
         * Uses the lightning shader and lightning blending, depth-tests with LEQUAL and writes
         * colour only. Beams are therefore hidden by terrain but write no depth that would hide
         * other translucent geometry.
         */
        static final RenderType EFFECT = create(
                "roboleg_laser_beam",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));
    }

    static RenderType effect() {
        return BeamType.EFFECT;
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        final var mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || mc.level == null) return;
        final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final var camera = event.getCamera().getPosition();
        final var buffers = mc.renderBuffers().bufferSource();
        var rendered = false;
        for (final var module : ModuleNetwork.loaded(mc.level)) {
            if (!(module.blockEntity instanceof final LaserDrillEntity drill)) continue;
            if (!LaserDrillRenderer.current(drill) || !drill.active || drill.beamLength <= 0) continue;

            final var subLevel = Sable.HELPER.getContaining(drill);
            var origin = Vec3.atLowerCornerOf(drill.getBlockPos());
            final var pose = new Matrix4f();
            // Inside a sub-level, the corner is moved into world space by the sub-level pose,
            // interpolated for client sub-levels. The rotated unit axes fill the matrix columns
            // with w = 0, so the pose only rotates. Outside a sub-level the pose stays identity.
            if (subLevel != null) {
                final Pose3dc local = subLevel instanceof final ClientSubLevel client
                        ? client.renderPose(partialTick)
                        : subLevel.logicalPose();
                origin = local.transformPosition(origin);
                final var right = local.transformNormal(new Vec3(1D, 0D, 0D));
                final var up = local.transformNormal(new Vec3(0D, 1D, 0D));
                final var front = local.transformNormal(new Vec3(0D, 0D, 1D));
                pose.setColumn(0, new Vector4f((float) right.x, (float) right.y, (float) right.z, 0F));
                pose.setColumn(1, new Vector4f((float) up.x, (float) up.y, (float) up.z, 0F));
                pose.setColumn(2, new Vector4f((float) front.x, (float) front.y, (float) front.z, 0F));
            }
            // Culls by squared distance. For example, with a range of 32 the limit is 128 blocks,
            // which is 16384 squared.
            if (origin.distanceToSqr(camera) > Math.pow(96F + drill.range(), 2D)) continue;

            final var stack = new PoseStack();
            stack.mulPose(event.getModelViewMatrix());
            // Translating relative to the camera keeps float coordinates small near the viewer.
            // The sub-level rotation is applied after the translation, so beam vertices are
            // block-local offsets from the lower corner.
            stack.translate(origin.x - camera.x, origin.y - camera.y, origin.z - camera.z);
            stack.mulPose(pose);
            LaserDrillRenderer.renderBeam(drill, partialTick, stack, buffers.getBuffer(BeamType.EFFECT));
            rendered = true;
        }
        // The batch is ended only when at least one beam was written.
        if (rendered) buffers.endBatch(BeamType.EFFECT);
    }
}

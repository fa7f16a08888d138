/*
 * Draws leg debug marks on the client, after translucent blocks, while hitboxes are shown. It goes
 * through every loaded module, keeps leg block entities that sit in a client sub-level, and maps
 * each leg's marks from that sub-level's interpolated render pose into world space. Vertices are
 * written in world coordinates under a camera-offset pose, into one custom line buffer. The buffer
 * and the depth-test change are taken on the first mark that survives the distance cull. The
 * finally block restores the depth state and pops the pose.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;

/**
 * Hitbox-view (F3+B) overlay for legs: for every leg, a line from each foot to
 * its target with a cross at the target, a cross at the landing point, and an
 * arrow along the sole normal. Drawn with the depth test off.
 */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class LegDebugRenderer {

    /**
     * ARGB colours with full alpha, passed straight to setColor(int).
     */
    private static final int TARGET = 0xFF40FF60;
    private static final int LANDING = 0xFFFFE040;
    private static final int SOLE = 0xFFFF8020;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || mc.level == null || !mc.getEntityRenderDispatcher().shouldRenderHitBoxes())
            return;

        // Passed to renderPose so the marks follow the body's interpolated motion between ticks
        // instead of snapping once per tick.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = e.getCamera().getPosition();
        PoseStack stack = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = null;

        // Read before anything changes it, so the finally block can put the depth test back as it
        // was.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        stack.pushPose();
        // Cancels the camera offset, so vertices can be given in world coordinates.
        stack.translate(-camera.x, -camera.y, -camera.z);
        try {
            for (ModuleLinkBehaviour module : ModuleNetwork.loaded(mc.level)) {
                if (!(module.blockEntity instanceof LegEntity leg) || leg.isRemoved()) continue;
                if (!(Sable.HELPER.getContaining(leg) instanceof ClientSubLevel body)) continue;

                Pose3dc pose = body.renderPose(partial);
                for (LegEntity.DebugMarks mark : leg.debugMarks()) {
                    Vec3 foot = pose.transformPosition(mark.foot());
                    Vec3 target = pose.transformPosition(mark.target());
                    // Skip feet more than 96 blocks from the camera.
                    if (foot.distanceToSqr(camera) > 96.0 * 96.0) continue;

                    // Set up lazily: if no mark passes the cull, no buffer is fetched, the depth
                    // test is left alone and nothing is flushed.
                    if (out == null) {
                        RenderSystem.disableDepthTest();
                        out = buffers.getBuffer(Lines.TYPE);
                    }
                    line(out, stack, foot, target, LegDebugRenderer.TARGET);
                    cross(out, stack, target, 0.25, LegDebugRenderer.TARGET);

                    if (mark.landing() != null)
                        cross(out, stack, pose.transformPosition(mark.landing()), 0.35, LANDING);

                    if (mark.sole() != null) {
                        // transformNormal turns the direction without moving it; normalizing makes
                        // the arrow exactly 0.9 blocks long.
                        Vec3 sole = pose.transformNormal(mark.sole()).normalize();
                        Vec3 tip = foot.add(sole.scale(0.9));
                        line(out, stack, foot, tip, SOLE);
                        // The barb direction must not be parallel to the sole. A near-vertical
                        // sole (|y| ≥ 0.9) is crossed with X instead of up, so (0,1,0) gives
                        // (0,0,-1).
                        Vec3 side = Math.abs(sole.y) < 0.9
                                ? sole.cross(new Vec3(0, 1, 0)).normalize()
                                : sole.cross(new Vec3(1, 0, 0)).normalize();
                        // Two barbs, each 0.25 back from the tip along the sole and 0.15 to either
                        // side, form the arrowhead.
                        line(out, stack, tip, tip.subtract(sole.scale(0.25)).add(side.scale(0.15)), SOLE);
                        line(out, stack, tip, tip.subtract(sole.scale(0.25)).subtract(side.scale(0.15)), SOLE);
                    }
                }
            }
            // Flushed inside the try, so the lines draw before the depth state is restored.
            if (out != null) buffers.endBatch(Lines.TYPE);
        } finally {
            // Only touched when the loop disabled the depth test, which happens exactly when out
            // was set.
            if (out != null) {
                if (depth) RenderSystem.enableDepthTest();
                else RenderSystem.disableDepthTest();
            }
            stack.popPose();
        }
    }

    /** One line segment; degenerate segments are skipped. */
    private static void line(VertexConsumer out, PoseStack stack, Vec3 a, Vec3 b, int color) {
        Vec3 d = b.subtract(a);
        // A segment shorter than 1e-4 blocks has no usable direction for its normal.
        if (d.lengthSqr() < 1.0E-8) return;
        Vec3 n = d.normalize();
        // LINES mode takes vertex pairs; both ends carry the segment direction as their normal,
        // which the lines shader needs to give the line its width.
        for (Vec3 v : new Vec3[]{a, b})
            out.addVertex(stack.last(), (float) v.x, (float) v.y, (float) v.z)
                    .setColor(color)
                    .setNormal(stack.last(), (float) n.x, (float) n.y, (float) n.z);
    }

    /**
     * Three axis-aligned segments through p, each 2r long.
     */
    private static void cross(VertexConsumer out, PoseStack stack, Vec3 p, double r, int color) {
        line(out, stack, p.add(-r, 0, 0), p.add(r, 0, 0), color);
        line(out, stack, p.add(0, -r, 0), p.add(0, r, 0), color);
        line(out, stack, p.add(0, 0, -r), p.add(0, 0, r), color);
    }

    /** Lines with the depth test off. */
    private static final class Lines extends RenderType {
        /**
         * Lines extends RenderType only so these protected state shards can be reached; it has a
         * 1536-byte buffer and 2.5-wide lines, writes colour but not depth, and does not cull
         * faces.
         */
        static final RenderType TYPE = RenderType.create(
                "roboleg_leg_debug",
                DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
                        .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(2.5)))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false));

        /**
         * Private and not called here; only the static TYPE is used.
         */
        private Lines() {
            super("roboleg_leg_debug", DefaultVertexFormat.POSITION_COLOR_NORMAL,
                    VertexFormat.Mode.LINES, 256, false, false, () -> {}, () -> {});
        }
    }
}

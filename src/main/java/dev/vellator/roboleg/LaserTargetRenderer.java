/*
 * Draws a camera-facing target marker on the client at the beam end of each laser drill that
 * visible accepts, on top of all geometry. render walks the loaded module links, places each
 * marker in world space through any sub-level pose, and emits line segments through line into the
 * custom LINES type, flushing it once at the end. The depth-test state and the pose stack are put
 * back in a finally block.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class LaserTargetRenderer {
    private static final class Overlay extends RenderType {
        private Overlay() {
            super("roboleg_target", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
                    1536,
                    false, false, () -> {
            }, () -> {
            });
        }

        static final RenderType LINES = create("roboleg_laser_target", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
                1536,
                CompositeState.builder()
                        .setShaderState(RENDERTYPE_LINES_SHADER)
                        .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(2)))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(NO_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));
    }

    /**
     * True only when the HUD is showing, the laser reports a target hit, and its controller sits
     * at the position ClientControls holds.
     */
    static boolean visible(LaserDrillEntity laser) {
        SynchronizerEntity brain = ModuleNetwork.controller(laser);
        return ClientControls.hudVisible()
                && laser.targetHit && brain != null
                && brain.getBlockPos().equals(ClientControls.position());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || mc.level == null
                || mc.player == null
                || !ClientControls.hudVisible())
            return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = e.getCamera().getPosition();
        Quaternionf rotation = e.getCamera().rotation();
        // Camera right and up axes; marks built from them lie flat to the screen at any view
        // angle.
        Vector3f right = new Vector3f(1, 0, 0).rotate(rotation);
        Vector3f up = new Vector3f(0, 1, 0).rotate(rotation);
        Vec3 r = new Vec3(right.x, right.y, right.z);
        Vec3 u = new Vec3(up.x, up.y, up.z);
        PoseStack stack = e.getPoseStack();
        stack.pushPose();
        stack.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(Overlay.LINES);
        // The current GL depth-test state is read first so finally can restore it exactly, even if
        // drawing throws.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        RenderSystem.disableDepthTest();
        try {
            for (ModuleLinkBehaviour module : ModuleNetwork.loaded(mc.level))
                if (module.blockEntity instanceof LaserDrillEntity laser && visible(laser)) {
                    Vec3 normal = Vec3.atLowerCornerOf(laser.getBlockState().getValue(LaserDrillBlock.FACING).getNormal());
                    // Block centre pushed along the facing by emission offset plus target length,
                    // then moved into world by the interpolated render pose for client sub-levels,
                    // or by the logical pose otherwise.
                    Vec3 point = laser.getBlockPos().getCenter().add(normal.scale(laser.emissionOffset() + laser.targetLength));
                    SubLevel sub = Sable.HELPER.getContaining(laser);
                    if (sub instanceof ClientSubLevel client)
                        point = client.renderPose(partial).transformPosition(point);
                    else if (sub != null)
                        point = sub.logicalPose().transformPosition(point);
                    point = point.add(camera.subtract(point).normalize().scale(0.04));
                    // After a 0.04 nudge toward the camera, size grows with distance to keep
                    // roughly constant screen size: 20 blocks gives 0.28, 2 blocks clamps up to
                    // 0.08, 60 blocks clamps down to 0.7.
                    double size = Math.clamp(camera.distanceTo(point) * 0.014, 0.08, 0.7);
                    // Four corner brackets, each with two arms running 55% of size inward from a
                    // corner of a square 2·size wide.
                    for (int x : new int[]{-1, 1})
                        for (int y : new int[]{-1, 1}) {
                            Vec3 corner = point.add(r.scale(x * size)).add(u.scale(y * size));
                            line(lines, stack, corner, corner.add(r.scale(-x * size * 0.55)));
                            line(lines, stack, corner, corner.add(u.scale(-y * size * 0.55)));
                        }
                    // Wide mode adds lines at ±1/3 of size across the square, splitting it into a
                    // 3 by 3 grid.
                    if (laser.wide()) {
                        for (double offset : new double[]{-1.0 / 3.0, 1.0 / 3.0}) {
                            line(lines, stack, point.add(r.scale(size * offset)).subtract(u.scale(size)),
                                    point.add(r.scale(size * offset)).add(u.scale(size)));
                            line(lines, stack, point.add(u.scale(size * offset)).subtract(r.scale(size)),
                                    point.add(u.scale(size * offset)).add(r.scale(size)));
                        }
                    }
                    line(lines, stack, point.add(r.scale(-size * 0.15)), point.add(r.scale(size * 0.15)));
                    line(lines, stack, point.add(u.scale(-size * 0.15)), point.add(u.scale(size * 0.15)));
                }
            // Flushed while depth testing is still off.
            buffers.endBatch(Overlay.LINES);
        } finally {
            if (depth)
                RenderSystem.enableDepthTest();
            else
                RenderSystem.disableDepthTest();
            stack.popPose();
        }
    }

    /**
     * Emits a segment as two vertices, with the segment direction as the normal the lines shader
     * expects; every segment is the same light violet.
     */
    private static void line(VertexConsumer out, PoseStack stack, Vec3 a, Vec3 b) {
        Vec3 normal = b.subtract(a).normalize();
        for (Vec3 p : new Vec3[]{a, b})
            out.addVertex(stack.last(), (float) p.x, (float) p.y, (float) p.z)
                    .setColor(235, 185, 255, 255)
                    .setNormal(stack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private LaserTargetRenderer() {
    }
}

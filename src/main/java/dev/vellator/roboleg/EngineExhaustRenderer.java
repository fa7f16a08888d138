/*
 * Collects engine module entities queued during a frame and, once the level has finished drawing,
 * renders a layered flame behind each one that is still running and marked as an end module. queue
 * adds entries to an identity set that render reads. render rechecks every entry and builds a pose
 * from the camera, from the containing sub-level's pose if there is one, and from the block's
 * orientation. It then emits quads into a single buffer and empties the set each frame, so entries
 * never carry over.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Draws the exhaust flames of running end modules queued during the frame. */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
final class EngineExhaustRenderer {
    /**
     * Identity-based, so an entity queued more than once in a frame is drawn once, whatever its
     * equals does.
     */
    private static final Set<EngineModuleEntity> pending = Collections.newSetFromMap(new IdentityHashMap<>());

    static void queue(EngineModuleEntity e) {
        // Filters early; render repeats the same checks because the entity can stop or change
        // state before the frame is drawn.
        if (e.running && e.getBlockState().getValue(EngineModuleBlock.END)) pending.add(e);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws, so events for other stages leave the queue intact for
        // it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        var mc = Minecraft.getInstance();
        // With no level loaded, stale entries are dropped rather than kept for the next world.
        if (mc.level == null) { pending.clear(); return; }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        var buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;
        for (EngineModuleEntity e : pending) {
            if (e.isRemoved() || e.getLevel() != mc.level || !e.running
                    || !e.getBlockState().getValue(EngineModuleBlock.END)) continue;
            // Starts from the block's lower corner, because the flame geometry is laid out in 0..1
            // block-local units from there.
            Vec3 origin = Vec3.atLowerCornerOf(e.getBlockPos());
            Matrix4f transform = new Matrix4f();
            var body = Sable.HELPER.getContaining(e);
            // Inside a sub-level, the corner is moved into world space and the pose's rotated unit
            // axes become the columns of transform; otherwise transform stays the identity. Client
            // sub-levels use the partial-tick render pose, so the flames follow interpolated
            // movement.
            if (body != null) {
                var pose = body instanceof ClientSubLevel client
                        ? client.renderPose(partial) : body.logicalPose();
                origin = pose.transformPosition(origin);
                var x = pose.transformNormal(new Vec3(1, 0, 0));
                var y = pose.transformNormal(new Vec3(0, 1, 0));
                var z = pose.transformNormal(new Vec3(0, 0, 1));
                // The w component is 0, so only rotation enters transform; translation is applied
                // below, relative to the camera.
                transform.setColumn(0, new Vector4f((float) x.x, (float) x.y, (float) x.z, 0));
                transform.setColumn(1, new Vector4f((float) y.x, (float) y.y, (float) y.z, 0));
                transform.setColumn(2, new Vector4f((float) z.x, (float) z.y, (float) z.z, 0));
            }
            // Culling uses the world-space position, so a block 49 blocks away (49² = 2401 > 2304)
            // is skipped.
            if (origin.distanceToSqr(camera) > 48.0 * 48.0) continue;
            PoseStack stack = new PoseStack();
            stack.mulPose(event.getModelViewMatrix());
            // Translating by origin minus camera keeps the numbers small and matches the
            // camera-relative model-view matrix.
            stack.translate(origin.x - camera.x, origin.y - camera.y, origin.z - camera.z);
            stack.mulPose(transform);
            EngineRenderer.orient(stack, e.getBlockState());
            flame(e, e.getLevel().getGameTime() + partial, stack, buffers.getBuffer(LaserBeamRenderer.effect()));
            drew = true;
        }
        // Cleared even when nothing was drawn, so the queue only ever holds what arrived since the
        // last AFTER_LEVEL stage.
        pending.clear();
        // The batch is flushed only when at least one flame added vertices.
        if (drew) buffers.endBatch(LaserBeamRenderer.effect());
    }

    /**
     * Emits three nested layers of 8 rings by 8 sides, each cell a four-vertex quad: 192 quads and
     * 768 vertices per flame.
     */
    private static void flame(EngineModuleEntity e, double time, PoseStack stack, VertexConsumer out) {
        // The position term lies in -96..96 because Java's remainder keeps the sign, and it
        // offsets the flicker so neighbouring engines do not pulse in step.
        double phase = time * 0.65 + e.getBlockPos().asLong() % 97;
        // The length wobbles between 0.62 - 0.08 = 0.54 and 0.62 + 0.08 = 0.70 block.
        double length = 0.62 + 0.055 * Math.sin(phase) + 0.025 * Math.sin(phase * 2.7);
        // Advanced fuel picks the blue palette, otherwise the orange one; each entry is red,
        // green, blue, alpha, with the outermost layer first.
        int[][] colors = e.cycle.advanced
                ? new int[][] { { 25, 90, 255, 55 }, { 35, 205, 255, 100 }, { 190, 245, 255, 180 } }
                : new int[][] { { 255, 55, 5, 55 }, { 255, 145, 15, 100 }, { 255, 235, 145, 180 } };
        for (int layer = 0; layer < 3; layer++) {
            // Each inner layer is narrower and shorter: scales of 1.0, 0.72 and 0.44, and reaches
            // of 1.0, 0.81 and 0.62 of the length. Alpha rises layer by layer, so the core is the
            // most opaque.
            double scale = 1.0 - layer * 0.28;
            double reach = length * (1.0 - layer * 0.19);
            int[] color = colors[layer];
            for (int ring = 0; ring < 8; ring++) for (int side = 0; side < 8; side++) {
                vertex(out, stack, phase, reach, scale, ring / 8.0, side * Math.PI / 4, color);
                vertex(out, stack, phase, reach, scale, ring / 8.0, (side + 1) * Math.PI / 4, color);
                vertex(out, stack, phase, reach, scale, (ring + 1) / 8.0, (side + 1) * Math.PI / 4, color);
                vertex(out, stack, phase, reach, scale, (ring + 1) / 8.0, side * Math.PI / 4, color);
            }
        }
    }

    private static void vertex(VertexConsumer out, PoseStack stack, double phase, double length, double scale,
                               double t, double angle, int[] color) {
        // The radius starts at 0.2 × scale at t = 0 and tapers to 0 at t = 1, since (1 - t)^0.65
        // is zero at the tip.
        double radius = (0.20 + 0.035 * Math.sin(t * Math.PI)) * Math.pow(1.0 - t, 0.65) * scale;
        radius *= 1.0 + 0.035 * Math.sin(angle * 4 - t * 13 + phase * 1.4);
        double sway = t * t * 0.025;
        // Dividing cos and sin by the larger of their magnitudes pushes points onto a square: at
        // 45° both become 1, giving a corner, while at 0° the point is (1, 0).
        double edge = Math.max(Math.abs(Math.cos(angle)),
                Math.abs(Math.sin(angle)));
        float x = (float) (0.5 + Math.cos(angle) / edge * radius + sway * Math.sin(phase - t * 7));
        float y = (float) (0.5 + Math.sin(angle) / edge * radius + sway * Math.cos(phase * 0.8 - t * 6));
        // z starts at 1.185, past the block face, and extends by length; alpha fades to 35% at the
        // tip, so 55 becomes 19.
        out.addVertex(stack.last(), x, y, (float) (1.185 + t * length))
                .setColor(color[0], color[1], color[2], (int) (color[3] * (1.0 - t * 0.65)));
    }

    private EngineExhaustRenderer() {}
}

/*
 * When the client config asks for drawing without a base, draws leg and hover block entities
 * itself after the block entity stage, including those carried on Sable sub-levels. For each
 * loaded module it builds an origin and rotation from the sub-level pose, culls by distance and
 * frustum, then calls that block entity's renderer with a camera-relative pose stack. drawing is
 * true only inside that loop, so deferred() returns true only while the config is on and this pass
 * is not running.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
final class PodRenderHook {
    private PodRenderHook() {}

    private static boolean drawing;

    /**
     * Largest distance from the camera, in world units, at which a module is drawn.
     */
    private static final double RANGE = 128.0;

    /**
     * The origin point is grown by this much in every direction for the frustum test.
     */
    private static final double REACH = 7.0;

    static boolean deferred() {
        return !drawing && ClientConfig.drawWithoutBase();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
            || !ClientConfig.drawWithoutBase()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Partial tick used both for the sub-level render pose and for the renderer.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        BlockEntityRenderDispatcher dispatcher = mc.getBlockEntityRenderDispatcher();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;

        // Cleared in finally, so an exception from a renderer does not leave the flag set.
        drawing = true;
        try {
            for (ModuleLinkBehaviour module : ModuleNetwork.loaded(mc.level)) {
                SmartBlockEntity be = module.blockEntity;
                // Skips removed entities and those belonging to another level.
                if (be.isRemoved() || be.getLevel() != mc.level) {
                    continue;
                }
                if (!(be instanceof LegEntity) && !(be instanceof HoverEntity)) {
                    continue;
                }

                Vec3 origin = Vec3.atLowerCornerOf(be.getBlockPos());
                // Stays identity when the block entity is on no sub-level, giving an unrotated
                // draw.
                Matrix4f transform = new Matrix4f();
                SubLevel body = Sable.HELPER.getContaining(be);
                if (body != null) {
                    // Client sub-levels use the pose interpolated for this frame; others use the
                    // logical pose.
                    Pose3dc pose = body instanceof ClientSubLevel client
                        ? client.renderPose(partial) : body.logicalPose();
                    origin = pose.transformPosition(origin);
                    // The images of the unit axes become the matrix columns, giving its rotation;
                    // translation is applied separately through origin.
                    Vec3 x = pose.transformNormal(new Vec3(1, 0, 0));
                    Vec3 y = pose.transformNormal(new Vec3(0, 1, 0));
                    Vec3 z = pose.transformNormal(new Vec3(0, 0, 1));
                    transform.setColumn(0, new Vector4f((float) x.x, (float) x.y, (float) x.z, 0));
                    transform.setColumn(1, new Vector4f((float) y.x, (float) y.y, (float) y.z, 0));
                    transform.setColumn(2, new Vector4f((float) z.x, (float) z.y, (float) z.z, 0));
                }
                // Compares squared distances, so 128 becomes 16384 and no square root is needed.
                if (origin.distanceToSqr(camera) > RANGE * RANGE
                    || event.getFrustum() != null && !event.getFrustum()
                    .isVisible(new AABB(origin, origin)
                        .inflate(REACH))) {
                    continue;
                }
                // Block entities with no registered renderer are skipped.
                BlockEntityRenderer renderer = dispatcher.getRenderer(be);
                if (renderer == null) {
                    continue;
                }
                PoseStack stack = new PoseStack();
                // Translates by origin minus camera, matching the camera-relative space of this
                // stage.
                stack.translate(origin.x - camera.x, origin.y - camera.y,
                    origin.z - camera.z);
                stack.mulPose(transform);
                // Light is sampled at the block's own position, not at the transformed origin.
                renderer.render(be, partial, stack, buffers,
                    LevelRenderer.getLightColor(mc.level, be.getBlockPos()),
                    OverlayTexture.NO_OVERLAY);
                drew = true;
            }
        } finally {
            drawing = false;
        }
        // The buffers are flushed only when at least one renderer ran.
        if (drew) {
            buffers.endBatch();
        }
    }
}

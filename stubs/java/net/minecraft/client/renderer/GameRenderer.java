// Stand-in for Minecraft's GameRenderer: one frame sets up the camera, runs the block-entity renderers in view into the
// counting buffers, posts the level stages and draws the HUD and the open screen into a recording GuiGraphics.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** One frame: the level (when there is one) and then the GUI; returns what the GUI drew. */
    public GuiGraphics render(DeltaTracker deltaTracker) {
        if (minecraft.level != null && minecraft.player != null) renderLevel(deltaTracker);
        GuiGraphics graphics = new GuiGraphics(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        // Only the Post event is posted and no HUD is drawn; NeoForge also posts
        // RenderGuiEvent.Pre before Minecraft's HUD.
        if (!minecraft.options.hideGui && minecraft.level != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
        // The mouse is passed as -1, -1; Minecraft passes the scaled mouse position.
        if (minecraft.screen != null) minecraft.screen.render(graphics, -1, -1, partialTick);
        return graphics;
    }

    private void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.level, minecraft.player, false, false, partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(mainCamera.getYRot(), mainCamera.getXRot(), 0));
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(Axis.ZP.rotationDegrees(angles.getRoll()));
        // The model-view matrix holds only the roll; Minecraft's also turns by the camera's pitch
        // and yaw.
        Matrix4f modelView = new Matrix4f(poseStack.last().pose());
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        Vec3 eye = mainCamera.getPosition();
        // Every block entity of the level is tried, with no frustum culling; Minecraft walks only
        // the sections in view.
        for (BlockEntity blockEntity : minecraft.level.blockEntities()) {
            BlockEntityRenderer<BlockEntity> renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity);
            if (renderer == null) continue;
            // Sable: a sub-level's block entities are seen from the camera brought into their plot.
            Vec3 seenFrom = Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel sub
                    ? sub.renderPose(partialTick).transformPositionInverse(eye) : eye;
            if (!renderer.shouldRender(blockEntity, seenFrom)) continue;
            PoseStack stack = new PoseStack();
            stack.translate(blockEntity.getBlockPos().getX() - eye.x, blockEntity.getBlockPos().getY() - eye.y, blockEntity.getBlockPos().getZ() - eye.z);
            renderer.render(blockEntity, partialTick, stack, buffers, LevelRenderer.getLightColor(minecraft.level, blockEntity.getBlockPos()), OverlayTexture.NO_OVERLAY);
        }
        buffers.endBatch();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, modelView, deltaTracker, mainCamera, null));
        buffers.endBatch();
    }
}

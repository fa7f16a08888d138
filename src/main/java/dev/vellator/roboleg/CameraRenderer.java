/*
 * Draws the camera block entity's model: the pose stack turns the mount face about the block
 * centre, then turns the head about CameraPose.PIVOT by the interpolated angles.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Renders the camera on its mount, the head turned by the interpolated yaw and pitch. */
final class CameraRenderer implements BlockEntityRenderer<CameraEntity> {
    private final AimBearingModel model = new AimBearingModel("camera");

    CameraRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(CameraEntity camera, float partial, PoseStack stack, MultiBufferSource buffers, int light,
            int overlay) {
        stack.pushPose();
        stack.translate(0.5, 0.5, 0.5);
        stack.mulPose(CameraPose.mount(camera.getBlockState().getValue(CameraBlock.FACING)));
        stack.translate(-0.5, -0.5, -0.5);
        Vec3 p = CameraPose.PIVOT;
        stack.translate(p.x, p.y, p.z);
        // Pushed after the mount, this rotation acts on the model first, matching localEye;
        // modelHead adds a -90 degree X turn onto the model's axes.
        stack.mulPose(CameraPose.modelHead(camera.yaw(partial), camera.pitch(partial)));
        stack.translate(-p.x, -p.y, -p.z);

        model.render("Camera", 0, stack, buffers, light);
        stack.popPose();
    }
}

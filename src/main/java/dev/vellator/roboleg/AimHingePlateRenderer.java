/*
 * Draws the upper half of a hinge at its plate block. It picks the leg-hinge model for a
 * LegHingePlateEntity and the aim-hinge model otherwise. It turns the pose stack with
 * AimHingeRenderer.orient so the parts line up with the base's frame, then draws the fixed top
 * part and the shaft spun by its kinetic angle.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the top part and top shaft of a hinge on its plate.
 */
final class AimHingePlateRenderer implements BlockEntityRenderer<AimHingePlateEntity> {

    /**
     * Both models are built once per renderer and reused every frame.
     */
    private final AimBearingModel aim = new AimBearingModel("aim_hinge");
    private final AimBearingModel leg = new AimBearingModel("leg_hinge");

    AimHingePlateRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(AimHingePlateEntity hinge, float partialTick, PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
        AimBearingModel model = hinge instanceof LegHingePlateEntity ? leg : aim;
        BlockState state = hinge.getBlockState();
        Direction face = state.getValue(TurretBearingBlock.FACING);
        // The kinetic angle is multiplied by the facing's axis step, +1 or -1, so the spin is
        // mirrored when FACING points toward the negative end of its axis.
        float shaftAngle = KineticBlockEntityRenderer.getAngleForBe(hinge, hinge.getBlockPos(), face.getAxis()) * face.getAxisDirection().getStep();

        // Push and pop keep orient's rotation from leaking into later rendering.
        ms.pushPose();
        AimHingeRenderer.orient(ms, state);
        model.render("TopPart", 0, ms, buffers, light);
        model.render("TopShaft", shaftAngle, ms, buffers, light);
        ms.popPose();
    }
}

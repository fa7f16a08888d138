/*
 * Shows the plate half of a turret: the top part stays fixed and the top shaft turns with the
 * kinetic network. The leg model is used when the plate is a LegBearingPlateEntity. Both parts are
 * drawn in a pose oriented from the block state, just as the bearing renderer does.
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
 * Draws the top part and top shaft of a turret plate.
 */
final class TurretPlateRenderer implements BlockEntityRenderer<TurretPlateEntity> {

    private final AimBearingModel aim = new AimBearingModel();
    private final AimBearingModel leg = new AimBearingModel("leg_bearing");

    TurretPlateRenderer(BlockEntityRendererProvider.Context unused) {
    }

    @Override
    public void render(TurretPlateEntity plate, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        final AimBearingModel model = plate instanceof LegBearingPlateEntity ? leg : aim;
        final BlockState state = plate.getBlockState();
        final Direction facing = state.getValue(TurretBearingBlock.FACING);

        // The step (+1 or -1) matches the shaft's sign to the bearing renderer's, so the top and
        // bottom shafts turn alike.
        final float shaftAngle = KineticBlockEntityRenderer.getAngleForBe(plate, plate.getBlockPos(),
                facing.getAxis()) * facing.getAxisDirection().getStep();

        // The push and pop keep the orientation from leaking into the caller's pose stack.
        pose.pushPose();
        AimBearingModel.orient(pose, state);
        model.render("TopPart", 0f, pose, buffers, light);
        model.render("TopShaft", shaftAngle, pose, buffers, light);
        pose.popPose();
    }
}

/*
 * Draws the ornithopter bearing in two passes, each inside its own pushed pose so neither
 * transform leaks into the other. The shaft turns at the kinetic network's angle, while the
 * bearing follows the entity's full wing rotation (tilt, yaw, flap and fold) about the mount
 * pivot.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

final class OrnithopterBearingRenderer implements BlockEntityRenderer<OrnithopterBearingEntity> {

    private final AimBearingModel model = new AimBearingModel("ornithopter_bearing");

    OrnithopterBearingRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(final OrnithopterBearingEntity wing, final float partialTicks, final PoseStack ms,
                       final MultiBufferSource buffer, final int light, final int overlay) {
        final Direction facing = wing.getBlockState().getValue(OrnithopterBearingBlock.FACING);

        WingAfterimageRenderer.queue(wing, light);

        // The shaft spins at its kinetic speed.
        final float shaftAngle = WingMount.shaftAngle(
            KineticBlockEntityRenderer.getAngleForBe(wing, wing.getBlockPos(), facing.getAxis()), facing);
        ms.pushPose();
        orient(ms, facing);
        model.render("Shaft", shaftAngle, Axis.YP, ms, buffer, light);
        ms.popPose();

        // The bearing follows the wing rotation about the mount pivot.
        final Vec3 shaftPivot = WingMount.pivot(facing);
        ms.pushPose();
        // Translating to the pivot, rotating, then translating back makes the wing rotation act
        // about the pivot instead of the block corner; orient comes after, so the wing rotation is
        // applied in block space rather than the facing-rotated model space.
        ms.translate(shaftPivot.x, shaftPivot.y, shaftPivot.z);
        ms.mulPose(wing.wingRotation(partialTicks));
        ms.translate(-shaftPivot.x, -shaftPivot.y, -shaftPivot.z);
        orient(ms, facing);
        model.render("Bearing", 0f, ms, buffer, light);
        ms.popPose();
    }

    /**
     * Rotates about the block centre (0.5, 0.5, 0.5) so the facing-turned model stays inside its
     * own block cell.
     */
    private static void orient(final PoseStack ms, final Direction facing) {
        ms.translate(0.5, 0.5, 0.5);
        ms.mulPose(WingMount.modelRotation(facing));
        ms.translate(-0.5, -0.5, -0.5);
    }
}

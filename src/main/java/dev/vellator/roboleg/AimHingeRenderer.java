/*
 * Draws the lower half of a hinge from its block entity: the base, the bottom shaft at the kinetic
 * angle, and the indicator turned about X by the entity's interpolated indicator angle. orient is
 * shared with the plate renderer and rotates the pose stack about the block centre by the rotation
 * HingeFrame derives from the state. While the joint is not assembled, the top part and top shaft
 * are also drawn here, using the shown bend pose when there is one.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

/** Draws a hinge's base, bottom shaft and indicator, and while it is disassembled also its top part. */
final class AimHingeRenderer implements BlockEntityRenderer<AimHingeEntity> {

    /**
     * Translating to the centre, rotating and translating back makes the rotation pivot on the
     * block's centre, not its corner.
     */
    static void orient(PoseStack ms, BlockState state) {
        ms.translate(0.5, 0.5, 0.5);
        ms.mulPose(new Quaternionf().set(HingeFrame.of(state).rotation()));
        ms.translate(-0.5, -0.5, -0.5);
    }

    private final AimBearingModel aim = new AimBearingModel("aim_hinge");
    private final AimBearingModel leg = new AimBearingModel("leg_hinge");

    AimHingeRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(AimHingeEntity hinge, float partialTick, PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
        // The base chooses its model by the LegJoint interface, while the plate renderer tests for
        // LegHingePlateEntity.
        AimBearingModel model = hinge instanceof LegJoint ? leg : aim;
        BlockState state = hinge.getBlockState();
        Direction face = state.getValue(TurretBearingBlock.FACING);
        float shaftAngle = KineticBlockEntityRenderer.getAngleForBe(hinge, hinge.getBlockPos(), face.getAxis()) * face.getAxisDirection().getStep();

        ms.pushPose();
        orient(ms, state);
        model.render("Base", 0, ms, buffers, light);
        model.render("BottomShaft", shaftAngle, ms, buffers, light);
        model.render("Indicator", hinge.indicator(partialTick), Axis.XP, ms, buffers, light);
        ms.popPose();

        // A disassembled joint also draws its top part, bent to the shown pose when there is one.
        if (hinge.isAssembled()) return;
        // A null pose keeps the block's own state and the shaft angle computed above.
        LegJointFacing.Pose pose = hinge.shownBend();
        if (pose != null) {
            // setValue returns a new state, so only the local copy that orient reads through
            // HingeFrame changes; the block in the world is untouched.
            state = state.setValue(TurretBearingBlock.FACING, pose.facing())
                    .setValue(TurretBearingBlock.AIM_FACING, pose.aim())
                    .setValue(AimHingeBlock.TURN, pose.turn());
            // The angle is recomputed on the pose's axis because the bent top shaft may lie on a
            // different axis from the base.
            shaftAngle = KineticBlockEntityRenderer.getAngleForBe(hinge, hinge.getBlockPos(), pose.facing().getAxis())
                    * pose.facing().getAxisDirection().getStep();
        }

        ms.pushPose();
        orient(ms, state);
        model.render("TopPart", 0, ms, buffers, light);
        model.render("TopShaft", shaftAngle, ms, buffers, light);
        ms.popPose();
    }
}

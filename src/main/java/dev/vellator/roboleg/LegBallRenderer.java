package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the ball joint's plate while the joint is unassembled, facing the shown bend if there is one.
 */
final class LegBallRenderer implements BlockEntityRenderer<LegBallEntity> {
    LegBallRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
        final LegBallEntity ball, final float partialTicks, final PoseStack poseStack,
        final MultiBufferSource bufferSource, final int light, final int overlay) {
        final BlockState state = ball.getBlockState();
        // Once assembled, nothing is drawn here.
        if (state.getValue(AimHingeBlock.ASSEMBLED)) return;
        // Face the shown bend, or the block's own facing when there is none.
        final LegJointFacing.Pose shown = ball.shownBend();
        // Apart from FACING, the plate is drawn in its default state, using the given pose, light
        // and overlay.
        final BlockState plate = RoboLeg.LEG_BALL_PLATE.get().defaultBlockState()
            .setValue(TurretBearingBlock.FACING, shown == null
                ? state.getValue(TurretBearingBlock.FACING) : shown.facing());
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
            plate, poseStack, bufferSource, light, overlay);
    }
}

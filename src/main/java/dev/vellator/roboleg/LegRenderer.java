package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** A leg's input shaft, copycat base, and either the Computer Leg's rotor or the articulated leg. */
public final class LegRenderer implements BlockEntityRenderer<LegEntity> {

    private final ArticulatedLegRenderer articulated = new ArticulatedLegRenderer();
    private final CopycatLegBaseRenderer copycatBase = new CopycatLegBaseRenderer();

    public LegRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(LegEntity leg, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Nothing is drawn here while pod rendering is deferred.
        if (PodRenderHook.deferred()) return;
        // Copycat legs draw their base.
        if (leg.copycat()) copycatBase.render(leg, pose, buffers, light, partialTick);
        // Every leg kind draws the input shaft; only its partial differs.
        renderInputShaft(leg, pose, buffers, light);
        // Block-built legs spin the interior rotor; the others draw the articulated leg.
        if (leg.blockBuilt()) renderRotor(leg, partialTick, pose, buffers, light);
        if (!leg.blockBuilt()) articulated.render(leg, partialTick, pose, buffers, light);
    }

    public static float inputShaftAngle(LegEntity leg) {
        Direction input = shaftFace(leg);
        // Signed by the face's shaft sign; renderRotor applies the same sign so the shaft and
        // rotor turn together.
        return KineticBlockEntityRenderer.getAngleForBe(leg, leg.getBlockPos(), input.getAxis())
                * MountFrame.shaftSign(input);
    }


    private static Direction shaftFace(LegEntity leg) {
        BlockState state = leg.getBlockState();
        // Blocks other than LegBlock fall back to FACING, so their state must still carry that
        // property.
        return state.getBlock() instanceof LegBlock block ? block.shaftFace(state) : state.getValue(LegBlock.FACING);
    }

    /** Turn the local +Z axis toward the input face, about the block centre. */
    private static void faceInput(PoseStack pose, Direction input) {
        // Centring first makes the turn pivot on the block centre; callers translate back by −0.5
        // afterwards.
        pose.translate(0.5, 0.5, 0.5);
        if (input.getAxis().isVertical()) {
            pose.mulPose(Axis.XP.rotationDegrees(input == Direction.UP ? 90f : -90f));
        } else {
            pose.mulPose(Axis.YP.rotationDegrees(MountFrame.inputYaw(input)));
        }
    }

    /** The input shaft, spun about its local Z axis at the input shaft's angle. */
    private static void renderInputShaft(LegEntity leg, PoseStack pose,
                                         MultiBufferSource buffers, int light) {
        Direction input = shaftFace(leg);
        SuperByteBuffer model = CachedBuffers.partial(leg.blockBuilt() ? LegPartials.COMPUTER_SHAFT
                : LegPartials.ADVANCED_SHAFT, leg.getBlockState());
        // Pushed and popped so this shaft's transforms do not leak into the rotor or articulated
        // leg drawn after it.
        pose.pushPose();
        faceInput(pose, input);
        pose.translate(-0.5, -0.5, -0.5);
        // Spun about Z because faceInput has already turned local +Z toward the input face.
        KineticBlockEntityRenderer.kineticRotationTransform(model, leg, Direction.Axis.Z, inputShaftAngle(leg), light)
                .renderInto(pose, buffers.getBuffer(RenderType.cutoutMipped()));
        pose.popPose();
    }

    /** The interior rotor, in the shaft's frame so it spins coaxially with it at the leg's rotor angle. */
    private static void renderRotor(LegEntity leg, float partialTick, PoseStack pose,
                                    MultiBufferSource buffers, int light) {
        Direction input = shaftFace(leg);
        SuperByteBuffer model = CachedBuffers.partial(LegPartials.COMPUTER_ROTOR, leg.getBlockState());
        pose.pushPose();
        faceInput(pose, input);
        // Applied before the −0.5 translate so the rotor pivots on the block centre, on the
        // shaft's axis.
        pose.mulPose(Axis.ZP.rotationDegrees(leg.rotorAngle(partialTick)
                * MountFrame.shaftSign(input)));
        pose.translate(-0.5, -0.5, -0.5);
        model.light(light).renderInto(pose, buffers.getBuffer(RenderType.cutoutMipped()));
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(LegEntity entity) {
        // Always true, so the leg is still drawn when its block is outside the view.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }
}

/*
 * Renders a turret or leg bearing block entity, choosing the model by entity type. It measures how
 * far the attached client sub-level has turned about the bearing axis and uses that to turn the
 * rotor. The shafts turn with the kinetic network's angle. The base, shaft, rotor, lock markers
 * and, only while unassembled, the top part are all drawn inside one pushed pose oriented from the
 * block state.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class TurretBearingRenderer implements BlockEntityRenderer<TurretBearingEntity> {

    /**
     * Each model is built once per renderer; render picks one per entity, the "leg_bearing"
     * variant for leg bearings.
     */
    private final AimBearingModel aim = new AimBearingModel();
    private final AimBearingModel leg = new AimBearingModel("leg_bearing");

    TurretBearingRenderer(BlockEntityRendererProvider.Context unused) {
    }

    @Override
    public void render(TurretBearingEntity bearing, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        final AimBearingModel model = bearing instanceof LegBearingEntity ? leg : aim;
        final BlockState state = bearing.getBlockState();
        final Direction facing = state.getValue(TurretBearingBlock.FACING);

        // signed angle about the bearing axis between the configured aim direction and where
        // the attached sub-level actually points, taken from the client render poses
        float angle = 0f;
        if (bearing.getSubLevelID() != null) {
            // The lookup may give null or a non-client sub-level; the instanceof check below skips
            // both and leaves the angle at 0.
            final SubLevel sub = SubLevelContainer.getContainer(bearing.getLevel()).getSubLevel(bearing.getSubLevelID());
            // This is the sub-level that holds the bearing itself, if any, as opposed to the one
            // attached to it.
            final SubLevel container = Sable.HELPER.getContaining(bearing);
            if (sub instanceof ClientSubLevel client) {
                Vec3 wanted = Vec3.atLowerCornerOf(state.getValue(TurretBearingBlock.AIM_FACING).getNormal());
                // an aim direction along the bearing axis can't measure a turn, so use a perpendicular reference
                if (Math.abs(wanted.dot(Vec3.atLowerCornerOf(facing.getNormal()))) > 0.5) {
                    // Example: facing NORTH (axis Z) with aim NORTH gives |dot| = 1 > 0.5, so the
                    // reference becomes (1,0,0). Axis X uses (0,0,-1) instead. Both choices are
                    // perpendicular to their axis, and (1,0,0) also works for axis Y.
                    wanted = facing.getAxis() == Direction.Axis.X ? new Vec3(0, 0, -1) : new Vec3(1, 0, 0);
                }
                // Rotates the reference by the attached sub-level's interpolated pose. The
                // container's inverse pose then cancels any motion of the bearing's own sub-level,
                // so the angle stays relative to the bearing.
                Vec3 actual = client.renderPose(partialTicks).transformNormal(wanted);
                if (container instanceof ClientSubLevel parent)
                    actual = parent.renderPose(partialTicks).transformNormalInverse(actual);

                final Vec3 axis = Vec3.atLowerCornerOf(facing.getNormal());
                // atan2 of the projected cross product and the dot product gives a signed angle in
                // (-π, π]. Example: axis (0,1,0), wanted (1,0,0), actual (0,0,-1) gives cross
                // (0,1,0), so atan2(1, 0) = π/2.
                angle = (float) Math.atan2(axis.dot(wanted.cross(actual)), wanted.dot(actual));
            }
        }

        // the shaft spins with the kinetic network
        final float shaftAngle = KineticBlockEntityRenderer.getAngleForBe(bearing, bearing.getBlockPos(),
                facing.getAxis()) * facing.getAxisDirection().getStep();

        pose.pushPose();
        // Orienting once after the push places every part below in the bearing's frame; the pop
        // restores the caller's stack.
        AimBearingModel.orient(pose, state);
        model.render("Base", 0f, pose, buffers, light);
        model.render("BottomShaft", shaftAngle, pose, buffers, light);
        model.render("Rotor", -angle, pose, buffers, light);
        // lock markers sit at the bearing's configured angle limits
        if (bearing.minAngle != null && bearing.minAngle.enabled())
            model.render("LockMin", (float) Math.toRadians(bearing.minAngle.degrees()), pose, buffers, light);
        if (bearing.maxAngle != null && bearing.maxAngle.enabled())
            model.render("LockMax", (float) Math.toRadians(bearing.maxAngle.degrees()), pose, buffers, light);
        // Only unassembled bearings draw their own top part and top shaft; the plate renderer
        // draws these same two parts on a plate.
        if (!bearing.isAssembled()) {
            model.render("TopPart", 0f, pose, buffers, light);
            model.render("TopShaft", shaftAngle, pose, buffers, light);
        }
        pose.popPose();
    }
}

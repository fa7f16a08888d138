/*
 * Draws the intake compressor with an AimBearingModel, oriented like an engine module frame. When
 * an EngineControllerEntity directly behind faces the same way, its block state sets the
 * orientation; otherwise a default ENGINE_MODULE state is built from the compressor's facing.
 * Create's kinetic angle spins the shaft and first fan, and the second fan turns the other way.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class IntakeCompressorRenderer implements BlockEntityRenderer<IntakeCompressorEntity> {
    private final AimBearingModel model = new AimBearingModel("intake_compressor");

    IntakeCompressorRenderer(BlockEntityRendererProvider.Context context) {}

    /** Shaft angle about the facing axis, signed by the direction of the shaft side. */
    static float shaftAngle(IntakeCompressorEntity entity) {
        Direction facing = entity.getBlockState().getValue(IntakeCompressorBlock.FACING);
        // The sign comes from the back side's axis direction. Facing NORTH gives SOUTH, a step of
        // +1; facing SOUTH gives NORTH, a step of -1.
        return KineticBlockEntityRenderer.getAngleForBe(entity, entity.getBlockPos(),
                facing.getAxis()) * facing.getOpposite().getAxisDirection().getStep();
    }

    @Override
    public void render(IntakeCompressorEntity entity, float partial, PoseStack stack,
                       MultiBufferSource buffers, int light, int overlay) {
        Direction facing = entity.getBlockState().getValue(IntakeCompressorBlock.FACING);
        BlockState frame = RoboLeg.ENGINE_MODULE.get().defaultBlockState()
                .setValue(EngineFrame.FACING, facing)
                .setValue(EngineFrame.AXIS, EngineFrame.upFor(facing));
        BlockEntity supporter = entity.getLevel().getBlockEntity(entity.getBlockPos()
                .relative(facing.getOpposite()));
        // A controller facing another way is ignored, so it cannot reorient the compressor.
        if (supporter instanceof EngineControllerEntity controller
                && controller.getBlockState().getValue(EngineFrame.FACING) == facing) {
            frame = controller.getBlockState();
        }
        stack.pushPose();
        // EngineRenderer.orient applies the chosen frame state's orientation before the parts are
        // drawn.
        EngineRenderer.orient(stack, frame);
        draw(model, shaftAngle(entity), stack, buffers, light);
        stack.popPose();
    }

    /** Draws the base still, the shaft and first fan with the angle, the second fan counter-rotating. */
    static void draw(AimBearingModel model, float angle, PoseStack stack,
                     MultiBufferSource buffers, int light) {
        // The base uses the overload without an axis and a fixed angle of 0, so it stays still.
        model.render("Base", 0.0f, stack, buffers, light);
        model.render("Shaft", angle, Axis.ZP, stack, buffers, light);
        model.render("Fan1", angle, Axis.ZP, stack, buffers, light);
        model.render("Fan2", -angle, Axis.ZP, stack, buffers, light);
    }

}

/*
 * Draws engine controllers and modules by rotating models into each block's engine frame and
 * turning their shaft parts in step with Create's kinetic rotation. orient turns
 * EngineFrame.transform into a pose matrix. render then draws either the controller with its four
 * shafts or a module, and queues each module for EngineExhaustRenderer. moduleDegrees and
 * drawModule are package-visible static helpers for the module path.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class EngineRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
	private final AimBearingModel controller = new AimBearingModel("engine_controller");
	private final AimBearingModel module = new AimBearingModel("engine_module");
	private final AimBearingModel end = new AimBearingModel("engine_module_end", "engine_module");

	EngineRenderer(BlockEntityRendererProvider.Context context) {}

	/**
	 * EngineFrame.transform is sampled at the origin and at the three unit points. The differences
	 * become the matrix columns and the origin becomes a translation, so models built in the
	 * frame's local space take on the block's orientation.
	 */
	static void orient(PoseStack poseStack, BlockState state) {
		Vec3 origin = EngineFrame.transform(state, Vec3.ZERO);
		Vec3 x = EngineFrame.transform(state, new Vec3(1, 0, 0)).subtract(origin);
		Vec3 y = EngineFrame.transform(state, new Vec3(0, 1, 0)).subtract(origin);
		Vec3 z = EngineFrame.transform(state, new Vec3(0, 0, 1)).subtract(origin);
		Matrix4f matrix = new Matrix4f()
			.setColumn(0, new Vector4f((float)x.x, (float)x.y, (float)x.z, 0))
			.setColumn(1, new Vector4f((float)y.x, (float)y.y, (float)y.z, 0))
			.setColumn(2, new Vector4f((float)z.x, (float)z.y, (float)z.z, 0));
		poseStack.translate(origin.x, origin.y, origin.z);
		poseStack.mulPose(matrix);
	}

	@Override public void render(T be, float partial, PoseStack stack, MultiBufferSource buffers,
	                             int light, int overlay) {
		stack.pushPose();
		orient(stack, be.getBlockState());
		if (be instanceof EngineControllerEntity controllerEntity) {
			controller.render("Base", 0, stack, buffers, light);
			// up is the positive end of AXIS, and right is the nearest direction to up × back.
			// Shafts are drawn out front, right, left and back.
			Direction f = controllerEntity.getBlockState().getValue(EngineFrame.FACING), back = f.getOpposite(),
				up = Direction.get(Direction.AxisDirection.POSITIVE, controllerEntity.getBlockState().getValue(EngineFrame.AXIS)),
				right = Direction.getNearest(up.getNormal().cross(back.getNormal()).getX(),
					up.getNormal().cross(back.getNormal()).getY(),
					up.getNormal().cross(back.getNormal()).getZ());
			Direction[] sides = { f, right, right.getOpposite(), back };
			for (int i = 0; i < 4; i++) {
				Direction side = sides[i];
				// Create's per-position offset is removed before the sign is applied and added
				// back after it, so flipping the direction does not shift the shaft's phase.
				float offset = KineticBlockEntityRenderer.getRotationOffsetForPosition(
					controllerEntity, controllerEntity.getBlockPos(), side.getAxis()) * Mth.PI / 180;
				float angle = KineticBlockEntityRenderer.getAngleForBe(controllerEntity,
					controllerEntity.getBlockPos(), side.getAxis()) - offset;
				float sign = 1;
				// With a rotation source, a shaft on the source's axis turns +1 on the source side
				// and -1 opposite it. Shafts on other axes flip when their axis direction matches
				// the source's.
				if (controllerEntity.hasSource()) {
					Direction source = controllerEntity.getSourceFacing();
					sign = side.getAxis() == source.getAxis() ? side == source ? 1 : -1 :
						side.getAxisDirection() == source.getAxisDirection() ? -1 : 1;
				}
				// Shafts 2 and 3 lie across the frame and turn about model X; shafts 1 and 4 lie
				// along it and turn about model Z. Each is scaled by its direction's axis sign.
				controller.render("Shaft" + (i + 1), (angle * sign + offset) *
						(i == 1 || i == 2 ? right : back).getAxisDirection().getStep(),
					i == 1 || i == 2 ? Axis.XP : Axis.ZP, stack, buffers, light);
			}
		} else if (be instanceof EngineModuleEntity moduleEntity) {
			drawModule(moduleEntity.getBlockState().getValue(EngineModuleBlock.END) ? end : module,
				moduleDegrees(moduleEntity), moduleEntity.running, stack, buffers, light);
			EngineExhaustRenderer.queue(moduleEntity);
		}
		stack.popPose();
	}

	/**
	 * The angle is read at the phase anchor so a whole chain shows one crank angle. It is
	 * converted to degrees and negated when the back direction points along a negative axis.
	 */
	static float moduleDegrees(EngineModuleEntity entity) {
		Direction facing = entity.getBlockState().getValue(EngineFrame.FACING);
		return KineticBlockEntityRenderer.getAngleForBe(entity, entity.phaseAnchor(), facing.getAxis())
			* 180 / Mth.PI * facing.getOpposite().getAxisDirection().getStep();
	}

	static void drawModule(AimBearingModel model, float degrees, boolean running, PoseStack stack,
	                       MultiBufferSource buffers, int light) {
		model.render("Base", 0, stack, buffers, light);
		model.render("Shaft", degrees * Mth.PI / 180, Axis.ZP, stack, buffers, light);
		// Pistons slide in opposite directions along model X by sin of the shaft angle times
		// 0.75/16 block. At 90° the offset is 0.046875 block, and a stopped module keeps both
		// centred; each shift is wrapped in its own push and pop.
		float motion = running ? (float)(Math.sin(Math.toRadians(degrees)) * .75 / 16) : 0;
		stack.pushPose();
		stack.translate(motion, 0, 0);
		model.render("Piston1", 0, stack, buffers, light);
		stack.popPose();
		stack.pushPose();
		stack.translate(-motion, 0, 0);
		model.render("Piston2", 0, stack, buffers, light);
		stack.popPose();
	}
}

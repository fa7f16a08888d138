// Stand-in for Create's ControlledContraptionEntity: a contraption turned by the block entity controlling it.
package com.simibubi.create.content.contraptions;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Extends Minecraft's Entity directly, where Create's extends its own abstract contraption entity.
 */
public class ControlledContraptionEntity extends net.minecraft.world.entity.Entity {
    protected Contraption contraption;
    protected BlockPos controllerPos;
    protected Direction.Axis rotationAxis = Direction.Axis.Y;
    /** Degrees now and on the previous tick. */
    protected float angle;
    protected float prevAngle;

    public ControlledContraptionEntity(EntityType<?> type, Level level) { super(type, level); }

    public Contraption getContraption() { return contraption; }

    public void setContraption(Contraption contraption) { this.contraption = contraption; }

    public void setControllerPos(BlockPos controllerPos) { this.controllerPos = controllerPos; }

    /** The block entity at the controller position, when it controls contraptions. */
    public IControlContraption getController() {
        if (controllerPos == null || level() == null) return null;
        return level().getBlockEntity(controllerPos) instanceof IControlContraption controller ? controller : null;
    }

    public void setRotationAxis(Direction.Axis rotationAxis) { this.rotationAxis = rotationAxis; }

    /** On a client, the contraption joins the block entity that controls it there, once the level holds both. */
    @Override
    public void tick() {
        super.tick();
        IControlContraption controller = getController();
        if (level().isClientSide && controller != null && !controller.isAttachedTo(this)) controller.attach(this);
    }

    public void setAngle(float angle) {
        this.prevAngle = this.angle;
        this.angle = angle;
    }

    public float getAngle(float partialTicks) { return Mth.lerp(partialTicks, prevAngle, angle); }

    /** Turns a contraption-local vector by the current angle about the rotation axis. */
    public Vec3 applyRotation(Vec3 localPos, float partialTicks) { return rotate(localPos, getAngle(partialTicks)); }

    public Vec3 reverseRotation(Vec3 localPos, float partialTicks) { return rotate(localPos, -getAngle(partialTicks)); }

    private Vec3 rotate(Vec3 v, float degrees) {
        return switch (rotationAxis) {
            case X -> v.xRot((float) Math.toRadians(degrees));
            case Y -> v.yRot((float) Math.toRadians(degrees));
            case Z -> v.zRot((float) Math.toRadians(degrees));
        };
    }

    /** Turns the pose about the block centre by the current angle. */
    public void applyLocalTransforms(PoseStack matrixStack, float partialTicks) {
        Axis axis = switch (rotationAxis) {
            case X -> Axis.XP;
            case Y -> Axis.YP;
            case Z -> Axis.ZP;
        };
        matrixStack.translate(0.5, 0.5, 0.5);
        matrixStack.mulPose(axis.rotationDegrees(getAngle(partialTicks)));
        matrixStack.translate(-0.5, -0.5, -0.5);
    }
}

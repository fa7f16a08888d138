package dev.vellator.roboleg;

import dev.vellator.roboleg.mixin.TurretAngleAccess;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A leg's bearing joint: a turret bearing turned toward the angle it is driven to.
 */
public final class LegBearingEntity extends TurretBearingEntity implements LegJoint {
    /** Absolute degrees the servo moves toward. */
    private double goal;

    /**
     * The plate takes the given facing and copies this bearing's aim facing.
     */
    @Override
    public BlockState plateState(final Direction facing) {
        return RoboLeg.LEG_BEARING_PLATE.get().defaultBlockState()
            .setValue(TurretBearingBlock.FACING, facing)
            .setValue(TurretBearingBlock.AIM_FACING, getBlockState().getValue(TurretBearingBlock.AIM_FACING));
    }

    /**
     * Only leg bearing plates count, not any other plate block.
     */
    @Override
    public boolean ownsPlate(final BlockState state) {
        return state.is(RoboLeg.LEG_BEARING_PLATE.get());
    }

    /**
     * Sets the goal to the equivalent of {@code degrees} nearest the current angle, clamped when the
     * bearing is limited.
     */
    @Override
    public void drive(final double degrees) {
        if (level == null || !Double.isFinite(degrees)) return;
        final double current = getTargetAngleDegrees();
        // The nearest equivalent angle — the bearing moves as little as possible either way.
        final double target = current + Mth.wrapDegrees(degrees - current);
        if (level.getGameTime() > drivenUntil) {
            // The last move is over: the next one must open from standstill.
            servo.stop();
        }
        // For example, current 350 and degrees 10 give target 370, not 10. A limited bearing then
        // clamps that target to its range.
        goal = limited() ? Math.clamp(target, minimumAngle(), maximumAngle()) : target;
        // Counts as driven for five more ticks.
        drivenUntil = level.getGameTime() + 5;
    }

    /** Last game tick that still counts as externally driven. */
    private long drivenUntil = Long.MIN_VALUE;

    private final JointServo servo = new JointServo();

    /** Passes the pace on to the servo. */
    @Override
    public void pace(final double degreesPerTick) {
        servo.pace(degreesPerTick);
    }

    @Override
    protected boolean externallyDriven() {
        return level != null && level.getGameTime() <= drivenUntil;
    }

    /**
     * Each tick, the servo steps from the current target toward goal, and that step becomes the
     * new target.
     */
    @Override
    protected void externalDrive() {
        ((TurretAngleAccess) (Object) this).roboleg$target(servo.next(getTargetAngleDegrees(), goal));
    }

    @Override protected Vec3 aimDirection() { return null; }

    /** The shaft the bearing turns on. */
    Vec3 shaft() {
        return Vec3.atLowerCornerOf(getBlockState().getValue(TurretBearingBlock.FACING).getNormal());
    }

    /**
     * The direction the bearing treats as zero: its aim facing, made perpendicular to the shaft.
     * When the aim facing lies along the shaft, a fallback axis is used instead.
     */
    Vec3 zeroDirection() {
        final BlockState state = getBlockState();
        final Vec3 axis = shaft();
        Vec3 front = Vec3.atLowerCornerOf(state.getValue(TurretBearingBlock.AIM_FACING).getNormal());
        // Axis-aligned unit vectors give a dot of ±1 or 0, so this only triggers when the aim lies
        // along the shaft. A vertical shaft then falls back to north, and any other shaft falls
        // back to up.
        if (Math.abs(front.dot(axis)) > 0.9) {
            front = Math.abs(axis.y) > 0.9 ? new Vec3(0, 0, -1) : new Vec3(0, 1, 0);
        }
        // Removes the shaft component. For example, shaft (0,1,0) and aim (1,1,0) give (1,0,0).
        return front.subtract(axis.scale(front.dot(axis))).normalize();
    }

    public LegBearingEntity(final BlockPos pos, final BlockState state) {
        super(RoboLeg.LEG_BEARING_ENTITY.get(), pos, state);
    }

    @Override
    public boolean addToTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        HoverTitle.add(tooltip, this);
        tooltip.add(Component.translatable("tooltip.roboleg.leg_bearing"));
        return true;
    }
}

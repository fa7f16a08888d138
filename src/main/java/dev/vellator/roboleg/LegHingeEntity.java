package dev.vellator.roboleg;

import dev.vellator.roboleg.mixin.TurretAngleAccess;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The leg's hinge, driven to an angle through {@link LegJoint#drive}. The servo
 * moves the target angle toward the goal at the paced rate; a drive stays in
 * effect for five ticks after the last call.
 */
public final class LegHingeEntity extends AimHingeEntity implements LegJoint {

    /** Maximum step, in degrees. */
    static final double MAX_STEP = 45.0;

    private double goal;
    /**
     * Starting at Long.MIN_VALUE means the hinge is not externally driven before its first drive.
     */
    private long drivenUntil = Long.MIN_VALUE;
    private final JointServo servo = new JointServo();

    public LegHingeEntity(BlockPos pos, BlockState state) {
        super(RoboLeg.LEG_HINGE_ENTITY.get(), pos, state);
    }

    @Override protected AimHingePlateBlock plateBlock() { return RoboLeg.LEG_HINGE_PLATE.get(); }

    @Override
    public void drive(double degrees) {
        // Non-finite angles, and calls made before the entity has a level, are ignored and leave
        // the previous goal in place.
        if (level == null || !Double.isFinite(degrees)) return;
        // A drive that had lapsed starts the servo afresh.
        if (level.getGameTime() > drivenUntil) servo.stop();
        goal = bounded(0, degrees);
        // A drive at tick t holds through tick t + 5 inclusive, because externallyDriven compares
        // with <=.
        drivenUntil = level.getGameTime() + 5;
    }

    @Override public void pace(double degreesPerTick) { servo.pace(degreesPerTick); }

    @Override protected boolean externallyDriven() { return level != null && level.getGameTime() <= drivenUntil; }

    @Override
    protected void externalDrive() {
        TurretAngleAccess self = (TurretAngleAccess) (Object) this;
        // Each driven tick moves the target angle one servo step from its current value toward the
        // goal. The mixin accessor writes it.
        self.roboleg$target(servo.next(getTargetAngleDegrees(), goal));
    }

    // Driven externally; it has no aim direction.
    @Override protected Vec3 aimDirection() { return null; }

    @Override
    public boolean addToTooltip(List<Component> text, boolean shift) {
        HoverTitle.add(text, this);
        text.add(Component.translatable("tooltip.roboleg.leg_hinge"));
        return true;
    }
}

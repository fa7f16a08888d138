package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.vellator.roboleg.mixin.TurretAngleAccess;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A ball joint driven on three axes.
 * <p>
 * Axis 0 is the inherited hinge angle; axes 1 and 2 are tracked here, each with its own rest
 * behaviour and {@link JointServo}.
 */
public final class LegBallEntity extends AimHingeEntity implements LegJoint {
    /** Axis 0 is inherited; axes 1 and 2 are the two this block adds. */
    public static final int AXES = 3;

    /** The angles each servo moves toward. */
    private final double[] goal = new double[AXES];

    /** Shown angles this tick. */
    private final double[] now = new double[AXES];

    /** Shown angles the previous tick, for interpolation. */
    private final double[] before = new double[AXES];

    /** Last game tick that still counts as externally driven. */
    private long drivenUntil = Long.MIN_VALUE;

    /** Rest angle of axis 1. */
    private BearingRestBehaviour rest2;

    /** Rest angle of axis 2. */
    private BearingRestBehaviour rest3;

    /** Range of axis 1 each side of zero, in degrees; widened to include its rest angle. */
    static final double MIDDLE_RANGE = 75.0;

    public LegBallEntity(final BlockPos pos, final BlockState state) {
        super(RoboLeg.LEG_BALL_ENTITY.get(), pos, state);
    }

    @Override
    protected AimHingePlateBlock plateBlock() {
        return RoboLeg.LEG_BALL_PLATE.get();
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Indices 1 and 2 are the axes these rest behaviours belong to.
        rest2 = new BearingRestBehaviour(this, 1);
        rest3 = new BearingRestBehaviour(this, 2);
        behaviours.add(rest2);
        behaviours.add(rest3);
    }

    /** The base's axis for the given index: right, front, then up. */
    static Vec3 baseAxis(final BlockState state, final int axis) {
        // Any index other than 0 or 1 gives the up axis.
        final HingeFrame f = HingeFrame.of(state);
        return axis == 0 ? f.right() : axis == 1 ? f.front() : f.up();
    }

    /**
     * Axis 1 spans at least ±75° and stretches to take in its rest angle, so rest 80 gives
     * -75..80. Axes 0 and 2 use the inherited limits.
     */
    @Override
    double lowest(final int axis) {
        return axis == 1 ? Math.min(-MIDDLE_RANGE, restDegrees(1)) : minimumAngle();
    }

    @Override
    double highest(final int axis) {
        return axis == 1 ? Math.max(MIDDLE_RANGE, restDegrees(1)) : maximumAngle();
    }

    /**
     * In axis order 0, 1, 2. The entries for axes 1 and 2 are null until addBehaviours has run.
     */
    List<BearingRestBehaviour> restBoxes() {
        return List.of(restAngle, rest2, rest3);
    }

    /**
     * Reads 0 while the rest behaviours do not exist yet.
     */
    @Override
    public int restDegrees(final int axis) {
        final BearingRestBehaviour box = axis == 0 ? restAngle : axis == 1 ? rest2 : rest3;
        return box == null ? 0 : box.degrees();
    }

    /**
     * Axis 0 reads the inherited target; axes 1 and 2 read the shown angle.
     */
    public double angle(final int axis) {
        return axis == 0 ? getTargetAngleDegrees() : now[axis];
    }

    /**
     * partial is clamped to 0..1, so this never extrapolates. For example, before 10, now 20 and
     * partial 0.25 give 12.5.
     */
    double angle(final int axis, final double partial) {
        return before[axis] + (now[axis] - before[axis]) * Math.clamp(partial, 0, 1);
    }

    /** Drives axis 0. */
    @Override
    public void drive(final double degrees) {
        drive(0, degrees);
    }

    /**
     * Sets the goal of one axis, bounded to its range. A drive after a pause stops the servos
     * first, so the move starts from standstill.
     */
    @Override
    public void drive(final int axis, final double degrees) {
        // Non-finite angles are ignored, so NaN never reaches a goal. axis must be 0, 1 or 2.
        if (level == null || !Double.isFinite(degrees)) return;
        // After more than five ticks without a drive, all three servos stop, not just this axis.
        if (level.getGameTime() > drivenUntil) for (final JointServo s : servo) s.stop();
        goal[axis] = bounded(axis, degrees);
        // Counts as driven for five more ticks.
        drivenUntil = level.getGameTime() + 5;
    }

    @Override
    protected boolean externallyDriven() {
        return level != null && level.getGameTime() <= drivenUntil;
    }

    // One servo per axis.
    private final JointServo[] servo = {new JointServo(), new JointServo(), new JointServo()};

    /** Passes the pace on to every servo. */
    @Override
    public void pace(final double degreesPerTick) {
        for (final JointServo s : servo) s.pace(degreesPerTick);
    }

    /**
     * Axis 0 is written through the turret target accessor; axes 1 and 2 step their own shown
     * angle. Steps under 0.001° are dropped, so a settled servo does not mark the entity changed
     * every tick.
     */
    @Override
    protected void externalDrive() {
        ((TurretAngleAccess) (Object) this).roboleg$target(servo[0].next(getTargetAngleDegrees(), goal[0]));
        for (int i = 1; i < AXES; i++) {
            final double to = servo[i].next(now[i], goal[i]);
            if (Math.abs(to - now[i]) > 0.001) {
                now[i] = to;
                setChanged();
            }
        }
    }

    @Override
    public void tick() {
        // On the server, remember last tick's angles and reset all axes while unassembled.
        if (level != null && !level.isClientSide) {
            System.arraycopy(now, 0, before, 0, AXES);
            if (!isAssembled()) {
                for (int i = 0; i < AXES; i++) before[i] = now[i] = goal[i] = 0;
            }
        }
        super.tick();
    }

    /**
     * Only axes 1 and 2 are stored here; axis 0 is saved by the superclass.
     */
    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider provider, final boolean clientPacket) {
        super.write(tag, provider, clientPacket);
        tag.putDouble("BallAngle2", now[1]);
        tag.putDouble("BallAngle3", now[2]);
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider provider, final boolean clientPacket) {
        // Loading sets before and goal to the loaded angle, so the servo and interpolation start
        // at rest there. Non-finite values load as 0, and others are clamped to ±90.
        super.read(tag, provider, clientPacket);
        for (int i = 1; i < AXES; i++) {
            final double v = tag.getDouble("BallAngle" + (i + 1));
            before[i] = now[i] = goal[i] = Double.isFinite(v) ? Math.clamp(v, -90, 90) : 0;
        }
    }

    @Override
    protected Vec3 aimDirection() {
        return null;
    }

    @Override
    public boolean addToTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        HoverTitle.add(tooltip, this);
        tooltip.add(Component.translatable("tooltip.roboleg.leg_hinge"));
        return true;
    }
}

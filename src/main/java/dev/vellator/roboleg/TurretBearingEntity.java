package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;

import dev.vellator.roboleg.mixin.TurretAngleAccess;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;

/**
 * The turret and leg joint servo. Each tick it sets the extra kinetics' speed to turn the bearing
 * toward an aim direction inside an optional angle window.
 */
public class TurretBearingEntity extends SwivelBearingBlockEntity {

    public static final float MAX_AIM_RPM = 96f;

    // Frame set through craft(); null falls back to the joint's default frame.
    public Direction craftFront;
    /**
     * This is meaningful only while craftFront is set. It is not saved otherwise and reads back as
     * 0.
     */
    public int craftSide;

    public TurretBearingEntity(BlockPos pos, BlockState state) {
        this(RoboLeg.TURRET_ENTITY.get(), pos, state);
    }

    protected TurretBearingEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);

        // Leg joints are not linked into the module network.
        if (!(this instanceof LegJoint)) behaviours.add(new ModuleLinkBehaviour(this));

        // The inherited scroll options are dropped; the settings live on this class's own behaviours.
        behaviours.removeIf(b -> {
            if (b instanceof ScrollOptionBehaviour<?> option) {
                option.value = 0;
                return true;
            }
            return false;
        });

        // Leg joints only get a rest angle; turrets get return mode, aiming speed and angle limits.
        if (this instanceof LegJoint) {
            restAngle = new BearingRestBehaviour(this);
            behaviours.add(restAngle);
        } else {
            returnMode = new TurretReturnBehaviour(this);
            behaviours.add(returnMode);
            aimingSpeed = new AimingSpeedBehaviour(this);
            behaviours.add(aimingSpeed);
            minAngle = new BearingLimitBehaviour(this, false);
            maxAngle = new BearingLimitBehaviour(this, true);
            behaviours.add(minAngle);
            behaviours.add(maxAngle);
        }
    }

    /**
     * Truncates to whole degrees, so 180.0 becomes 180.
     */
    int aimRange() {
        return (int) angleRange();
    }

    /** Applies aim settings sent from the joint menu, ignoring out-of-range values. */
    void configureAim(SyncPackets.AimSettings settings) {
        // Leg joints have no limit behaviours and ignore these settings.
        if (minAngle == null) return; // no aim limits on this joint
        int range = aimRange();
        int lo = settings.minimum(), hi = settings.maximum();
        // 0 means no limit. Any other value must lie within aimRange of 181, which is 1 to 361 for
        // the default range of 180.
        for (int v : new int[]{lo, hi})
            if (v != 0 && Math.abs(v - 181) > range) return;
        // An inverted window is rejected only when both ends are set.
        if (lo != 0 && hi != 0 && lo > hi) return;
        // The speed and idle values must be valid indexes into their options.
        if (settings.speed() < 0 || settings.speed() >= AimingSpeedBehaviour.count()
                || settings.idle() < 0 || settings.idle() >= TurretReturnBehaviour.Mode.values().length) return;

        // This is computed before the setters run, so it compares against the old values.
        boolean changed = lo != minAngle.getValue() || hi != maxAngle.getValue()
                || settings.speed() != aimingSpeed.getValue() || settings.idle() != returnMode.getValue();
        returnMode.setValue(settings.idle());
        aimingSpeed.setValue(settings.speed());
        // Reset both to zero first so the new window is accepted in either direction.
        minAngle.setValue(0);
        maxAngle.setValue(0);
        minAngle.setValue(lo);
        maxAngle.setValue(hi);
        setChanged();
        sendData();
        // Feedback plays only when something actually changed.
        if (changed) aimingSpeed.playFeedbackSound(aimingSpeed);
    }

    /// Direction from this joint to the active controller's aim point, in the carrier's local
    /// frame when the joint sits on one; null without an active controller or target.
    protected Vec3 aimDirection() {
        SubLevel body = Sable.HELPER.getContaining(this);
        SynchronizerEntity brain = ModuleNetwork.controller(this);
        if (brain != null && ModuleNetwork.active(this)) {
            Vec3 target = brain.aimPoint();
            if (target == null) return null;
            // The target is taken as world space, so the joint's center is moved into world space
            // when it is carried. The result is turned back into the carrier's frame by rotation
            // only.
            Vec3 origin = body == null ? worldPosition.getCenter()
                    : body.logicalPose().transformPosition(worldPosition.getCenter());
            Vec3 direction = target.subtract(origin);
            return body == null ? direction : body.logicalPose().transformNormalInverse(direction);
        }
        return null;
    }

    /** Bearing heading (0=north, +90=west) of a direction. */
    static double heading(Vec3 direction) {
        // North (0,0,-1) gives atan2(0,1) = 0, and west (-1,0,0) gives atan2(1,0) = 90.
        return Math.toDegrees(Math.atan2(-direction.x, -direction.z));
    }

    JointFrame frame(int axis) {
        // Without a crafted front, non-hinge joints twist. A hinge tilts on axis 1, twists on axis
        // 2 and bends otherwise.
        if (craftFront == null)
            return new JointFrame(!(this instanceof AimHingeEntity) ? JointFrame.Kind.TWIST
                    : axis == 1 ? JointFrame.Kind.TILT : axis == 2 ? JointFrame.Kind.TWIST : JointFrame.Kind.BEND, 1);
        // The axis the frame is built around depends on the joint type.
        Vec3 about = this instanceof LegBallEntity
                ? LegBallEntity.baseAxis(getBlockState(), axis)
                : this instanceof LegBearingEntity bearing ? bearing.shaft() : HingeFrame.of(getBlockState()).right();
        return JointFrame.of(about, craftFront, craftSide);
    }

    void craft(Direction front, int side) {
        // An unchanged frame skips the save and the resync.
        if (front == craftFront && side == craftSide) return;
        craftFront = front;
        craftSide = side;
        setChanged();
        sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The frame is written only when set. On read, an absent key clears it back to the default
        // frame.
        if (craftFront != null) {
            tag.putString("CraftFront", craftFront.getSerializedName());
            tag.putInt("CraftSide", craftSide);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        craftFront = tag.contains("CraftFront") ? Direction.byName(tag.getString("CraftFront")) : null;
        craftSide = tag.getInt("CraftSide");
    }

    /**
     * The axis is ignored here, so every axis shares the one window.
     */
    double lowest(int axis) { return minimumAngle(); }
    double highest(int axis) { return maximumAngle(); }
    double bounded(int axis, double degrees) { return Math.clamp(degrees, lowest(axis), highest(axis)); }

    private double desiredAngle;

    public double desiredAngle() {
        return desiredAngle;
    }

    @Override
    public float calculateStressApplied() {
        // The stress is a fixed 8 whatever the speed.
        lastStressApplied = 8f;
        return 8f;
    }

    @Override
    public boolean addToTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToTooltip(tooltip, isPlayerSneaking);
        HoverTitle.add(tooltip, this);
        tooltip.add(Component.translatable("tooltip.roboleg.turret_limit",
                (int) aimingRpm()).withStyle(ChatFormatting.GRAY));
        return true;
    }

    public TurretReturnBehaviour returnMode;
    public AimingSpeedBehaviour aimingSpeed;
    public BearingLimitBehaviour minAngle;
    public BearingLimitBehaviour maxAngle;
    // Only set on leg joints.
    public BearingRestBehaviour restAngle;

    /** Top rotation speed in rpm. */
    public float aimingRpm() {
        // Without an aiming-speed behaviour, as on leg joints, the cap is 32 rpm.
        return aimingSpeed == null ? 32f : aimingSpeed.rpm();
    }

    /** The rest angle in degrees; 0 without a rest behaviour. */
    public int restDegrees() {
        return restAngle == null ? 0 : restAngle.degrees();
    }

    public int restDegrees(int axis) {
        return restDegrees();
    }

    protected double carrierSign() {
        return 1.0;
    }

    protected Vec3 servoAxis() {
        // Unit vector along the bearing's facing axis.
        Direction.Axis axis = getBlockState().getValue(TurretBearingBlock.FACING).getAxis();
        return axis == Direction.Axis.X ? new Vec3(1, 0, 0)
                : axis == Direction.Axis.Y ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
    }

    /**
     * Always false here, so this class always takes the aiming path in tick.
     */
    protected boolean externallyDriven() {
        return false;
    }

    protected void externalDrive() {
    }

    public boolean limited() {
        // Needs both limit behaviours, which only turrets have, and at least one of them enabled.
        return minAngle != null && maxAngle != null && (minAngle.enabled() || maxAngle.enabled());
    }

    /** Bound on either side when no limit is set, in degrees. */
    protected double angleRange() {
        return 180.0;
    }

    /** The lower bound, in degrees. */
    public double minimumAngle() {
        // Capped at the upper bound so the window never inverts. A minimum of 90 with a maximum of
        // 30 gives a lowest of 30.
        return minAngle == null || !minAngle.enabled() ? -angleRange() : Math.min(minAngle.degrees(), maximumAngle());
    }

    /** The upper bound, in degrees. */
    public double maximumAngle() {
        return maxAngle == null || !maxAngle.enabled() ? angleRange() : maxAngle.degrees();
    }

    /** The target itself when inside the window, otherwise the nearer bound by wrapped distance. */
    private double limitTarget(double degrees) {
        double lowest = minimumAngle(), highest = maximumAngle();
        if (degrees >= lowest && degrees <= highest) return degrees;
        // In the window -45 to 45, a target of 170 is 145 from the lower bound and 125 from the
        // upper, so 45 is chosen. Ties go to the lower bound.
        double down = Math.abs(Mth.wrapDegrees(degrees - lowest));
        double up = Math.abs(Mth.wrapDegrees(degrees - highest));
        return down <= up ? lowest : highest;
    }

    /**
     * The equivalent of an angle, among its principal value and that value one turn either way,
     * that lies closest to the window.
     */
    private double limitRepresentative(double current) {
        // Java % keeps the dividend's sign, so -370 gives -10. In the window 100 to 200, an angle
        // of 190 becomes -170, and -170 + 360 = 190 is kept because it lies inside.
        double principal = current % 360.0D;
        if (principal > 180.0D) principal -= 360.0D;
        if (principal < -180.0D) principal += 360.0D;

        double best = principal;
        double lowest = minimumAngle(), highest = maximumAngle();
        double bestDistance = Math.abs(principal - Math.clamp(principal, lowest, highest));
        for (double candidate : new double[]{principal - 360.0D, principal + 360.0D}) {
            double distance = Math.abs(candidate - Math.clamp(candidate, lowest, highest));
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Limits a speed so one tick of motion doesn't carry the angle past a configured bound. */
    public float boundedRpm(float desired) {
        if (!limited()) return desired;
        double current = getTargetAngleDegrees();
        double axisSign = getBlockState().getValue(TurretBearingBlock.FACING).getAxisDirection().getStep();
        double systemRpm = desired * axisSign;
        // At 20 ticks per second, 1 rpm is 360/60/20 = 0.3 degrees per tick.
        double headroom = systemRpm * 0.3; // degrees moved in one tick
        double lowest = minimumAngle(), highest = maximumAngle();
        if (current < lowest) {
            // Outside the window only motion back toward it is allowed.
            headroom = Math.clamp(headroom, 0, highest - current);
        } else if (current > highest) {
            headroom = Math.clamp(headroom, lowest - current, 0);
        } else {
            headroom = Math.clamp(headroom, lowest - current, highest - current);
        }
        // With 10 rpm, an angle at 44 and a bound at 45, the 3 degrees are clamped to 1, which
        // returns about 3.33 rpm.
        return (float) (headroom / (axisSign * 0.3));
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Leg joints show no goggle tooltip.
        return !(this instanceof LegJoint) && super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    @Override
    public void tick() {
        // The client only runs the inherited tick.
        if (level == null || level.isClientSide) { super.tick(); return; }

        // Replace a plain swivel plate with this mod's plate, carrying its data over.
        if (isAssembled() && getPlatePos() != null && level.getBlockState(getPlatePos()).is( SimBlocks.SWIVEL_BEARING_LINK_BLOCK) && level.getBlockEntity(getPlatePos()) instanceof SwivelBearingPlateBlockEntity old) {
            BlockState oldState = level.getBlockState(getPlatePos());
            // The data is saved before the old plate is prepared and replaced, since replacing the
            // block discards its block entity.
            CompoundTag tag = old.saveWithFullMetadata(level.registryAccess());
            old.beforeAssembly();
            level.setBlockAndUpdate(getPlatePos(), plateState(oldState.getValue(TurretBearingBlock.FACING)));
            TurretPlateEntity plate = (TurretPlateEntity)level.getBlockEntity(getPlatePos());
            plate.loadWithComponents(tag, level.registryAccess());
            plate.setParent(this);
        }

        // Keep the stored angle at the equivalent closest to the configured window.
        if (limited()) {
            // With the window -90 to 90, a stored 370 becomes 10. Target and last are moved
            // together by whole turns.
            double raw = getTargetAngleDegrees(), limited = limitRepresentative(raw);
            if (limited != raw) {
                TurretAngleAccess access = (TurretAngleAccess)this;
                access.roboleg$target(limited);
                access.roboleg$last(limited);
            }
        }

        // While driven externally, the servo's own speed is held at zero.
        if (externallyDriven()) {
            getExtraKinetics().setSpeed(0);
            super.tick();
            externalDrive();
            return;
        }

        float speed = 0;
        Vec3 direction = aimDirection();
        // Records whether a real target exists before the fallbacks below fill in direction.
        boolean piloted = direction != null;
        if (direction == null && returnMode != null && returnMode.get() == TurretReturnBehaviour.Mode.RETURN)
            direction = homeDirection();
        boolean recover = limited() && (getTargetAngleDegrees() < minimumAngle()
                || getTargetAngleDegrees() > maximumAngle());
        // An angle outside the window heads back even without a target or return mode.
        if (recover && direction == null) direction = homeDirection();
        // Aim only while assembled, turning and not overstressed.
        if (direction != null && direction.lengthSqr() > 1.0e-8 && isAssembled() && Math.abs(getSpeed()) >= 1f && !isOverStressed()) {
            Direction facing = getBlockState().getValue(TurretBearingBlock.FACING);
            // Recovering with no target and no return mode keeps the current angle, which
            // limitTarget then clamps to the nearest bound. limited() implies returnMode is
            // non-null here.
            desiredAngle = recover && !piloted && returnMode.get() != TurretReturnBehaviour.Mode.RETURN
                    ? getTargetAngleDegrees() : targetAngle(direction);
            if (limited()) desiredAngle = limitTarget(desiredAngle);
            double diff = angleError(desiredAngle, getTargetAngleDegrees());
            double compensation = 0;
            SubLevel body = Sable.HELPER.getContaining(this);
            if (piloted && body instanceof ServerSubLevel server) {
                RigidBodyHandle handle = RigidBodyHandle.of(server);
                if (handle.isValid()) {
                    // Counter the carrier's spin about the servo axis, converted from rad/s to rpm.
                    Vec3 axis = servoAxis(), world = server.logicalPose().transformNormal(axis);
                    Vector3dc spin = handle.getAngularVelocity();
                    // Projects the carrier's angular velocity onto the servo axis in world space.
                    compensation = -(spin.x() * world.x + spin.y() * world.y + spin.z() * world.z)
                            * 30.0 / Math.PI * carrierSign();
                }
            }
            // Each tick closes 40% of the error. A 30 degree error asks for 40 rpm, which is then
            // capped at the aiming rpm and at the input speed.
            speed = (float) Mth.clamp(facing.getAxisDirection().getStep() * diff * 0.4 / 0.3 + compensation, -Math.min(aimingRpm(), Math.abs(getSpeed())), Math.min(aimingRpm(), Math.abs(getSpeed())));
        }

        // A speed of 0 whenever nothing is aimed at stops the servo.
        getExtraKinetics().setSpeed(speed);

        super.tick();
    }

    public BlockState plateState(Direction facing) {
        return RoboLeg.TURRET_PLATE.get().defaultBlockState()
                .setValue(TurretBearingBlock.FACING, facing)
                .setValue(TurretBearingBlock.AIM_FACING, getBlockState().getValue(TurretBearingBlock.AIM_FACING));
    }

    public boolean ownsPlate(BlockState state) {
        return state.is(RoboLeg.TURRET_PLATE.get());
    }

    /** The idle aim: the block's aim front. */
    protected Vec3 homeDirection() {
        Direction front = getBlockState().getValue(TurretBearingBlock.AIM_FACING);
        // A unit vector in the block frame, matching what targetAngle expects.
        return Vec3.atLowerCornerOf(front.getNormal());
    }

    /** The joint angle that points the aim front along the given direction, signed by the axis direction. */
    protected double targetAngle(Vec3 direction) {
        BlockState state = getBlockState();
        Direction facing = state.getValue(TurretBearingBlock.FACING);
        return TurretAiming.angle(direction, facing, state.getValue(TurretBearingBlock.AIM_FACING)) * facing.getAxisDirection().getStep();
    }

    /** Raw difference when limited, otherwise wrapped to the shortest turn. */
    protected double angleError(double target, double current) {
        // With limits, the raw difference never wraps through the excluded arc. Without limits, a
        // target of 170 from -170 turns -20 rather than 340.
        return limited() ? target - current : Mth.wrapDegrees(target - current);
    }
}

package dev.vellator.roboleg;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.eriksonn.aeronautics.config.AeroConfig;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Ornithopter bearing: a propeller bearing whose attached wing flaps
 * instead of spinning. The flap follows the shaft speed, and the lift
 * scales with the flap envelope, the sail power and the air pressure.
 */
public final class OrnithopterBearingEntity extends PropellerBearingBlockEntity {

    // Client audio hook; a no-op by default.
    public static Consumer<OrnithopterBearingEntity> clientAudio = w -> {
    };

    // Flap stroke in degrees (10..60).
    public int amplitude = 35;
    // Wing side: 0 or 180 degrees of flap phase.
    public int phaseOffset = 0;

    // Maximum gyro tilt in degrees (10..45).
    public int tiltLimit = 45;
    // Wing yaw in degrees (-30..30).
    public int yaw = 0;

    private boolean disassembling;
    private float previousFlap;
    // Current flap amplitude, eased toward its target each tick.
    private float envelope;
    // Fold state: 0 = spread, 1 = folded. Eased every tick toward the
    // controller's fold state.
    private float foldProgress;
    private float previousFold;
    // Stress last committed to the kinetic network; NaN = none yet.
    private float networkStress = Float.NaN;
    // Gyro tilt, slerped toward its target each tick.
    private final Quaternionf gyroTilt = new Quaternionf();
    private final Quaternionf previousGyroTilt = new Quaternionf();

    // Set while the base tick runs; getAngularSpeed reports 0 then.
    private boolean inWingTick;
    private boolean cruiseFold;
    private boolean flapping;
    private float cruiseBlend;
    private float previousCruiseBlend;
    private float cruiseTarget;

    // Scroll-value behaviours of the mount.
    public WingSetting amplitudeControl;
    public WingSetting phaseControl;
    public WingTiltSetting tiltControl;
    public WingYawSetting yawControl;

    // Flap amplitude streamed to clients of controller-bound wings;
    // -1 = not received yet.
    private float flightAmplitude = -1f;

    // Flight state sampled once per tick.
    private volatile WingFlight.State flight = WingFlight.State.FREE;

    // Block count of the contraption the cached wing box was built from.
    private int trailBoxBlocks = -1;

    public OrnithopterBearingEntity(BlockPos pos, BlockState state) {
        super(RoboLeg.ORNITHOPTER_ENTITY.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Drop the movement mode and thrust direction options.
        behaviours.remove(movementMode);
        behaviours.remove(getThrustDirectionOption());
        amplitudeControl = new WingSetting(this, false);
        phaseControl = new WingSetting(this, true);
        behaviours.add(amplitudeControl);
        behaviours.add(phaseControl);
        tiltControl = new WingTiltSetting(this);
        behaviours.add(tiltControl);
        yawControl = new WingYawSetting(this);
        behaviours.add(yawControl);
        behaviours.add(new ModuleLinkBehaviour(this));
    }

    /** Flap frequency in beats per second for a shaft speed, capped at 6. */
    public static double frequency(final double rpm) {
        // The sign of the rpm is ignored. 120 rpm gives 3 beats/s, and anything from 240 rpm up is
        // capped at 6.
        return Math.min(6.0, Math.abs(rpm) / 40.0);
    }

    /** Flap angle in degrees at the given tick time. */
    public static double flap(final double ticks, final double rpm, final double amplitude, final int phaseDegrees) {
        // ticks/20 converts ticks to seconds, and a phase of 180 shifts by half a beat so the two
        // sides flap opposite. At amplitude 35, 40 rpm (1 Hz) and tick 5, this gives 35*sin(pi/2)
        // = 35.
        return amplitude * Math.sin(2.0 * Math.PI * (ticks / 20.0 * frequency(rpm) + phaseDegrees / 360.0));
    }

    public float getAngularSpeed() {
        // Zero during the base tick; otherwise scaled by the envelope and
        // the current point of the beat.
        if (inWingTick || level == null) {
            return 0;
        }
        // At 64 rpm and envelope 35, w = 19.2. The cos factor scales this by between 0.75 (at
        // stroke ends) and 1.0 (at mid-stroke).
        final double w = Math.abs(getSpeed()) * 0.3 * (envelope / 35f);
        return (float) (w * (0.75 + 0.25 * Math.abs(Math.cos(
            2 * Math.PI * (level.getGameTime() / 20.0 * frequency(getSpeed()) + phaseOffset / 360.0)))));
    }

    public float getInterpolatedAngle(final float partialTicks) {
        // While flapping, the angle is computed directly from the game time;
        // otherwise it is interpolated between the last two ticks.
        if (!flapping || !running || level == null) {
            return Mth.lerp(partialTicks, previousFlap, angle);
        }
        // This samples the flap curve continuously one tick behind the game time instead of
        // lerping between stored ticks.
        return (float) flap(level.getGameTime() - 1 + partialTicks, getSpeed(), envelope, phaseOffset);
    }

    @Override
    public void tick() {
        // Snapshot the last tick's state before anything changes, so render interpolation has a
        // start point.
        previousFlap = angle;
        previousFold = foldProgress;
        previousGyroTilt.set(gyroTilt);

        inWingTick = true;
        // The finally clears the flag even if the base tick throws. Otherwise getAngularSpeed
        // would report 0 permanently.
        try {
            super.tick();
        } finally {
            inWingTick = false;
        }

        if (level == null) {
            return;
        }
        flight = WingFlight.sample(this);

        previousCruiseBlend = cruiseBlend;
        if (level.isClientSide) {
            // The client eases 35% per tick toward the streamed cruise target and snaps once
            // within 0.001, so the blend settles exactly.
            cruiseBlend += (cruiseTarget - cruiseBlend) * 0.35f;
            if (Math.abs(cruiseBlend - cruiseTarget) < 0.001f) {
                cruiseBlend = cruiseTarget;
            }
        } else {
            final SubLevel carrier = Sable.HELPER.getContaining(this);
            // Without a containing sub-level, the velocity counts as 0.
            cruiseFold = FoldedWingControl.cruise(cruiseFold,
                carrier == null ? 0 : WingFlight.velocity(carrier).length());
            cruiseBlend = FoldedWingControl.advance(cruiseBlend, cruiseFold);
        }

        // Ease the fold toward the controller's fold state.
        foldProgress = (float) Math.clamp(foldProgress + (flight.folded() ? 0.075 : -0.075), 0.0, 1.0);

        // No stroke while stopped, overstressed, folded or mid-fold.
        float target = !running || movedContraption == null || Math.abs(getSpeed()) < 1f || isOverStressed()
            || flight.folded() || foldProgress != 0f
            ? 0
            : (float) (amplitude * flight.power() * flight.trim());

        // Clients of controller-bound wings use the streamed amplitude.
        if (level.isClientSide && ModuleNetwork.controller(this) != null && flightAmplitude >= 0) {
            // A value of -1 means no streamed amplitude has been received yet, so the local target
            // stays in use.
            target = flightAmplitude;
        } else {
            // Record the local target so write() streams it to clients.
            flightAmplitude = target;
        }

        // Controller-bound wings sync every fourth tick.
        if (!level.isClientSide && ModuleNetwork.controller(this) != null && level.getGameTime() % 4 == 0) {
            sendData();
        }

        // The envelope eases 18% per tick toward the target. From 0 toward 35 it reaches 6.3 and
        // then about 11.5, and snaps once within 0.005.
        envelope += (target - envelope) * 0.18f;
        if (Math.abs(envelope - target) < 0.005) {
            envelope = target;
        }
        // This decides whether getInterpolatedAngle uses the direct flap curve.
        flapping = target > 0;
        // Flap while driven, otherwise decay toward rest.
        final float wanted = target > 0
            ? (float) flap(level.getGameTime(), getSpeed(), envelope, phaseOffset)
            : angle * 0.75f;
        // With no target, the angle shrinks by 25% per tick and snaps to 0 under 0.005. A bearing
        // that is not running is held at 0.
        if (Math.abs(wanted) < 0.005 && target == 0) {
            angle = 0;
        } else {
            angle = running ? wanted : 0;
        }

        // Gyro target from the sub-level's logical pose; level when inactive.
        final SubLevel sub = Sable.HELPER.getContaining(this);
        final Quaternionf targetTilt = isActive() && sub != null
            ? WingFlight.tilt(sub.logicalPose().orientation(), new Vector3d(), arm(sub), flight, tiltLimit, WingFlight.velocity(sub))
            : new Quaternionf();
        // Turn 18% of the way toward the target each tick. Normalizing keeps the quaternion at
        // unit length.
        gyroTilt.slerp(targetTilt, 0.18f).normalize();

        if (movedContraption != null) {
            applyRotation();
        }

        if (level.isClientSide) {
            clientAudio.accept(this);
        } else if (level.getGameTime() % 20 == 0) {
            // Push the stress to the network only when it changed.
            final float s = calculateStressApplied();
            // Push when no stress has been committed yet (NaN) or the change exceeds 0.01. A drop
            // to exactly 0 is pushed even if it is smaller than 0.01.
            if (!Float.isFinite(networkStress)
                || Math.abs(s - networkStress) > 0.01f
                || s == 0f && networkStress != 0f) {
                networkStress = s;
                if (hasNetwork()) {
                    getOrCreateNetwork().updateStressFor(this, s);
                }
                // Sends the new networkStress to clients for the goggle readout.
                sendData();
            }
        }
    }

    /** Stops the flap at once and syncs the zeroed state. */
    void zeroLiftForBinding() {
        flapping = false;
        envelope = 0;
        // This is 0, not -1, so clients of bound wings treat it as a received zero stroke.
        flightAmplitude = 0;
        angle = 0;
        // Clearing previousFlap as well stops rendering from lerping back from the old angle.
        previousFlap = 0;
        setChanged();
        sendData();
    }

    void controllerFoldChanged() {
        flight = WingFlight.sample(this);
        if (flight.folded()) {
            zeroLiftForBinding();
            // The stress is zeroed at once rather than waiting for the 20-tick check. While
            // folded, calculateStressApplied stays 0, so the next check sees no change.
            networkStress = 0f;
            if (hasNetwork()) {
                getOrCreateNetwork().updateStressFor(this, 0f);
            }
        }
        sendData();
    }

    public float foldingProgress() {
        return foldProgress;
    }

    public float foldCruiseProgress() {
        return cruiseBlend;
    }

    /** Whether the wing is folded or folding with a contraption attached. */
    public boolean usesSailAerodynamics() {
        return running && movedContraption != null && (flight.folded() || foldProgress > 0f);
    }

    public double effectiveAmplitude() {
        return envelope;
    }

    private Vector3d arm(final SubLevel sub) {
        // This is the block centre relative to the sub-level centre.
        return new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5)
            .sub(WingFlight.center(sub));
    }

    /** The full orientation of the attached contraption at
     *  {@code partialTicks} (0 = previous tick, 1 = current): gyro tilt,
     *  yaw and flap, blended toward the folded pose by the fold progress. */
    public Quaternionf wingRotation(final float partialTicks) {
        // The order is gyro tilt, then yaw, then flap about the flap axis. Yaw is forced to 0
        // while disassembling so the blocks are placed straight.
        final Quaternionf q = new Quaternionf(previousGyroTilt).slerp(gyroTilt, partialTicks)
            .rotateY((float) Math.toRadians(disassembling ? 0 : yaw));
        final float a = (float) Math.toRadians(getInterpolatedAngle(partialTicks));
        if (flapAxis(getBlockState().getValue(OrnithopterBearingBlock.FACING)) == Direction.Axis.X) {
            q.rotateX(a);
        } else {
            q.rotateZ(a);
        }
        final float fold = Mth.lerp(partialTicks, previousFold, foldProgress);
        // With no fold, the flap pose is returned unchanged. Otherwise it is slerped toward the
        // folded pose by the fold fraction.
        return fold > 0f
            ? q.slerp(WingMount.yaw(disassembling ? 0.0 : yaw)
                .mul(FoldedWingControl.deflection(flight))
                .mul(WingFlight.foldedRotation(getBlockState().getValue(OrnithopterBearingBlock.FACING),
                    flight.nose(), phaseOffset, Mth.lerp(partialTicks, previousCruiseBlend, cruiseBlend))), fold)
            : q;
    }

    /**
     * Contraption-local bounds of the wing's blocks, shifted one block
     * along the facing. Cached per contraption and block count. Null
     * without a contraption or while disassembling.
     */
    public AABB wingBox() {
        final ControlledContraptionEntity moved = movedContraption;
        if (moved == null || disassembling) {
            return null;
        }
        final Contraption contraption = moved.getContraption();
        if (contraption == null) {
            return null;
        }
        final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
        if (blocks.isEmpty()) {
            return null;
        }
        // The cache is rebuilt only when the contraption instance or its block count changes.
        if (trailBox == null || trailBoxOwner != contraption || trailBoxBlocks != blocks.size()) {
            final Vec3i n = getBlockState().getValue(OrnithopterBearingBlock.FACING).getNormal();
            int x0 = Integer.MAX_VALUE;
            int y0 = x0;
            int z0 = x0;
            int x1 = Integer.MIN_VALUE;
            int y1 = x1;
            int z1 = x1;
            for (final BlockPos p : blocks.keySet()) {
                x0 = Math.min(x0, p.getX());
                y0 = Math.min(y0, p.getY());
                z0 = Math.min(z0, p.getZ());
                x1 = Math.max(x1, p.getX());
                y1 = Math.max(y1, p.getY());
                z1 = Math.max(z1, p.getZ());
            }
            // Block positions are min corners, so each max gets +1. Blocks at x 0..2 facing EAST
            // give x 1..4.
            trailBox = new AABB(x0 + n.getX(), y0 + n.getY(), z0 + n.getZ(),
                x1 + 1 + n.getX(), y1 + 1 + n.getY(), z1 + 1 + n.getZ());
            trailBoxOwner = contraption;
            trailBoxBlocks = blocks.size();
        }
        return trailBox;
    }

    private AABB trailBox;
    private Object trailBoxOwner;

    /** Whether a trail belongs on this wing at all. */
    public boolean trailActive(final int minRpm) {
        return level != null && isActive() && foldProgress == 0f
            && Math.abs(getSpeed()) >= minRpm && envelope >= 3f && wingBox() != null;
    }

    /** Beat period at the current drive, in ticks. */
    public double trailPeriodTicks() {
        // The 0.05 floor prevents division by zero: 0 rpm gives 400 ticks, while 120 rpm (3 Hz)
        // gives about 6.7.
        return 20.0 / Math.max(0.05, frequency(getSpeed()));
    }

    /** Trail fade from 0 at an envelope of 3 to 1 at 15. */
    public float trailFade() {
        // An envelope of 9 gives 0.5.
        return Mth.clamp((envelope - 3f) / 12f, 0f, 1f);
    }

    /**
     * The flap angle {@code back} ticks before the given render time.
     */
    public double flapDegreesAt(final float partialTicks, final double back) {
        // This requires a non-null level.
        return flap(level.getGameTime() - 1 + partialTicks - back, getSpeed(), envelope, phaseOffset);
    }

    /**
     * The wing orientation at a lagged time: the current gyro tilt and
     * yaw with the flap angle recomputed for that moment.
     */
    public Quaternionf trailRotation(final float partialTicks, final double back) {
        // This applies no fold blend and no disassembly check. trailActive already requires
        // foldProgress == 0.
        final Quaternionf q = new Quaternionf(previousGyroTilt).slerp(gyroTilt, partialTicks)
            .rotateY((float) Math.toRadians(yaw));
        final float a = (float) Math.toRadians(flapDegreesAt(partialTicks, back));
        if (flapAxis(getBlockState().getValue(OrnithopterBearingBlock.FACING)) == Direction.Axis.X) {
            q.rotateX(a);
        } else {
            q.rotateZ(a);
        }
        return q;
    }

    /**
     * Extends the render box over the wing, inflated by the box's
     * longest edge so the swinging wing stays inside it.
     */
    @Override
    public AABB getRenderBoundingBox() {
        final AABB box = wingBox();
        final AABB self = super.getRenderBoundingBox();
        if (box == null) {
            return self;
        }
        // A 5x1x3 wing box inflates by 5 on every side.
        final double reach = Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize()));
        // Moves the contraption-local box into world coordinates before merging it with the
        // bearing's own box.
        return self.minmax(box.move(worldPosition)).inflate(reach);
    }

    /** The horizontal axis perpendicular to the facing's axis. */
    public static Direction.Axis flapAxis(final Direction facing) {
        // A facing on X flaps about Z. Z and also UP/DOWN flap about X.
        return facing.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    @Override
    protected void applyRotation() {
        super.applyRotation();
        if (movedContraption == null) {
            return;
        }
        final Direction facing = getBlockState().getValue(OrnithopterBearingBlock.FACING);
        final Direction.Axis axis = flapAxis(facing);
        movedContraption.setRotationAxis(axis);
        // Shift the contraption so the wing rotates about the mount's
        // anchor offset rather than the contraption origin.
        final Vec3 offset = WingMount.anchorOffset(facing);
        // With the identity rotation, delta is zero and the contraption sits exactly on the anchor
        // block.
        final Vec3 delta = WingGyro.rotate(offset, wingRotation(1f)).subtract(offset);
        final BlockPos anchor = worldPosition.relative(facing);
        movedContraption.setPos(anchor.getX() + delta.x, anchor.getY() + delta.y, anchor.getZ() + delta.z);
    }

    /**
     * Attaches a bearing contraption to this mount, seated one block
     * along the facing, and starts it on the server.
     */
    public void attach(final ControlledContraptionEntity contraption) {
        // Only bearing contraptions are accepted. Anything else is ignored silently.
        if (!(contraption.getContraption() instanceof BearingContraption)) {
            return;
        }
        movedContraption = contraption;
        setChanged();
        final BlockPos anchor = worldPosition.relative(
            getBlockState().getValue(OrnithopterBearingBlock.FACING));
        contraption.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        // Only the server starts the bearing, and clients learn running from the synced data.
        if (!level.isClientSide) {
            running = true;
            sendData();
        }
        contraptionInitialize();
    }

    /** Does nothing for the ornithopter. */
    public void activeTick() {
    }

    public boolean isActive() {
        return running && movedContraption != null && Math.abs(getSpeed()) >= 1f
            && !isOverStressed() && !flight.folded() && foldProgress == 0f;
    }

    @Override
    public void disassemble() {
        // Reset flap, fold and tilt so the blocks are placed unrotated.
        disassembling = true;
        // The flag makes wingBox return null and yaw count as 0 until super.disassemble finishes.
        // The finally clears it even if disassembly throws.
        try {
            flapping = false;
            // Resetting previousFold as well keeps wingRotation from blending in a stale fold.
            foldProgress = previousFold = 0f;
            angle = 0f;
            previousFlap = 0f;
            envelope = 0f;
            gyroTilt.identity();
            previousGyroTilt.identity();
            if (movedContraption != null) {
                applyRotation();
            }
            super.disassemble();
        } finally {
            disassembling = false;
        }
    }

    public float calculateStressApplied() {
        // A folded or folding wing applies no stress.
        if (flight.folded() || foldProgress > 0f) {
            // lastStressApplied is zeroed too, so the cached value matches what is returned.
            lastStressApplied = 0f;
            return 0f;
        }
        // While overstressed, charge at least the requested stroke.
        double effectiveFlap = running ? envelope : 0;
        if (running && isOverStressed()) {
            // Overstress sets the stroke target to 0, so the envelope decays. Without this, the
            // charged stress would fall along with it.
            effectiveFlap = Math.max(effectiveFlap, amplitude * flight.power() * flight.trim());
        }
        // Sail power below 2 counts as 2, and the flap is clamped to 0..60. Sail 8 at flap 35
        // gives 4*8*35/35 = 32.
        return lastStressApplied =
            (float) (4.0F * Math.max(2.0F, totalSailPower) * Math.clamp(effectiveFlap, 0.0, 60.0) / 35.0);
    }

    /**
     * Propeller-bearing thrust with the flap envelope in place of the
     * blade spin and a small pulse at twice the beat frequency. Zero
     * when inactive or facing up or down.
     */
    public double lift() {
        // A facing of up or down gives no lift.
        if (!isActive() || getBlockState().getValue(OrnithopterBearingBlock.FACING).getAxis() == Direction.Axis.Y) {
            return 0;
        }
        final double k = AeroConfig.server().physics.propellerBearingThrust.get();
        // 4*pi gives twice the beat frequency. The pulse ranges from 0.8 to 1.0.
        final double pulse = 0.9 + 0.1 * Math.cos(4 * Math.PI * (level.getGameTime() / 20.0 * frequency(getSpeed()) + phaseOffset / 360.0));
        // Sail 4 gives 4^1.5 = 8. Speed is capped at 240 rpm, and an envelope of 45 gives a factor
        // of 1.
        return Math.pow(totalSailPower, 1.5)
            * Math.min(240.0f, Math.abs(getSpeed()))
            * k
            * (envelope / 45f)
            * getCurrentAirPressure()
            * pulse;
    }

    public void sable$physicsTick(final ServerSubLevel subLevel,
                                  final RigidBodyHandle handle,
                                  final double timeStep) {
        final double liftForce = lift();
        // The negated test also rejects NaN.
        if (!(liftForce > 0)) {
            return;
        }
        final Quaterniond orientation = subLevel.logicalPose().orientation();

        final Vector3d rPos = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
        final Vector3d r = new Vector3d(rPos).sub(WingFlight.center(subLevel));
        // The angular velocity is expressed in the sub-level's local frame for the gyro terms.
        final Vector3d localVel = orientation.transformInverse(new Vector3d(handle.getAngularVelocity()));

        // Scale the lift by the gyro term and push along the tilted up axis.
        final double gyroScale = WingGyro.liftScale(orientation, localVel, r);
        final Quaternionf rot = WingFlight.tilt(orientation, localVel, r, flight, tiltLimit,
            handle.getLinearVelocity());
        final Vector3f dir = rot.transform(new Vector3f(0f, 1f, 0f));
        // The force is scaled by the step length before being queued.
        final Vector3d force = new Vector3d(dir.x, dir.y, dir.z).mul(liftForce * gyroScale * timeStep);

        subLevel.getOrCreateQueuedForceGroup(ForceGroups.PROPULSION.get())
            .applyAndRecordPointForce(new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5), force);
    }

    @Override
    public void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Before any stress has been committed, the current computed value is written instead.
        tag.putFloat("WingNetworkStress", Float.isFinite(networkStress) ? networkStress : calculateStressApplied());
        tag.putInt("FlapAmplitude", amplitude);
        tag.putInt("FlapPhase", phaseOffset);
        tag.putInt("WingTiltLimit", tiltLimit);
        tag.putInt("WingYaw", yaw);
        tag.putFloat("FlapEnvelope", envelope);
        tag.putFloat("WingFoldProgress", foldProgress);
        tag.putFloat("WingFoldCruise", cruiseBlend);
        tag.putBoolean("WingFoldCruising", cruiseFold);
        tag.putFloat("FlightAmplitude", flightAmplitude);
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Keep the old fold as the previous value so the change is interpolated.
        previousFold = foldProgress;
        foldProgress = Math.clamp(tag.getFloat("WingFoldProgress"), 0f, 1f);
        final float savedCruise = Math.clamp(tag.getFloat("WingFoldCruise"), 0f, 1f);
        if (clientPacket) {
            cruiseTarget = savedCruise;
        } else {
            // On a full load, the previous and current values match, so nothing is interpolated.
            previousCruiseBlend = cruiseBlend = savedCruise;
            cruiseFold = tag.getBoolean("WingFoldCruising");
        }
        // Only client packets take the stored stress; otherwise it is
        // recomputed.
        networkStress = clientPacket && tag.contains("WingNetworkStress")
            ? tag.getFloat("WingNetworkStress")
            : Float.NaN;
        // A missing key gives 35. A missing yaw reads as 0.
        amplitude = tag.contains("FlapAmplitude") ? Math.clamp(tag.getInt("FlapAmplitude"), 10, 60) : 35;
        tiltLimit = tag.contains("WingTiltLimit") ? Math.clamp(tag.getInt("WingTiltLimit"), 10, 45) : 45;
        yaw = Math.clamp(tag.getInt("WingYaw"), -30, 30);
        // Snap the stored phase to one of the two wing sides.
        final int rawPhase = Math.floorMod(tag.getInt("FlapPhase"), 360);
        phaseOffset = rawPhase >= 90 && rawPhase < 270 ? 180 : 0;
        envelope = tag.getFloat("FlapEnvelope");
        // A missing key means no streamed amplitude, which is -1.
        flightAmplitude = tag.contains("FlightAmplitude") ? tag.getFloat("FlightAmplitude") : -1f;
    }

    private static void goggleLine(final List<Component> text, final String key,
                                   final Object... args) {
        // The four-space literal indents each line under the goggle header.
        text.add(Component.literal("    ").append(Component.translatable(key, args)));
    }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        goggleLine(tooltip, "goggles.roboleg.wing_header");
        goggleLine(tooltip, "goggles.roboleg.wing_sails", (int) totalSailPower,
            String.format(Locale.ROOT, "%.2f", frequency(getSpeed())));
        goggleLine(tooltip, "goggles.roboleg.wing_stroke", String.format(Locale.ROOT, "%.1f", effectiveAmplitude()), amplitude);
        // phaseOffset is 0 or 180, so this passes 0 or 1.
        goggleLine(tooltip, "goggles.roboleg.wing_side", WingSetting.sideName(phaseOffset / 180), tiltLimit);
        goggleLine(tooltip, "goggles.roboleg.wing_yaw", yaw);
        // Stress per rpm times the absolute theoretical speed.
        goggleLine(tooltip, "goggles.roboleg.wing_stress", Math.round((Float.isFinite(networkStress)
            ? networkStress
            : calculateStressApplied()) * Math.abs(getTheoreticalSpeed())));
        return true;
    }
}

package dev.vellator.roboleg;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3d;

/**
 * Air cushion pod. Fires a cone of jets at the ground and holds the hull at a commanded height.
 */
public final class HoverEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    /** Cushion gap used when no controller is linked. */
    public static final double DEFAULT_GAP = 2.0;
    /** Smallest cushion gap. */
    public static final double MIN_GAP = 0.25;
    /** Lifted mass per RPM; scaled by gravity and air pressure. */
    public static final double LIFT_PER_RPM = 0.25;
    /** Time factor of the squeeze term from closing speed. */
    public static final double SQUEEZE_TIME = 0.6;
    /** Plenum filter time constant. */
    public static final double PLENUM_TIME = 0.1;
    /** Cap on cushion force, in multiples of a pod's share of weight. */
    public static final double CUSHION_CAP = 5.0;

    /** Rays per jet: one along the axis, the rest on a cone around it. */
    public static final int RAYS = 9;
    /** Half-angle of the ray cone. */
    public static final double CONE = Math.toRadians(14.0);
    /** Horizontal drag per unit of a pod's mass share. */
    public static final double DRAG = 0.1;
    /** Gravitational acceleration. */
    public static final double GRAVITY = 9.81;
    /** Drive fades out as speed along the drive direction nears this. */
    public static final double MAX_SPEED = 45.0;
    /** Target yaw rate at full turn input. */
    public static final double TURN_RATE = 1.1;

    /** Maximum yaw acceleration. */
    public static final double TURN_ACCEL = 2.2;
    /** Maximum jet swivel angle. */
    public static final double MAX_VECTOR = Math.toRadians(60.0);
    /** Proportional gain of the levelling controller. */
    public static final double LEVEL_GAIN = 14.0;
    /** Integral gain of the levelling controller. */
    public static final double LEVEL_INTEGRAL = 14.0;
    /** Damping gain against pitch and roll rate. */
    public static final double LEVEL_DAMPING = 6.0;

    /** Anti-windup limit for the levelling integral. */
    public static final double MAX_INTEGRAL = 0.15;
    /** Offset of the jet origin along the pod's up axis. */
    public static final double JET_ORIGIN = 0.6;
    /** Lean into the drive direction at full drive. */
    public static final double MAX_LEAN = Math.toRadians(7.0);

    /** Jet tilt for driving with little spare thrust. */
    public static final double DRIVE_VECTOR = Math.toRadians(32.0);
    /** Jet tilt for driving with ample spare thrust. */
    public static final double MAX_DRIVE_VECTOR = Math.toRadians(48.0);
    /** Lowest drive grip under full load. */
    public static final double MIN_GRIP = 0.35;

    /** Published read tuple; a single volatile reference avoids mixed command generations. */
    record Snapshot(
            double forward, double strafe, double turn, boolean brake, Vec3 nose, double gap, List<Vec3> pods
    ) {
        static final Snapshot IDLE = new Snapshot(0, 0, 0, false, null, DEFAULT_GAP, List.of());
    }

    private volatile Snapshot snapshot = Snapshot.IDLE;

    /** Test-only command, used when no controller is linked. */
    static volatile ControlMath.Command testCommand;

    /** Test-only nose direction; {@link #testCommand} decides whether it is active. */
    static volatile Vec3 testNose;

    /** Last physics tick: whether any ray found ground, the axis ray's gap, and weight over available thrust. */
    public volatile boolean supporting;
    /**
     * -1 means no reading.
     */
    public volatile double lastGap = -1;
    public volatile double lastLoad = -1;

    /** How hard the jet is working, 0 to 1. */
    public volatile double lastEffort;

    /** Jet tilt follow times when swinging out and when returning. */
    public static final double JET_SWING_TIME = 0.3;
    public static final double JET_RETURN_TIME = 0.12;

    /** Filtered cushion pressure; NaN until the first contact. */
    private double plenum = Double.NaN;

    /** Levelling integral and smoothed jet tilt. */
    private double tiltIntegralX;
    private double tiltIntegralZ;
    private double smoothX, smoothZ;
    private int particleClock;

    /** Jet tilt from the physics tick, read on the server tick. */
    volatile double jetX, jetZ;

    /** Synced jet tilt; only resent when it changes noticeably. */
    private float sentX, sentZ;

    /** Rendered tilt: server-authored, chased at the client. */
    private float shownX, shownZ;
    private float previousX, previousZ;

    /** Nozzle opening; fully open when idle. */
    static final float MIN_OPEN = 0f;
    static final float IDLE_OPEN = 1f;
    private float sentOpen = IDLE_OPEN;
    private float shownOpen = IDLE_OPEN;
    private float previousOpen = IDLE_OPEN;

    /** How hard the fan is pushing, spinning the blade. */
    private float sentEffort, shownEffort, previousEffort;

    /** Client-only fan angle; signs keep clockwise and counterclockwise RPM visually correct. */
    private float fanExtra, previousFanExtra;

    float fanExtra(float partial) {
        return previousFanExtra + (fanExtra - previousFanExtra) * partial;
    }

    float visualTiltX(float partial) {
        return previousX + (shownX - previousX) * partial;
    }

    float visualTiltZ(float partial) {
        return previousZ + (shownZ - previousZ) * partial;
    }

    float visualOpen(float partial) {
        return previousOpen + (shownOpen - previousOpen) * partial;
    }

    /**
     * Nozzle opening: narrows when the hull sits low relative to the target gap and when the jet
     * works hard.
     */
    private float nozzleOpen() {
        if (!running()) return IDLE_OPEN;
        // No axis reading yet, so a partly closed nozzle is shown.
        if (lastGap < 0) return 0.85f;
        var g = targetGap();
        // Example: at the target gap with no effort the opening is 0.7. At zero gap and full
        // effort it is 0. At twice the gap with no effort it clamps to 1.
        var authority =
                0.3 - 0.6 * Math.max(-1.0, Math.min(1.0, (lastGap - g) / g)) + 0.5 * Math.max(0.0, Math.min(1.0, lastEffort));
        return (float)
                Math.max(0, Math.min(1, 1.0 - authority));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Sync the target values; clients ease toward them.
        tag.putFloat("JetX", sentX);
        tag.putFloat("JetZ", sentZ);
        tag.putFloat("Open", sentOpen);
        tag.putFloat("Effort", sentEffort);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        sentX = tag.getFloat("JetX");
        sentZ = tag.getFloat("JetZ");
        // A missing tag keeps the nozzle fully open.
        sentOpen = tag.contains("Open") ? tag.getFloat("Open") : IDLE_OPEN;
        sentEffort = tag.getFloat("Effort");
    }

    public HoverEntity(BlockPos pos, BlockState state) {
        super(RoboLeg.HOVER_ENTITY.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(new ModuleLinkBehaviour(this));
    }

    @Override
    public float calculateStressApplied() {
        this.lastStressApplied = LegConfig.stressPerRpm() * 0.75f;
        return this.lastStressApplied;
    }

    /** The side opposite the block's facing. */
    public Direction podSide() {
        return getBlockState().getValue(HoverBlock.FACING).getOpposite();
    }

    /** The jet's origin: centre of the neighbouring block on the pod side, just below the pod. */
    public Vec3 nozzle() {
        // Coordinates are in the sub-level's own frame, so callers transform them through the
        // pose.
        var out = podSide();
        return new Vec3(
                worldPosition.getX() + 0.5 + out.getStepX(), worldPosition.getY() - 0.10, worldPosition.getZ() + 0.5 + out.getStepZ());
    }

    /** Cushion height requested by the linked controller, or {@link #DEFAULT_GAP} without one. */
    public double targetGap() {
        var brain = ModuleNetwork.controller(this);
        return brain == null ? DEFAULT_GAP : brain.hoverGap();
    }

    /** How far down the jets look for ground. */
    static double reach(double gap) {
        return 2.0 * gap;
    }

    boolean jetting() {
        return running();
    }

    /** Smoothed jet effort; zero when not running. */
    float effort(float partial) {
        return running() ? Math.max(0, Math.min(1, previousEffort + (shownEffort - previousEffort) * partial)) : 0;
    }

    private boolean running() {
        // Needs at least 1 RPM either way and no overstress.
        return Math.abs(getSpeed()) >= 1 && !isOverStressed();
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).inflate(3);
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;

        if (!level.isClientSide) {
            snapshot = sample();
            // Only broadcast changes a player can notice.
            var x = running() ? (float) jetX : 0;
            var z = running() ? (float) jetZ : 0;
            var open = nozzleOpen();
            var effort = running() ? (float) lastEffort : 0;
            // The jet tilt uses the summed change of both axes.
            if (Math.abs(x - sentX) + Math.abs(z - sentZ) > 0.02f
                    || Math.abs(open - sentOpen) > 0.03f
                    || Math.abs(effort - sentEffort) > 0.03f) {
                sentX = x;
                sentZ = z;
                sentOpen = open;
                sentEffort = effort;
                sendData();
            }
            return;
        }

        // Ease the shown values toward the received targets.
        previousX = shownX;
        previousZ = shownZ;
        // Halves the remaining gap each tick.
        shownX += (sentX - shownX) * 0.5f;
        shownZ += (sentZ - shownZ) * 0.5f;
        previousOpen = shownOpen;
        shownOpen += (sentOpen - shownOpen) * 0.25f;
        previousEffort = shownEffort;
        shownEffort += (sentEffort - shownEffort) * 0.25f;
        previousFanExtra = fanExtra;
        // 0.12° per RPM each tick, scaled by effort. Example: 64 RPM at full effort gives 7.68°
        // per tick.
        fanExtra += Math.signum(getSpeed()) * Math.abs(getSpeed()) * 0.12f * shownEffort;
        // Wrapping past ±3600° keeps float precision. Copying to the previous value avoids a
        // one-frame spin in interpolation.
        if (fanExtra >  360f * 10 || fanExtra < -360f * 10) {
            fanExtra %= 360f;
            previousFanExtra = fanExtra;
        }

        // Particles spawn on every second client tick.
        if (!running() || ++particleClock % 2 != 0) return;
        var sub = Sable.HELPER.getContaining(this);
        if (sub == null) return;

        var emit = sub.logicalPose().transformPosition(nozzle());
        var g = targetGap();
        // Spray where the air meets the ground or water surface.
        var splash = cushionSurface(level, emit.x, emit.z, emit.y + 0.3, emit.y - reach(g) - 1.0);
        if (splash != null && emit.y - splash.y < reach(g) + 0.5) {
            var random = level.random;
            level.addParticle(
                    ParticleTypes.CLOUD,
                    emit.x + (random.nextDouble() - 0.5) * 0.6,
                    splash.y + 0.08,
                    emit.z + (random.nextDouble() - 0.5) * 0.6,
                    (random.nextDouble() - 0.5) * 0.25,
                    0.01,
                    (random.nextDouble() - 0.5) * 0.25);
        }
    }

    private Snapshot sample() {
        var own = Sable.HELPER.getContaining(this);

        // Nozzles of all supporting pods on the same sub-level.
        var pods = new ArrayList<Vec3>();
        if (own != null) {
            for (var actor : own.getPlot().getBlockEntityActors()) {
                // supporting comes from each pod's last physics tick, so a pod counts only after
                // finding ground.
                if (actor instanceof HoverEntity h && h.supporting) pods.add(h.nozzle());
            }
        }

        var brain = ModuleNetwork.controller(this);
        if (brain == null) {
            // Without a controller the pod only holds the default gap, unless a test command is set.
            var command = testCommand;
            if (command == null) return new Snapshot(0, 0, 0, false, null, DEFAULT_GAP, List.copyOf(pods));
            return new Snapshot(
                    command.forward(), command.strafe(), command.turn(), false, testNose, DEFAULT_GAP, List.copyOf(pods));
        }

        // Brake on the brake bit of the wing input or on the controller's hover brake.
        int wings = brain.wingInput();
        boolean braking = (wings & ControlMath.AIR_BRAKE) != 0 || brain.hoverBraking();
        var control = new ControlMath.Command(brain.flightAxis(0), brain.flightAxis(1), brain.flightAxis(2), false);
        // Bring the controller's facing into this pod's sub-level frame.
        var nose = Vec3.atLowerCornerOf(brain.getBlockState().getValue(SynchronizerBlock.FACING).getNormal());
        var brainSpace = Sable.HELPER.getContaining(brain);
        // Nose goes from the controller's sub-level to world, then into this one. A null sub-level
        // means the world frame.
        if (brainSpace != own) {
            if (brainSpace != null) nose = brainSpace.logicalPose().transformNormal(nose);
            if (own != null) nose = own.logicalPose().transformNormalInverse(nose);
        }
        double standoff = brain.hoverGap();
        return new Snapshot(
                control.forward(),
                control.strafe(),
                control.turn(),
                braking,
                nose,
                standoff,
                List.copyOf(pods));
    }

    /**
     * The surface a jet lifts off: the ground, or the topmost fluid surface between the nozzle and
     * the ground.
     */
    static Vec3 cushionSurface(BlockGetter level, double x, double z, double from, double to) {
        var ground = TerrainProbe.surface(level, x, z, from, to);
        var floor = ground == null ? to : ground.y;

        // Walk the column down, taking the topmost fluid between the nozzle and the ground.
        for (int y = Mth.floor(from); y >= Mth.floor(floor); y--) {
            var at = new BlockPos(Mth.floor(x), y, Mth.floor(z));
            var fluid = level.getFluidState(at);
            if (fluid.isEmpty()) continue;
            var top = y + fluid.getHeight(level, at);
            // A fluid surface outside the probed span is skipped.
            if (top > from || top < to) continue;
            // A fluid surface not above the ground leaves the ground as the surface.
            return ground != null && top <= ground.y ? ground : new Vec3(x, top, z);
        }
        return ground;
    }

    @Override
    public void sable$physicsTick(ServerSubLevel sub, RigidBodyHandle body, double dt) {
        // A non-finite or zero step would poison the filters.
        if (!body.isValid() || dt <= 0 || !Double.isFinite(dt)) return;
        // Idle pods reset their state and do no work.
        if (!running()) {
            supporting = false;
            lastGap = -1;
            lastLoad = -1;
            lastEffort = 0;
            plenum = Double.NaN;
            tiltIntegralX = tiltIntegralZ = 0;
            smoothX = smoothZ = 0;
            return;
        }

        // Read the volatile once so the whole step uses one command generation.
        var input = snapshot;
        var pose = sub.logicalPose();
        var world = sub.getLevel();
        double mass = sub.getMassTracker().getMass();
        // Bail out before dividing by mass.
        if (mass <= 0 || !Double.isFinite(mass)) return;

        var originLocal = nozzle();
        var origin = pose.transformPosition(originLocal);
        var reach = reach(input.gap());
        double rpm = Math.abs(getSpeed());
        // Peak thrust: fan speed times the air pressure at the nozzle.
        var drivenNewtons = rpm * LIFT_PER_RPM * GRAVITY
                * DimensionPhysicsData.getAirPressure(world, new Vector3d(origin.x, origin.y, origin.z));
        var comLocal = new Vector3d(sub.getMassTracker().getCenterOfMass());
        var center = pose.transformPosition(comLocal, new Vector3d());
        var linearVelocity = new Vector3d(body.getLinearVelocity());
        var angularVelocity = new Vector3d(body.getAngularVelocity());
        var radius = new Vec3(origin.x - center.x, origin.y - center.y, origin.z - center.z);
        // Velocity of the nozzle point is v + ω × r, with r measured from the world centre of
        // mass. Rotation therefore feeds both the squeeze term and the drag.
        var nozzleVelocity = new Vec3(
                linearVelocity.x + angularVelocity.y * radius.z - angularVelocity.z * radius.y,
                linearVelocity.y + angularVelocity.z * radius.x - angularVelocity.x * radius.z,
                linearVelocity.z + angularVelocity.x * radius.y - angularVelocity.y * radius.x);
        // The pod list comes from the previous server tick and holds only pods that were
        // supporting then. The floor of 1 covers the ticks before this pod first counts itself.
        int podCount = Math.max(1, input.pods().size());
        double podMass = mass / podCount;
        double weightNewtons = mass * GRAVITY;
        double availableNewtons = drivenNewtons * podCount;
        // Example: 64 RPM at pressure 1 gives 156.96 N. With a pod mass of 10 the cap is 490.5 N,
        // so the thrust itself is the limit.
        double baseCushion = Math.min(drivenNewtons, podMass * GRAVITY * CUSHION_CAP);
        // More spare thrust allows a steeper drive tilt.
        double reserve = availableNewtons / Math.max(1e-6, weightNewtons);
        double dynamicVector =
                DRIVE_VECTOR + (MAX_DRIVE_VECTOR - DRIVE_VECTOR) * Math.max(0, Math.min(1, (reserve - 2.5) / 5.5));
        // Share of thrust left over for turning.
        double trim = Math.max(0, Math.min(1, 1.5 * (availableNewtons - weightNewtons) / Math.max(1e-6, availableNewtons)));

        // Grip falls off as the pods carry more of their available thrust.
        double cushionShare = weightNewtons / Math.max(1e-6, availableNewtons);
        lastLoad = cushionShare;
        // Example: a share of 0.5 gives 0.84. At a share of 1 or more grip sits at MIN_GRIP, since
        // 1 - 0.65 equals it.
        double grip = Math.max(MIN_GRIP, 1.0 - 0.65 * cushionShare * cushionShare);

        // Drive direction: against the current velocity when braking, otherwise from the nose and inputs.
        Vec3 driveDir = Vec3.ZERO;
        double drive = 0;
        if (input.brake()) {
            var speed = Math.hypot(linearVelocity.x, linearVelocity.z);
            if (speed > 0.2) {
                driveDir = new Vec3(-linearVelocity.x / speed, 0, -linearVelocity.z / speed);
                // Braking effort grows with speed up to 3 and stops below 0.2, which avoids a zero
                // divide.
                drive = grip * Math.min(1.0, speed / 3.0);
            }
        } else if (input.nose() != null && (input.forward() != 0 || input.strafe() != 0)) {
            var forward = pose.transformNormal(input.nose());
            forward = new Vec3(forward.x, 0, forward.z);
            if (forward.lengthSqr() > 1e-6) {
                forward = forward.normalize();
                var wish = forward.scale(input.forward()).add(forward.cross(new Vec3(0, 1, 0)).scale(input.strafe()));
                if (wish.lengthSqr() > 1e-6) {
                    driveDir = wish.normalize();
                    double currentSpeed = linearVelocity.x * driveDir.x + linearVelocity.z * driveDir.z;
                    // Example: at 22.5 along the drive, half drive remains. At 45 or more none
                    // remains. Moving backwards is clamped to full drive.
                    drive = grip * Math.max(0.0, Math.min(1.0, 1.0 - currentSpeed / MAX_SPEED));
                }
            }
        }

        // Turning: convert a target yaw acceleration into torque through the inertia tensor, then
        // share it over the supporting pods by swivelling each jet tangentially.
        var armLocal = originLocal.subtract(comLocal.x, comLocal.y, comLocal.z);
        double distance = Math.hypot(armLocal.x, armLocal.z);
        double assistSum = 0;
        for (var pod : input.pods()) assistSum += Math.hypot(pod.x - comLocal.x, pod.z - comLocal.z);
        double desiredTurnRate =
                input.turn() * TURN_RATE * Math.min(1.0, rpm / 64.0) * (input.turn() == 0 ? 1.0 : trim);
        double yawAccel = Math.max(
                -TURN_ACCEL, Math.min(TURN_ACCEL, (desiredTurnRate - angularVelocity.y) * (input.turn() == 0 ? 1.2 : 3.0)));
        double requestedTorque = sub.getMassTracker().getInertiaTensor().transform(
                pose.orientation().transformInverse(new Vector3d(0, yawAccel, 0)), new Vector3d()).y;
        double vectorAngle = 0;
        var swivel = Vec3.ZERO;
        // Pods within 0.2 of the centre of mass have no useful lever arm and would divide by
        // almost zero.
        if (distance > 0.2 && assistSum > 0.2) {
            swivel = new Vec3(armLocal.z / distance, 0, -armLocal.x / distance);
            vectorAngle = Math.max(
                    -MAX_VECTOR, Math.min(MAX_VECTOR,
                    Math.asin(Math.max(-1.0, Math.min(1.0, requestedTorque / (assistSum * podMass * GRAVITY))))));
        }

        var driveLocal = pose.transformNormalInverse(driveDir);
        driveLocal = new Vec3(driveLocal.x, 0, driveLocal.z);
        double driveAngle = dynamicVector * drive;
        double lean = MAX_LEAN * drive;
        var trimVector = swivel.scale(Math.tan(vectorAngle)).add(driveLocal.scale(Math.tan(driveAngle)));
        double vectorLength = trimVector.length();
        double magnitudeLimit = Math.tan(MAX_VECTOR);
        // Caps the combined swivel and drive tilt at tan 60° ≈ 1.73.
        if (vectorLength > magnitudeLimit) trimVector = trimVector.scale(magnitudeLimit / vectorLength);
        // Ease the jet tilt; returning is faster than swinging out.
        double slew = 1.0 - Math.exp(-dt / (trimVector.length() < Math.hypot(smoothX, smoothZ) ? JET_RETURN_TIME : JET_SWING_TIME));
        smoothX += (trimVector.x - smoothX) * slew;
        smoothZ += (trimVector.z - smoothZ) * slew;
        trimVector = new Vec3(smoothX, 0, smoothZ);
        this.jetX = trimVector.x;
        this.jetZ = trimVector.z;
        var down = new Vec3(0, -1, 0);
        // Thrust runs opposite the ray, so the horizontal push follows trimVector. Example: trim
        // (0.5, 0, 0) aims the axis ray along normalize(-0.5, -1, 0).
        var rayDirection = down.subtract(trimVector).normalize();
        // The helper axis switches when the ray is nearly along x, so the cross product never
        // collapses.
        var rayBasisA = Math.abs(rayDirection.x) < 0.9
                ? new Vec3(1, 0, 0).cross(rayDirection).normalize()
                : new Vec3(0, 0, 1).cross(rayDirection).normalize();
        var rayBasisB = rayDirection.cross(rayBasisA);
        var cushionPoint = origin.add(pose.transformNormal(new Vec3(0, JET_ORIGIN, 0)));

        var totalForce = Vec3.ZERO;
        double pressure = 0, squeeze = 0, bestGap = -1;
        int contacts = 0;
        double leanGap = (radius.x * driveDir.x + radius.z * driveDir.z) * Math.tan(lean);
        // Cone of rays around the tilted jet axis; each hit within reach adds pressure and a
        // squeeze term from the closing speed.
        for (int i = 0; i < RAYS; i++) {
            var direction = rayDirection;
            if (i > 0) {
                double angle = 2 * Math.PI * (i - 1) / (RAYS - 1);
                direction = rayDirection
                        .scale(Math.cos(CONE))
                        .add(rayBasisA.scale(Math.sin(CONE) * Math.cos(angle)))
                        .add(rayBasisB.scale(Math.sin(CONE) * Math.sin(angle)))
                        .normalize();
            }
            var worldDirection = pose.transformNormal(direction);
            // Slanted rays are lengthened by 1 / |y|, so every ray reaches the same depth. The
            // floor of 0.5 caps the length at twice the reach, and 0.6 covers the JET_ORIGIN
            // offset.
            var end = cushionPoint.add(worldDirection.scale(reach / Math.max(0.5, Math.abs(worldDirection.y)) + 0.6));
            var clip = new ClipContext(
                    cushionPoint, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty());
            ((ClipContextExtension) clip).sable$setSubLevelIgnoring(other -> other == sub);
            var hit = world.clip(clip);
            if (hit.getType() == HitResult.Type.MISS || hit.isInside()) continue;
            var surface = Sable.HELPER.projectOutOfSubLevel(world, hit.getLocation());
            double rayGap = Math.max(0, surface.distanceTo(cushionPoint) - JET_ORIGIN);
            // Hits deeper than reach, measured vertically, give no cushion.
            if (rayGap * Math.max(0.5, Math.abs(worldDirection.y)) >= reach) continue;
            if (i == 0) bestGap = rayGap;

            // Vertical gap as a 0 to 1 fraction of reach. leanGap adds gap to pods ahead of the
            // centre of mass along the drive, so they push less and the hull leans into the drive.
            // Example: half the reach gives c = 0.5, so each ray adds 0.75 / 9. All nine rays at
            // zero gap sum to 1.
            double rayCushion = Math.min(1, Math.max(0, rayGap * Math.max(0.5, Math.abs(worldDirection.y)) + leanGap) / reach);
            double sag = (1 - rayCushion * rayCushion) / RAYS;
            // Squeeze term: a falling nozzle adds pressure, a rising one removes it. Example:
            // falling at 2 with reach 4 gives 2 * 0.6 / 4 / 9 ≈ 0.033 per ray.
            double raySqueeze = -nozzleVelocity.y * JET_ORIGIN / reach / RAYS;
            pressure += sag;
            squeeze += raySqueeze;
            contacts++;
            totalForce = totalForce.add(worldDirection.scale(-1));

            // Equal and opposite: push back on a sub-level under the jet.
            if (Sable.HELPER.getContaining(world, hit.getBlockPos()) instanceof ServerSubLevel ground && ground != sub) {
                // The reaction uses the unfiltered per-ray pressure and is applied only when
                // positive.
                double groundImpulse = baseCushion * (sag + raySqueeze) * dt;
                if (groundImpulse > 0)
                    ground.getOrCreateQueuedForceGroup(ForceGroups.PROPULSION.get())
                            .getForceTotal()
                            .applyImpulseAtPoint(
                                    ground.getMassTracker(),
                                    new Vector3d(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z),
                                    ground.logicalPose()
                                            .transformNormalInverse(new Vector3d(worldDirection.x, worldDirection.y, worldDirection.z))
                                            .mul(groundImpulse));
            }
        }

        // Only the axis ray sets the gap, so this stays -1 if that ray missed while others hit.
        lastGap = bestGap;
        supporting = contacts > 0;
        // With no contact the filter is cleared, so the next contact reseeds it.
        if (contacts == 0) {
            plenum = Double.NaN;
            lastLoad = -1;
            lastEffort = 0;
            tiltIntegralX = tiltIntegralZ = 0;
            return;
        }

        var upward = pose.transformNormalInverse(totalForce.normalize());

        // Low-pass the ray pressure; the first contact seeds the filter.
        if (Double.isNaN(plenum)) plenum = pressure;
        else plenum += (pressure - plenum) * (1.0 - Math.exp(-dt / PLENUM_TIME));
        // squeeze bypasses the filter so squeeze damping acts at once.
        double cushion = baseCushion * Math.max(0, plenum + squeeze);

        // Levelling: PI control of the hull's up axis toward a slight lean into the drive
        // direction, with rate damping.
        var normalTarget = new Vec3(0, 1, 0).add(driveDir.scale(Math.tan(lean))).normalize();
        var up = pose.transformNormal(new Vec3(0, 1, 0));
        // Cross product of the current and target up axes. Its x and z components act as the tilt
        // error.
        var errorX = up.y * normalTarget.z - up.z * normalTarget.y;
        var errorZ = up.x * normalTarget.y - up.y * normalTarget.x;
        tiltIntegralX = Math.max(-MAX_INTEGRAL, Math.min(MAX_INTEGRAL, tiltIntegralX + errorX * dt));
        tiltIntegralZ = Math.max(-MAX_INTEGRAL, Math.min(MAX_INTEGRAL, tiltIntegralZ + errorZ * dt));
        var levelAccel = new Vector3d(
                errorX * LEVEL_GAIN + tiltIntegralX * LEVEL_INTEGRAL - angularVelocity.x * LEVEL_DAMPING,
                0,
                errorZ * LEVEL_GAIN + tiltIntegralZ * LEVEL_INTEGRAL - angularVelocity.z * LEVEL_DAMPING);
        var levelTorque = sub.getMassTracker().getInertiaTensor().transform(
                pose.orientation().transformInverse(levelAccel), new Vector3d());

        // Spread the levelling torque over the pods by their lever arms.
        double cx = -armLocal.z, cz = armLocal.x, denominator = 0;
        for (var pod : input.pods()) {
            double x = pod.x - comLocal.x, z = pod.z - comLocal.z;
            denominator += x * x + z * z;
        }
        if (denominator > 0.05)
            cushion += (levelTorque.x * cx + levelTorque.z * cz) / denominator;

        // Dividing by the up component keeps the vertical share of lift when the thrust tilts. The
        // 0.6 floor caps this boost at about 1.67×.
        cushion /= Math.max(0.6, upward.y);
        // Never negative, and never above 1.6× the peak thrust.
        cushion = Math.max(0, Math.min(drivenNewtons * 1.6, cushion));
        this.lastEffort = Math.min(1, 0.6 * cushion / Math.max(1e-6, drivenNewtons)
                + 0.5 * Math.hypot(smoothX, smoothZ) / magnitudeLimit);

        var propulsion = sub.getOrCreateQueuedForceGroup(ForceGroups.PROPULSION.get());
        // Applied as an impulse at the nozzle, not at the raised cushion point.
        var impulse = upward.scale(cushion * dt);
        propulsion.applyAndRecordPointForce(
                new Vector3d(originLocal.x, originLocal.y, originLocal.z), new Vector3d(impulse.x, impulse.y, impulse.z));

        // Horizontal drag at the nozzle, opposing its own motion.
        var drag = pose.transformNormalInverse(
                new Vec3(-nozzleVelocity.x, 0, -nozzleVelocity.z).scale(DRAG * podMass * dt));
        propulsion.applyAndRecordPointForce(
                new Vector3d(originLocal.x, originLocal.y, originLocal.z), new Vector3d(drag.x, drag.y, drag.z));
    }
}

/*
 * Controller block entity for a linked machine of legs, wings and hover modules, driven by a
 * player over network payloads. Settings edits and piloting each use their own player UUID plus a
 * random session token, and every incoming payload is checked against them. The server tick turns
 * pilot input into a decoded command, updates stress, ride height, wing power and altitude hold,
 * and syncs a packed animation mask that the client tick eases into a render pose. The physics
 * method, called with contact counts and a time step, smooths drive, turn and crouch, and handles
 * jumps and landings. Gait values such as speed, step length, frequency and turn rate are derived
 * from the linked legs and cached by game tick, and cachedMotion is cleared whenever an input to
 * them changes.
 */
package dev.vellator.roboleg;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * As a Create kinetic block entity, it gets its speed and stress from the kinetic network, and
 * powered() gates almost every control path on that speed.
 */
public class SynchronizerEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    /**
     * Minimum absolute shaft speed for powered(); a reverse speed of -40 RPM counts as powered, 31
     * does not.
     */
    public static final float MIN_RPM = 32;
    /**
     * Fixed stress budget: calculateStressApplied divides it by the current speed, so 32 RPM gives
     * an impact of 16 and 128 RPM gives 4.
     */
    public static final float STRESS_LOAD = 512;

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // The link behaviour is added after Create's default behaviours, so the defaults stay in
        // place.
        behaviours.add(new ModuleLinkBehaviour(this));
    }

    /**
     * NaN never equals any speed, so the first server tick always pushes a stress update to the
     * kinetic network.
     */
    private float stressRpm = Float.NaN;
    /**
     * On the server, the packed command bits last sent to clients; on the client, the value read
     * from the sync packet. Both the render pose and the client flight axes are driven from it.
     */
    private int animationMask;
    /**
     * Toggled on the rising edge of the fold key in updateWingControl, saved to NBT and synced to
     * clients.
     */
    public boolean wingsFolded;
    private boolean foldPressed;

    public float wingPower;
    /**
     * Milliseconds handed to ControlMath.flightResponse for easing each flight axis;
     * configureFlight rejects values outside 0 to 1000, and read clamps to that range.
     */
    public int flightResponseMs = 400;
    /**
     * Eased forward, strafe and turn values in that order, read by index through flightAxis.
     */
    private final double[] flightAxes = new double[3];
    public boolean autoAmplitude = true;
    public boolean autoBrake = true;

    /**
     * Braking applies only when no live pilot is found, and pilotPlayer also returns null while
     * unpowered or when the last input is more than ten ticks old.
     */
    public boolean hoverBraking() {
        return autoBrake && pilotPlayer() == null;
    }

    /**
     * Gap under the hover body, kept at least a quarter block: a ride height of 2.3 gives 2.0, and
     * 0.4 gives the 0.25 floor.
     */
    public double hoverGap() {
        return Math.max(0.25, rideHeight - .3);
    }

    double flightAxis(int index) {
        return flightAxes[index];
    }

    /**
     * Resets all lift state when wings get bound. Altitude hold is stopped first, while wingPower
     * still holds its old value for the regulator reset, then power and axes are zeroed and each
     * wing drops its lift before the state is synced.
     */
    void wingsBound() {
        stopAltitudeHold();
        wingPower = 0;
        Arrays.fill(flightAxes, 0);
        for (var module : ModuleNetwork.members(this))
            if (module.blockEntity instanceof OrnithopterBearingEntity wing)
                wing.zeroLiftForBinding();
        setChanged();
        sendData();
    }

    /**
     * Eases each axis toward the decoded command and then limits the forward and strafe pair to
     * unit length, so a diagonal of (1, 1) becomes about (0.707, 0.707); turn is left unscaled.
     */
    private void updateFlightAxes() {
        int mask = wingInput();
        // Bit 0x1000 zeroes all flight axes.
        if ((mask & ControlMath.AIR_BRAKE) != 0 || (!level.isClientSide && pilotPlayer() == null)) {
            // On the server, a missing live pilot also zeroes the axes at once, with no easing.
            Arrays.fill(flightAxes, 0);
            return;
        }
        var command = ControlMath.decode(mask);
        double[] target = {command.forward(), command.strafe(), command.turn()};
        for (int i = 0; i < flightAxes.length; i++)
            flightAxes[i] = ControlMath.flightResponse(flightAxes[i], target[i], flightResponseMs);
        // Scaling runs after easing, so eased values below length 1 pass through unchanged.
        double length = Math.hypot(flightAxes[0], flightAxes[1]);
        if (length > 1) {
            flightAxes[0] /= length;
            flightAxes[1] /= length;
        }
    }

    /**
     * Scans the module network on every call, and tick calls it several times.
     */
    public boolean hasWings() {
        return ModuleNetwork.members(this).stream()
                .anyMatch(m -> m.blockEntity instanceof OrnithopterBearingEntity);
    }

    public boolean hasHover() {
        return ModuleNetwork.members(this).stream()
                .anyMatch(m -> m.blockEntity instanceof HoverEntity);
    }

    /** Client side reads the synced animation mask; the server reads live pilot input. */
    int wingInput() {
        // Returns 0 on the server unless the block is powered and a live pilot is found, so a
        // stale pilot's last mask never keeps driving wings or sprint.
        if (level != null && level.isClientSide) return animationMask;
        return powered() && pilotPlayer() != null ? input : 0;
    }

    /**
     * Shorthand that keeps the current response time and brake setting.
     */
    public void configureFlight(ServerPlayer player, UUID token, boolean automatic) {
        configureFlight(player, token, automatic, flightResponseMs);
    }

    public void configureFlight(ServerPlayer player, UUID token, boolean automatic, int responseMs) {
        configureFlight(player, token, automatic, responseMs, autoBrake);
    }

    /**
     * Accepts the change only from the current editor with the matching, unexpired edit token,
     * with build rights at the edit anchor, not as a spectator, when wings or hover modules are
     * linked and the response is 0 to 1000 ms. Any failed check returns silently.
     */
    public void configureFlight(ServerPlayer player, UUID token, boolean automatic, int responseMs, boolean brake) {
        if (editor == null || !editor.equals(player.getUUID())
                || !Objects.equals(editSession, token) || level.getGameTime() > editExpires
                || !mayEditAtAnchor(player) || !player.mayBuild() || player.isSpectator()
                || !hasWings() && !hasHover() || responseMs < 0 || responseMs > 1000) return;
        // The new settings are applied before WingFlight.invalidate runs, then saved and synced.
        flightResponseMs = responseMs;
        autoAmplitude = automatic;
        autoBrake = brake;
        WingFlight.invalidate(this);
        setChanged();
        sendData();
    }

    // Interpolated by the client renderer: two drive sides, two jump/strafe
    // flags, firing, forward and turn.
    private final float[] controlPose = new float[7];
    /**
     * Holds each channel's value from before the latest easing step, so controlPose can
     * interpolate between ticks with the render partial tick.
     */
    private final float[] previousControlPose = new float[7];
    public boolean altitudeHolding;
    public boolean altitudeLimited;
    public double altitudeTarget;
    private boolean altitudePressed;
    /**
     * Counts consecutive ticks in which the hold regulator is pinned near full power and still far
     * below target; 40 such ticks set altitudeLimited.
     */
    private int altitudeLimitedTicks;

    /**
     * Engine controllers and advanced links stay usable without synchronizer power: takeControl
     * and moduleInput allow them even when powered() is false.
     */
    static boolean basicModule(BlockEntity module) {
        return module instanceof EngineControllerEntity
                || module instanceof AdvancedLinkEntity;
    }

    /**
     * Both the shaft speed and the network stress must allow operation; an overstressed network
     * counts as unpowered at any speed.
     */
    public boolean powered() {
        return Math.abs(getSpeed()) >= MIN_RPM
                && !isOverStressed();
    }

    /**
     * Reports Create's speed requirement using the same rule as powered().
     */
    public boolean isSpeedRequirementFulfilled() {
        return powered();
    }

    /**
     * One block grown by half a block on every side, a 2 by 2 by 2 box centred on the block.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).inflate(0.5);
    }

    /**
     * Stores the result in lastStressApplied as well; a stopped or non-finite speed gives 0
     * instead of dividing by zero.
     */
    public float calculateStressApplied() {
        float rpm = Math.abs(getTheoreticalSpeed());
        return lastStressApplied = rpm > 0 && Float.isFinite(rpm) ? STRESS_LOAD / rpm : 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;

        // Client-side work is purely visual: the pose channels ease toward targets decoded from
        // the synced mask, and the flight axes are updated from that same mask.
        if (level.isClientSide) {
            var command = ControlMath.decode(animationMask);
            float[] target = controlTargets(command);
            // Channels 0 to 3 close 35 percent of the gap each tick: from 0 toward 1 they read
            // 0.35, then 0.5775, then about 0.725.
            for (int i = 0; i < 4; i++) {
                previousControlPose[i] = controlPose[i];
                controlPose[i] += (target[i] - controlPose[i]) * .35f;
            }
            // Channel 4 follows the fire bit at a slightly faster 40 percent per tick; channels 5
            // and 6 follow raw forward and turn.
            previousControlPose[4] = controlPose[4];
            controlPose[4] += (((animationMask & ControlMath.FIRE) != 0 ? 1f : 0f) - controlPose[4]) * .4f;
            previousControlPose[5] = controlPose[5];
            controlPose[5] += ((float) command.forward() - controlPose[5]) * .35f;
            previousControlPose[6] = controlPose[6];
            controlPose[6] += ((float) command.turn() - controlPose[6]) * .35f;
            updateFlightAxes();
            return;
        }

        // Stress is pushed to the network only when the theoretical speed changes, not on every
        // tick.
        float rpm = Math.abs(getTheoreticalSpeed());
        if (rpm != stressRpm) {
            stressRpm = rpm;
            if (hasNetwork())
                getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        }
        // Runs pilot timeout, layout and mount sync before ride height and controls are evaluated
        // for this tick.
        serverTick();
        // Legged machines keep a ride height of at least 1.5; a machine with only hover modules
        // lets the pilot change the height at 0.05 per tick through the clearance command.
        boolean hoverOnly = legs().isEmpty() && hasHover();
        if (!hoverOnly && rideHeight < 1.5) {
            rideHeight = 1.5;
            setChanged();
        }
        if (hoverOnly && pilotPlayer() != null) {
            double height = ClearanceControl.adjust(
                    rideHeight, ControlMath.decode(wingInput()).clearance(), .05, 0);
            if (height != rideHeight) { rideHeight = height; setChanged(); }
        }
        // Commands decode to all-zero while unpowered, so the mask below shows no movement.
        var command = powered() ? command() : ControlMath.decode(0);
        updateWingControl();
        updateSprintToggle();
        // Each axis sets one direction bit by sign. The jump bit also stays set while a jump is
        // charging and for ten ticks after a leap, so clients keep the jump pose.
        int mask = (command.forward() > 0 ? ControlMath.FORWARD
                  : command.forward() < 0 ? ControlMath.BACK : 0)
                | (command.turn() > 0 ? ControlMath.LEFT
                  : command.turn() < 0 ? ControlMath.RIGHT : 0)
                | (command.strafe() > 0 ? ControlMath.STRAFE_RIGHT
                  : command.strafe() < 0 ? ControlMath.STRAFE_LEFT : 0)
                | ((command.jump() || charging() || airborneAnimation())
                  ? ControlMath.JUMP : 0);
        if (powered() && firing()) mask |= ControlMath.FIRE;
        // For machines with wings or hover modules, the bits selected by this fixed mask are
        // copied from the live input into the synced mask.
        if (hasWings() || hasHover()) mask |= wingInput() & 0x103f;
        // A packet is sent only when the mask differs from the last synced value.
        if (mask != animationMask) {
            animationMask = mask;
            sendData();
        }
        updateFlightAxes();
    }

    /**
     * Regulates wing power toward altitudeTarget while altitude hold is on; reset with the current
     * power whenever hold starts or stops and on a full load.
     */
    private final AltitudeHold altitudeRegulator = new AltitudeHold();

    /**
     * Returns early when hold is already off, because updateWingControl calls this on every tick
     * in which wings are unavailable.
     */
    private void stopAltitudeHold() {
        if (!altitudeHolding) return;
        altitudeHolding = false;
        altitudeLimited = false;
        altitudeLimitedTicks = 0;
        altitudeRegulator.reset(wingPower);
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    /**
     * sprinting is the toggled wish; sprintAmount is the eased 0 to 1 share that smoothDrive moves
     * toward it.
     */
    private boolean sprinting, sprintPressed;
    private double sprintAmount;
    public static final double TURN_RATE = 0.65;
    public static final String SEAT_TAG = "roboleg_pilot_anchor";

    /** The sprint key toggles running while piloted and legs are attached. */
    private void updateSprintToggle() {
        // Acts only on the rising edge of the sprint bit. Losing the live pilot clears the toggle,
        // and machines without legs never start sprinting.
        boolean pressed = (wingInput() & ControlMath.SPRINT) != 0;
        var pilot = pilotPlayer();
        if (pilot == null) sprinting = false;
        else if (pressed && !sprintPressed && !legs().isEmpty()) {
            sprinting = !sprinting;
            cachedMotion = null;
        }
        sprintPressed = pressed;
    }

    double sprintAmount() { return sprintAmount; }

    /**
     * Handles the fold toggle, altitude hold and wing power for one server tick, in that order,
     * because hold availability depends on the fold state just updated.
     */
    private void updateWingControl() {
        boolean wings = hasWings();
        int mask = wings ? wingInput() : 0;
        boolean fold = (mask & ControlMath.FOLD_WINGS) != 0;
        // Rising edge only: holding the fold key toggles once, and every linked wing is told of
        // the change.
        if (fold && !foldPressed) {
            wingsFolded = !wingsFolded;
            for (var module : ModuleNetwork.members(this))
                if (module.blockEntity instanceof OrnithopterBearingEntity wing)
                    wing.controllerFoldChanged();
            setChanged();
            sendData();
        }
        foldPressed = fold;

        // A valid rigid body is part of availability, so the hold branch below can read the body's
        // velocity without a null check.
        var sub = subLevel();
        var body = sub == null ? null : RigidBodyHandle.of(sub);
        boolean available = wings && powered() && !wingsFolded
                && body != null && body.isValid();
        // Folding, losing power or losing the body ends altitude hold at once.
        if (!available) stopAltitudeHold();
        boolean holdKey = (mask & ControlMath.ALTITUDE_HOLD) != 0;
        if (holdKey && !altitudePressed && available && pilotPlayer() != null) {
            if (altitudeHolding) stopAltitudeHold();
            else {
                // The hold target comes from the current world height and the level's build
                // limits.
                altitudeHolding = true;
                altitudeTarget = AltitudeHold.target(worldPosition().y, 0,
                        level.getMinBuildHeight(), level.getMaxBuildHeight());
                altitudeRegulator.reset(wingPower);
                setChanged();
                sendData();
            }
        }
        altitudePressed = holdKey;
        // Net lift key: +1 for up, -1 for down, 0 for both or neither.
        int lift = ((mask & ControlMath.LIFT_UP) != 0 ? 1 : 0)
                - ((mask & ControlMath.LIFT_DOWN) != 0 ? 1 : 0);

        float next = wingPower;
        // While holding, the lift keys move the target rather than the power, and the regulator
        // computes power from height, vertical velocity and current power.
        if (altitudeHolding) {
            altitudeTarget = altitudeRegulator.adjust(altitudeTarget, lift,
                    level.getMinBuildHeight(), level.getMaxBuildHeight());
            double height = worldPosition().y;
            double velocity = body.getLinearVelocity().y();
            next = (float) altitudeRegulator.update(altitudeTarget, height, velocity, wingPower);
            // Pinned means power is at least 0.99, the target is more than two blocks above, and
            // the body rises slower than 0.2; two seconds of this, at 20 ticks per second, mark
            // the hold as limited.
            boolean pinned = next >= .99 && altitudeTarget - height > 2 && velocity < .2;
            altitudeLimitedTicks = pinned ? altitudeLimitedTicks + 1 : 0;
            altitudeLimited = altitudeLimitedTicks >= 40;
        } else if (wings) {
            // Manual mode changes power by 0.025 per tick, so going from 0 to full with the up key
            // held takes 40 ticks.
            next = (float) Math.clamp(wingPower + lift * .025, 0, 1);
        }
        if (next != wingPower) {
            wingPower = next;
            setChanged();
            if (!altitudeHolding) sendData();
        }
        // During hold, power changes are not synced every tick; a packet goes out every fourth
        // tick instead.
        if (altitudeHolding && level.getGameTime() % 4 == 0) sendData();
    }

    /**
     * True for ten ticks after a leap; jumpedAt starts at -100, so it is false before any jump.
     */
    private boolean airborneAnimation() {
        return level != null && level.getGameTime() - jumpedAt < 10;
    }

    /**
     * Pose targets for the client: tank-style sides as forward minus and plus turn, clamped so
     * forward 1 with turn 1 gives 0 and 1, and two flags set by a jump or by strafing to one side.
     */
    static float[] controlTargets(ControlMath.Command command) {
        return new float[]{
                (float) Math.clamp(command.forward() - command.turn(), -1, 1),
                (float) Math.clamp(command.forward() + command.turn(), -1, 1),
                command.jump() || command.strafe() < 0 ? 1 : 0,
                command.jump() || command.strafe() > 0 ? 1 : 0
        };
    }

    /**
     * Interpolates between the previous and current tick value of one pose channel.
     */
    float controlPose(int index, float partial) {
        return Mth.lerp(partial, previousControlPose[index], controlPose[index]);
    }

    /**
     * Desired body clearance, adjusted in physics and tick, persisted, and read through
     * baseSupportHeight by the gait code.
     */
    public double rideHeight = 2.3;
    /**
     * Rate of change of rideHeight per second over the latest physics step, part of
     * supportVerticalSpeed.
     */
    private double heightRate;
    private boolean initialized;

    /** The leg with the longest built chain. */
    private LegEntity longestBuilt() {
        LegEntity longest = null;
        for (var leg : legs())
            if (leg.chainRig() != null && (longest == null || leg.chainRig().reach()
                    > longest.chainRig().reach()))
                longest = leg;
        return longest;
    }

    /** Built machines use one representative chain for every visible leg. */
    float shownHeight() {
        // Falls back to the raw ride height when no leg has a built chain.
        var leg = longestBuilt();
        return (float) (leg == null ? rideHeight : leg.legHeight(rideHeight, 0));
    }

    /**
     * Measures how much the longest chain's leg height changes across ride heights 3 and 1.5,
     * dividing by 3 and never going below 1; physics divides the height-change step by this value.
     */
    private double heightSlowness() {
        var leg = longestBuilt();
        if (leg == null) return 1;
        double set = rideHeight;
        // The field is set to each probe value during the call and restored after it, with the
        // same value also passed as the argument.
        rideHeight = 3;
        double high = leg.legHeight(rideHeight, 0);
        rideHeight = 1.5;
        double low = leg.legHeight(rideHeight, 0);
        rideHeight = set;
        // Example: a spread of 6 blocks gives 2, so pilot clearance changes proceed at half rate.
        return Math.max(1, (high - low) / 3);
    }

    // Live horizontal leg swing limit.
    public double maxYaw = 60;
    public boolean slopeSlowdown = false;
    public boolean autoGroups = true;
    List<Integer> controlKeys = List.of();
    /**
     * pilot and session guard driving input; editor, editSession and editAnchor guard the settings
     * screen; editAnchor, when set, limits editing to one module.
     */
    private UUID pilot, session, editor, editSession, editAnchor;
    private boolean remotePilot;
    /**
     * lastInput is the tick of the newest accepted pilot input, and editExpires is the tick after
     * which the edit token stops working.
     */
    private long lastInput, editExpires;

    /**
     * Same edit-session checks as configureFlight, and also refused while a different player is
     * piloting or when SyncSettings rejects the list.
     */
    public void configureKeys(ServerPlayer player, UUID token, List<Integer> keys) {
        if (editor == null || !editor.equals(player.getUUID())
                || !Objects.equals(editSession, token)
                || level.getGameTime() > editExpires
                || !mayEditAtAnchor(player)
                || !player.mayBuild()
                || player.isSpectator()
                || pilot != null && !pilot.equals(player.getUUID())
                || !SyncSettings.validKeys(keys)) return;
        // Stored as an immutable copy, so later changes to the payload list do not reach this
        // block.
        controlKeys = List.copyOf(keys);
        setChanged();
        tell(player, "message.roboleg.saved");
    }

    /**
     * jumpReadyAt is set 40 ticks after each leap, and the next jump cannot finish charging before
     * it.
     */
    private long jumpedAt = -100, jumpReadyAt;
    private int input;
    private final JumpCharge jumpCharge = new JumpCharge();
    private double stepLift, requestedStepLift;
    private long stepLiftUntil, roughUntil, nextFootstepSound;

    /** Limits footstep sounds to one every three ticks across all legs. */
    boolean claimFootstepSound(long now) {
        if (now < nextFootstepSound) return false;
        nextFootstepSound = now + 3;
        return true;
    }

    /** True for a short while after a large ground height change while walking. */
    boolean roughTerrain() {
        return level != null && level.getGameTime() < roughUntil;
    }

    /** A ground height change of a quarter block or more marks rough terrain. */
    void terrainChange(Vec3 previous, Vec3 next) {
        // Example: ground going from 64.0 to 64.3 marks rough terrain for 20 ticks; 64.0 to 64.2
        // does not.
        if (level == null || !walking()
                || Math.abs(next.y - previous.y) < .25) return;
        roughUntil = level.getGameTime() + 20;
    }

    /**
     * The gait profile is recomputed at most once per game tick and cached in pace, with paceTick
     * set to the tick it belongs to.
     */
    private final SpeedGait speedGait = new SpeedGait();
    private SpeedGait.Profile pace = new SpeedGait.Profile(0, .35, .55, 0);
    /**
     * Long.MIN_VALUE never matches a real tick, so the first call always computes.
     */
    private long paceTick = Long.MIN_VALUE;

    private double crouch, requestedCrouch, drop, groundGoal, groundRate, heldGround;
    private long crouchUntil;

    /** Speed gait profile from measured body speed, updated once per tick. */
    private SpeedGait.Profile pace() {
        long tick = level == null ? 0 : level.getGameTime();
        if (paceTick == tick) return pace;
        paceTick = tick;
        var sub = subLevel();
        var body = sub == null ? null : RigidBodyHandle.of(sub);
        var command = command();

        // Without a valid body, both speeds stay 0 and the profile is updated with zero speed.
        double linear = 0;
        double measured = 0;
        int powered = 0;
        if (body != null && body.isValid()) {
            var v = new Vector3d(body.getLinearVelocity());
            linear = Math.hypot(v.x(), v.z());

            double radius = 0;
            var center = sub.getMassTracker().getCenterOfMass();
            for (var leg : legs())
                if (Math.abs(leg.getSpeed()) >= 1 && !leg.isOverStressed()) {
                    powered++;
                    var point = Vec3.atLowerCornerOf(leg.getBlockPos()).add(leg.localHip());
                    radius = Math.max(radius, Math.hypot(point.x - center.x(),
                            point.z - center.z()));
                }
            measured = linear + Math.abs(new Vector3d(body.getAngularVelocity()).y()) * radius;
        }

        // Turning in place alone does not count as translation, so it never allows running.
        boolean translate = driveForward() != 0 || driveStrafe() != 0;
        boolean allow = sub != null && powered >= 2 && translate
                && !command.jump() && !bracing() && !roughTerrain()
                && ChassisGyro.supportUpFor(sub).y > .96
                && GaitClock.runningAllowed(sub);
        // Measured speed drives the profile only while walking with two or more powered legs;
        // otherwise it gets 0.
        double authoritySpeed = walking() && powered >= 2 ? measured : 0;

        pace = speedGait.update(authoritySpeed, linear, allow, 0.05);
        return pace;
    }

    /** Running share of the dynamic gait; zero when bracing or on rough or steep ground. */
    public double runningAmount() {
        var profile = pace();
        var sub = subLevel();
        // Returns 0 unless Dynamic Gait is on and the same terrain conditions that allow running
        // still hold in the current tick.
        return LegConfig.DYNAMIC_GAIT.get() && !bracing() && !roughTerrain()
                && sub != null
                && ChassisGyro.supportUpFor(sub).y >= .96
                && GaitClock.runningAllowed(sub)
                ? profile.run() : 0;
    }

    /** Without Dynamic Gait the configured step height is used unchanged. */
    public double stepLift() {
        // With Dynamic Gait on, the factor is the profile's walking lift plus 0.9 of the running
        // share; on rough terrain it is at least 1, so 0.6 becomes 1.0 there.
        if (!LegConfig.DYNAMIC_GAIT.get())
            return LegConfig.STEP_HEIGHT.get();
        var profile = pace();
        double factor = profile.walkingLift() + .9 * runningAmount();
        return LegConfig.STEP_HEIGHT.get() * (roughTerrain()
                ? Math.max(1, factor) : factor);
    }

    private double baseSupportHeight() {
        // Requested step lift is ignored while a jump charges, so the crouch from charging is not
        // offset.
        double plantedLift = charging() ? 0 : stepLift;
        return ClearanceControl.assisted(rideHeight, plantedLift)
                - LegConfig.JUMP_CROUCH.get()
                    * JumpMotion.crouch(jumpCharge.progress())
                - crouch - cushion.offset();
    }

    double drop() { return drop; }

    /** Requests a temporary crouch; much smaller requests give way to an active larger one. */
    void requestCrouch(double amount) {
        // Ignores requests while a jump charges and any non-positive amount.
        if (level == null || charging() || amount <= 0) return;
        if (level.getGameTime() > crouchUntil) requestedCrouch = 0;
        // An active crouch of 0.8 ignores a request of 0.5, since it is more than 0.2 smaller,
        // while 0.7 is accepted, keeps 0.8 and renews the 30-tick window.
        if (amount < requestedCrouch - .2) return;
        requestedCrouch = Math.max(requestedCrouch, amount);
        crouchUntil = level.getGameTime() + 30;
    }

    /**
     * Ticks of the last heldGround and groundRate updates, each starting at Long.MIN_VALUE so the
     * first call resets rather than eases.
     */
    private long groundTick = Long.MIN_VALUE, heldTick = Long.MIN_VALUE;
    static final double WALK_BENT = 0.9;

    /** Eased ground height; resets to the goal after a gap of more than ten ticks. */
    double heldGround(double goal) {
        // Updates once per game tick; the elapsed ticks times 0.05 give seconds for the easing.
        long now = level.getGameTime();
        if (now != heldTick) {
            // A first call or a gap of more than ten ticks jumps straight to the goal, so stale
            // values are not eased from.
            heldGround = heldTick == Long.MIN_VALUE || now - heldTick > 10 ? goal
                    : SupportPlane.ease(heldGround, goal, (now - heldTick) * .05, .2, 3);
            heldTick = now;
        }
        return heldGround;
    }

    double groundRate(double goal) {
        long now = level.getGameTime();
        if (now != groundTick) {
            // Estimates how fast the ground goal moves between ticks, restarting at 0 after a gap
            // of more than ten ticks.
            groundRate = groundTick == Long.MIN_VALUE || now - groundTick > 10 ? 0
                    : SupportPlane.trend(groundRate, groundGoal, goal, (now - groundTick) * .05);
            groundGoal = goal;
            groundTick = now;
        }
        return groundRate;
    }

    /**
     * Walking crouch comes from the leg chain that sits highest relative to its reach: height
     * minus 0.5 minus 0.9 times reach, so a height of 3 with reach 2 gives 0.7.
     */
    private void updateCrouch(double dt) {
        if (level.getGameTime() > crouchUntil) requestedCrouch = 0;
        double walking = 0;
        // Only legs with a built chain contribute, and only while walking.
        if (walking()) for (LegEntity leg : legs()) {
            var rig = leg.chainRig();
            if (rig != null) walking = Math.max(walking,
                    rig.height() - .5 - .9 * rig.reach());
        }
        double before = crouch;
        double dropped = drop;
        // crouch follows the larger of the requested and walking crouch; drop follows only the
        // requested crouch.
        crouch = SupportPlane.ease(crouch, Math.max(requestedCrouch, walking), dt, .25, 2);
        drop = SupportPlane.ease(drop, requestedCrouch, dt, .25, 2);
        // Tiny remainders snap to 0, so the motion cache is not cleared forever by very small
        // easing steps.
        if (crouch < .0001) crouch = 0;
        if (drop < .0001) drop = 0;
        if (Math.abs(crouch - before) > .0001
                || Math.abs(drop - dropped) > .0001) cachedMotion = null;
    }

    /** Every contributor to vertical support velocity, not just ride height. */
    public double supportVerticalSpeed() {
        // Sums the ride height rate, the cushion's rate taken with negative sign since its offset
        // lowers support, run bounce speed, hop speed while running, and walk rise speed; with no
        // sub-level only the first two terms count.
        var sub = subLevel();
        return heightRate - cushion.rate()
                + (sub == null ? 0 : SpeedGait.bounceSpeed(GaitClock.cycle(sub),
                        frequency(), runningAmount(),
                        LegConfig.RUN_BOUNCE.get())
                + (builtRun > 0 ? BuiltGait.hopSpeed(GaitClock.cycle(sub),
                        frequency(), hopAmplitude()) : 0)
                + BuiltGait.walkRiseSpeed(GaitClock.cycle(sub), frequency(),
                        walkAmplitude(), walkHeadroom(),
                        GaitClock.stanceFor(sub)));
    }

    /**
     * Cached gait result: step length, step frequency, and step length before speed-based
     * shortening.
     */
    private record Motion(double step, double frequency, double fullStep) {}

    private long motionTick = Long.MIN_VALUE;
    private ControlMath.Command motionCommand;
    /**
     * Reused within one tick for an unchanged command; cleared by any code that changes drive,
     * height, crouch or flight state.
     */
    private Motion cachedMotion;

    private UUID selectedCamera;
    private Vec3 aimOrigin, aimDirection;
    public SynchronizerEntity(BlockPos pos, BlockState state) {
        super(RoboLeg.SYNC_ENTITY.get(), pos, state);
    }

    /**
     * Resolves the root body of the module network that contains this block, returning null unless
     * it is a server sub-level, so it is always null on the client.
     */
    public ServerSubLevel subLevel() {
        return ModuleNetwork.rootBody(Sable.HELPER.getContaining(this))
                instanceof ServerSubLevel sub ? sub : null;
    }

    Direction machineFacing() {
        return getBlockState().getValue(SynchronizerBlock.FACING);
    }

    /** The Synchronizer with legs on this sub-level that has the lowest block position. */
    public static SynchronizerEntity find(ServerSubLevel sub) {
        SynchronizerEntity found = null;
        for (var module : ModuleNetwork.loaded(sub.getLevel()))
            if (module.blockEntity instanceof SynchronizerEntity brain
                    && brain.subLevel() == sub && !brain.isRemoved()
                    && !brain.legs().isEmpty()
                    && (found == null || brain.getBlockPos().asLong()
                    < found.getBlockPos().asLong())) found = brain;
        return found;
    }

    /** Linked legs on the same sub-level with their branches, in a stable order. */
    public List<LegEntity> legs() {
        // Rebuilt on every call: each linked leg on the same sub-level plus its branches, sorted
        // by packed position then branch index.
        var result = new ArrayList<LegEntity>();
        var sub = subLevel();
        for (var module : ModuleNetwork.members(this))
            if (module.blockEntity instanceof LegEntity leg && Sable.HELPER.getContaining(leg) == sub) {
                result.add(leg);
                result.addAll(leg.branches);
            }
        // The sort keeps leg order stable between ticks, which ties in longestBuilt and the logged
        // state order rely on.
        result.sort(Comparator.comparingLong((LegEntity leg) -> leg
                .getBlockPos().asLong()).thenComparingInt(leg -> leg.branch));
        return result;
    }

    /**
     * Unlike the inherited worldPosition field, which is the block position, this returns the
     * module network's center, used for distances and altitude.
     */
    public Vec3 worldPosition() {
        return ModuleNetwork.center(this);
    }

    /**
     * Within 12 blocks, since 144 is 12 squared, in the same level, with a living player and a
     * block that is still present.
     */
    public boolean mayInteract(ServerPlayer player) {
        return level == player.level() && !isRemoved() && player.isAlive()
                && player.position().distanceToSqr(worldPosition()) <= 144;
    }

    /**
     * Checks only that the block is loaded and not removed.
     */
    private boolean primary() {
        return level != null && !isRemoved();
    }

    /** Opens settings, or takes or releases direct control. */
    public void open(ServerPlayer player, boolean settings) {
        // Check order: interaction range, controller state, another pilot, release by the current
        // pilot, then group layout and the requested screen.
        if (!mayInteract(player)) return;
        var sub = subLevel();
        if (sub != null && !primary()) {
            tell(player, "message.roboleg.one_brain");
            return;
        }
        if (pilot != null && !pilot.equals(player.getUUID())) {
            tell(player, "message.roboleg.occupied");
            return;
        }
        // Using the block again while piloting, without asking for settings, releases control.
        if (!settings && player.getUUID().equals(pilot)) {
            endControl();
            return;
        }
        // Groups are laid out again only when no one pilots, so an active pilot's gait groups do
        // not change under them.
        if (autoGroups && sub != null && pilot == null)
            layOutGroups();

        if (settings) {
            var payload = settingsFor(player);
            if (payload != null) PacketDistributor.sendToPlayer(player, payload);
        } else takeControl(player, false);
    }

    /** Takes or releases control through a paired Analog Remote. */
    public void openRemote(ServerPlayer player) {
        // Remote use needs no interaction range; mayRemote checks the remote pairing and radius
        // instead.
        if (!primary() || player.isSpectator()) return;
        if (pilot != null && !pilot.equals(player.getUUID())) {
            tell(player, "message.roboleg.occupied");
            return;
        }
        if (player.getUUID().equals(pilot)) {
            endControl();
            return;
        }
        if (!mayRemote(player)) {
            tell(player, "message.roboleg.remote.range");
            return;
        }
        if (autoGroups && subLevel() != null) layOutGroups();
        takeControl(player, true);
    }

    /**
     * Requires linked modules, and power unless a basic module is linked; the Open snapshot then
     * carries the fresh pilot session token.
     */
    private void takeControl(ServerPlayer player, boolean remote) {
        if (ModuleNetwork.members(this).isEmpty()) {
            tell(player, "message.roboleg.assemble_first");
            return;
        }
        // An unpowered machine can still be taken if an engine controller or advanced link is
        // linked.
        if (!powered() && ModuleNetwork.members(this).stream()
                .noneMatch(module -> basicModule(module.blockEntity))) {
            tell(player, "message.roboleg.synchronizer_power");
            return;
        }
        if (!claimPilot(player)) return;
        remotePilot = remote;
        PacketDistributor.sendToPlayer(player,
                SyncPackets.Open.snapshot(this, session, true));
    }

    /** A paired Analog Remote may pilot from a bounded radius while the player
     * holds it; project the player through plot space before measuring. */
    private boolean mayRemote(ServerPlayer player) {
        // Compares squared distances, so RANGE is in blocks; the player's position is first moved
        // out of any sub-level into world space.
        var link = ModuleNetwork.link(this);
        return link != null && level == player.level() && !isRemoved()
                && player.isAlive() && AnalogRemoteItem.holding(player, link.id)
                && Sable.HELPER.projectOutOfSubLevel(level, player.position())
                        .distanceToSqr(worldPosition()) <= AnalogRemoteItem.RANGE * AnalogRemoteItem.RANGE;
    }

    /**
     * Each call issues a new random token, so tokens from earlier screens stop working, and the
     * token lasts 6000 ticks, five minutes at 20 ticks per second.
     */
    SyncPackets.Open settingsFor(ServerPlayer player) {
        if (!mayInteract(player) || pilot != null && !pilot.equals(player.getUUID()))
            return null;
        // Clears any module anchor so edits are checked against the controller itself.
        editAnchor = null;
        editor = player.getUUID();
        editSession = UUID.randomUUID();
        editExpires = level.getGameTime() + 6000;
        return SyncPackets.Open.snapshot(this, editSession, false);
    }

    /** Opens settings from a linked module. The editor needs build permission
     * near the module itself, not at the controller. */
    SyncPackets.Open settingsForModule(ServerPlayer player, BlockEntity module) {
        var link = ModuleNetwork.link(module);
        if (link == null || ModuleNetwork.controller(module) != this
                || !mayEditModule(player, module)
                || pilot != null && !pilot.equals(player.getUUID())) return null;
        // Anchors the session to this module's id, limiting later edits and permission checks to
        // it.
        editor = player.getUUID();
        editSession = UUID.randomUUID();
        editExpires = level.getGameTime() + 6000;
        editAnchor = link.id;
        return SyncPackets.Open.snapshot(this, editSession, false);
    }

    /**
     * Module editing needs build rights and a distance of at most 8 blocks from that module's
     * center.
     */
    private boolean mayEditModule(ServerPlayer player, BlockEntity module) {
        return level == player.level() && !isRemoved() && player.isAlive()
                && player.mayBuild() && !player.isSpectator()
                && player.position().distanceToSqr(ModuleNetwork.center(module)) <= 8 * 8;
    }

    /**
     * The anchored module is looked up again on each call, so editing fails once it is gone or
     * linked to another controller.
     */
    private boolean mayEditAtAnchor(ServerPlayer player) {
        if (editAnchor == null) return mayInteract(player);
        var module = ModuleNetwork.find(level, editAnchor);
        return module != null && ModuleNetwork.controller(module.blockEntity) == this
                && mayEditModule(player, module.blockEntity);
    }

    /**
     * Calling endControl first closes any previous pilot's session and releases all module presses
     * before the new pilot and token are set.
     */
    private boolean claimPilot(ServerPlayer player) {
        if (player.getUUID().equals(pilot)) return true;
        // The method always returns true; takeControl still checks the result.
        endControl();
        pilot = player.getUUID();
        session = UUID.randomUUID();
        lastInput = level.getGameTime();
        input = 0;
        return true;
    }

    /**
     * Direct pilots must stay within 64 blocks; remote pilots are held to the remote's range and
     * pairing instead.
     */
    private boolean mayControl(ServerPlayer player) {
        if (remotePilot) return mayRemote(player);
        return level == player.level() && !isRemoved() && player.isAlive()
                && player.position().distanceToSqr(worldPosition()) <= 64 * 64;
    }

    /**
     * Only the current pilot with the matching token, in control range, on a live block may set
     * the input mask.
     */
    public void acceptInput(ServerPlayer player, UUID token, int mask) {
        if (pilot == null || !pilot.equals(player.getUUID()) || !session.equals(token)
                || !mayControl(player) || !primary()) return;
        // Unknown bits are dropped before storing; lastInput lets command() and pilotPlayer treat
        // input older than ten ticks as none, and serverTick ends control after 100 ticks without
        // input.
        mask &= ControlMath.ALL;
        input = mask;
        lastInput = level.getGameTime();
    }

    public boolean moduleSession(ServerPlayer player, UUID token) {
        return pilot != null && pilot.equals(player.getUUID()) && session.equals(token)
                && mayControl(player) && primary();
    }

    /** Presses the listed modules and releases all others. */
    public void moduleInput(ServerPlayer player, UUID token, List<UUID> active) {
        // Rejects lists of more than 64 ids, and any id that is not a member of this network,
        // before pressing anything.
        if (!moduleSession(player, token) || active.size() > 64) return;
        var members = ModuleNetwork.members(this);
        Set<UUID> allowed = members.stream().map(m -> m.id)
                .collect(Collectors.toSet());
        if (!allowed.containsAll(active)) return;
        // Every member is set: pressed if listed and powered or basic, released otherwise, so a
        // missing id means released.
        for (var member : members)
            member.press((powered() || basicModule(member.blockEntity)) && active.contains(member.id),
                    level.getGameTime());
    }

    /**
     * A key of -1 means no keys at all; any other key becomes a one-key list.
     */
    public void moduleConfigure(ServerPlayer player, UUID token, UUID id, String name, int key, int mode) {
        moduleConfigure(player, token, id, name, key, mode,
                key == -1 ? List.of() : List.of(key));
    }

    public void moduleConfigure(ServerPlayer player, UUID token, UUID id, String name,
                                int key, int mode, List<Integer> keys) {
        // At most 8 keys, no -1 among them, each accepted by ModuleNetwork.validKey, no
        // duplicates, and the primary key must equal the first, or -1 for an empty list.
        if (keys.size() > 8 || keys.stream().anyMatch(value -> value == -1
                || !ModuleNetwork.validKey(value))
                || keys.stream().distinct().count() != keys.size()
                || key != (keys.isEmpty() ? -1 : keys.getFirst())) return;
        // Same edit-session checks as the other editors; an anchored session may only change its
        // own module, and mode must be 0 or 1.
        if (editor == null || !editor.equals(player.getUUID())
                || !editSession.equals(token) || level.getGameTime() > editExpires
                || !mayEditAtAnchor(player) || (editAnchor != null && !editAnchor.equals(id)) || !player.mayBuild()
                || player.isSpectator() || !ModuleNetwork.validKey(key)
                || mode < 0 || mode > 1) return;
        // Only advanced links may take more than one key; other modules with a longer list are
        // left unchanged.
        for (var module : ModuleNetwork.members(this))
            if (module.id.equals(id)
                    && (module.blockEntity instanceof AdvancedLinkEntity || keys.size() <= 1)) {
                module.extraKeys = keys.size() > 1 ? List.copyOf(keys.subList(1, keys.size())) : List.of();
                // The stripped name is cut to at most 40 characters.
                module.name = name.strip().substring(0, Math.min(40, name.strip().length()));
                module.key = key;
                module.mode = mode;
                module.clear();
                module.changed();
            }
    }

    /**
     * Releases control only when both the player and the session token match.
     */
    public void release(ServerPlayer player, UUID token) {
        if (pilot != null && pilot.equals(player.getUUID()) && session.equals(token))
            endControl();
    }

    /**
     * Decodes to no command while unpowered, without a pilot, or when input is older than ten
     * ticks; machines without legs keep only the fire bit.
     */
    public ControlMath.Command command() {
        return ControlMath.decode(powered() && pilot != null
                && level != null && level.getGameTime() - lastInput <= 10 ? legs().isEmpty()
                ? input & ControlMath.FIRE : input : 0);
    }

    /** True while any linked laser drill is active. */
    public boolean firing() {
        // Linked laser drills are queried with this controller through module.active.
        return ModuleNetwork.members(this).stream()
                .anyMatch(module -> module.blockEntity instanceof LaserDrillEntity
                        && module.active(this));
    }

    /**
     * True as soon as a pilot is set, even when pilotPlayer would return null for stale input or
     * lost power.
     */
    public boolean controlled() { return pilot != null; }

    /**
     * Returns the pilot only while powered, with input no older than ten ticks, online, and still
     * within control range.
     */
    public ServerPlayer pilotPlayer() {
        if (pilot == null || level == null || level.getServer() == null
                || !powered() || level.getGameTime() - lastInput > 10) return null;
        var player = level.getServer().getPlayerList().getPlayer(pilot);
        return player == null || !primary() || !mayControl(player) ? null : player;
    }

    /**
     * A null id clears the camera; an id that does not resolve to an in-range camera of this
     * controller is ignored and the old selection kept.
     */
    public void selectCamera(ServerPlayer player, UUID token, UUID id) {
        if (!moduleSession(player, token)) return;
        if (id == null) { selectedCamera = null; return; }
        if (camera(id, player) != null) selectedCamera = id;
    }

    /**
     * The camera must belong to this controller and be within its control range.
     */
    private CameraEntity camera(UUID id, ServerPlayer player) {
        var module = ModuleNetwork.find(level, id);
        return module != null && module.blockEntity instanceof CameraEntity camera
                && ModuleNetwork.controller(camera) == this
                && ModuleNetwork.inControlRange(this, camera) ? camera : null;
    }

    private long aimAt = Long.MIN_VALUE, aimPointTick = Long.MIN_VALUE;
    private Vec3 cachedAimPoint;
    static final double BUILT_FROUDE = 1.2;
    /**
     * Total leg mass, refreshed by weightPace and used by builtSwingTime and the gait log.
     */
    private double legMass;

    /**
     * Accepts only finite vectors and a direction whose squared length is between 0.5 and 1.5, so
     * roughly unit length before it is normalized.
     */
    public void acceptAim(ServerPlayer player, UUID token, Vec3 origin, Vec3 direction) {
        if (pilot == null || !pilot.equals(player.getUUID()) || !session.equals(token)
                || !mayControl(player) || !primary()
                || !finite(origin) || !finite(direction)
                || direction.lengthSqr() < .5 || direction.lengthSqr() > 1.5) return;
        // Move an eye inside a sub-level into its logical pose.
        var eye = player.getEyePosition();
        // When the player's eye is inside a sub-level, it is moved into that body's logical pose
        // before range checks.
        var body = Sable.HELPER.getContaining(level, eye);
        if (body != null) eye = body.logicalPose().transformPosition(eye);
        // With a camera selected, the origin must lie near the camera's eye.
        if (selectedCamera != null) {
            // A selected camera that no longer resolves is dropped and the aim ignored.
            var camera = camera(selectedCamera, player);
            if (camera == null) { selectedCamera = null; return; }
            // With a camera, the origin must be within 4 blocks of its eye, since 16 is 4 squared;
            // the camera is then turned to the direction.
            if (origin.distanceToSqr(camera.eye()) > 16) return;
            camera.look(direction.normalize());
        } else if (origin.distanceToSqr(eye) > 64 * 64)
            return;
        // Resetting aimPointTick makes the next aimPoint call cast a new ray.
        aimOrigin = origin;
        aimDirection = direction.normalize();
        aimAt = level.getGameTime();
        aimPointTick = Long.MIN_VALUE;
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y)
                && Double.isFinite(point.z);
    }

    public Vec3 aimPoint() {
        // No aim point without a live pilot or when the last aim is more than ten ticks old.
        if (pilotPlayer() == null || aimOrigin == null ||
                level.getGameTime() - aimAt > 10) return null;
        long now = level.getGameTime();
        // The raycast runs at most once per tick.
        if (aimPointTick == now) return cachedAimPoint;
        // Casts up to 256 blocks against block colliders, ignoring fluids and any sub-level among
        // this machine's own controlled bodies, then moves the hit point out into world space.
        var clip = new ClipContext(aimOrigin, aimOrigin.add(aimDirection.scale(256)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pilotPlayer());
        var own = TurretAiming.controlledBodies(this);
        ((ClipContextExtension) clip).sable$setSubLevelIgnoring(
                body -> own.contains(body.getUniqueId()));
        cachedAimPoint = Sable.HELPER.projectOutOfSubLevel(level, level.clip(clip).getLocation());
        aimPointTick = now;
        return cachedAimPoint;
    }

    /**
     * A jump counts as charging while its charge progress is above zero.
     */
    public boolean charging() { return jumpCharge.progress() > 0; }

    /**
     * Adds running bounce at the current gait cycle to the base height; without a sub-level only
     * the base height counts.
     */
    public double supportHeight() {
        var sub = subLevel();
        return baseSupportHeight()
                + (sub == null ? 0 : SpeedGait.bounce(GaitClock.cycle(sub),
                        runningAmount(), LegConfig.RUN_BOUNCE.get()));
    }

    /** Requests extra step height for a few ticks. */
    void requestStepUp(double amount) {
        // Only while walking and not charging; amounts above 0.8 are capped and the request lasts
        // 6 ticks, after which physics lets stepLift ease back to 0.
        if (level == null || !walking() || charging() || amount <= 0) return;
        requestedStepLift = Math.max(requestedStepLift, Math.min(.8, amount));
        stepLiftUntil = level.getGameTime() + 6;
    }

    /**
     * Feeds ticks since the leap and current vertical speed to JumpMotion.
     */
    public double airborneLift(RigidBodyHandle body, double scale) {
        return JumpMotion.lift(level.getGameTime() - jumpedAt, upSpeed(body), scale);
    }

    /** Charging or holding a jump. */
    boolean bracing() { return charging() || jumpCharge.holding(); }

    private double upSpeed(RigidBodyHandle body) {
        return new Vector3d(body.getLinearVelocity()).y();
    }

    /**
     * Runs once per server tick from tick(): first layout, then mount sync, then pilot checks.
     */
    public void serverTick() {
        if (level == null || level.isClientSide) return;
        var sub = subLevel();
        // Lays out groups and mirroring once, when legs first exist; the flag is saved, so reloads
        // do not repeat it.
        if (sub != null && primary() && !initialized && !legs().isEmpty())
            initializeLayout();
        if (sub != null && primary()) synchronizeMounts();
        // Control ends when the pilot is offline, out of range, silent for more than 100 ticks or
        // the block is no longer live.
        if (pilot != null) {
            var player = level.getServer().getPlayerList().getPlayer(pilot);
            if (player == null || !mayControl(player)
                    || level.getGameTime() - lastInput > 100
                    || !primary()) endControl();
            else if (level.getGameTime() % 4 == 0) {
                // Every fourth tick, the pilot gets a status packet with the step assistant state,
                // shown height, sprint toggle and the ids of its seat body and hull, or
                // PilotView.NONE.
                var vehicle = player.getVehicle();
                var seat = vehicle == null ? null : Sable.HELPER.getContaining(vehicle);
                var hull = ModuleNetwork.root(seat);
                PacketDistributor.sendToPlayer(player, new SyncPackets.AssistStatus(
                        worldPosition, session, stepAssistantActive(), shownHeight(),
                        sprinting,
                        seat == null ? PilotView.NONE : seat.getUniqueId(),
                        hull == null ? PilotView.NONE : hull));
            }
        }
    }

    /**
     * Clears pilot-only state. Altitude hold is left as it is, and updateWingControl stops it once
     * no pilot or power remains.
     */
    public void endControl() {
        altitudePressed = false;
        selectedCamera = null;
        sprinting = false;
        sprintPressed = false;
        if (level != null && pilot != null) {
            var player = level.getServer().getPlayerList().getPlayer(pilot);
            if (player != null) PacketDistributor.sendToPlayer(player,
                    new SyncPackets.Close(worldPosition, session));
        }
        // Each linked module is cleared, releasing presses the pilot made.
        for (var module : ModuleNetwork.members(this)) module.clear();
        pilot = session = null;
        input = 0;
        remotePilot = false;
        foldPressed = false;
        Arrays.fill(flightAxes, 0);
        jumpCharge.reset();
        aimOrigin = aimDirection = null;
        aimPointTick = Long.MIN_VALUE;
    }

    /**
     * Assigns group and side to every leg from AutoGroups, then marks layout done.
     */
    private void initializeLayout() {
        var legs = legs();
        var facing = machineFacing();
        var layout = AutoGroups.assign(
                legs.stream().map(LegEntity::layoutPos).toList(), facing);
        for (var leg : legs) {
            var assignment = layout.get(leg.layoutPos());
            leg.groupIndex = assignment.group();
            leg.mirrored = assignment.left();
            leg.setChanged();
            leg.sendData();
        }
        initialized = true;
        setChanged();
    }

    /** Reassigns gait groups from leg layout positions and the machine's facing. */
    private void layOutGroups() {
        var legs = legs();
        if (legs.isEmpty()) return;
        var layout = AutoGroups.assign(
                legs.stream().map(LegEntity::layoutPos).toList(), machineFacing());
        boolean changed = false;
        // Only legs whose group changes get their contact reset and are synced; without changes
        // nothing else is touched.
        for (var leg : legs) {
            var assignment = layout.get(leg.layoutPos());
            if (assignment != null && leg.groupIndex != assignment.group()) {
                leg.groupIndex = assignment.group();
                leg.resetContact();
                leg.setChanged();
                leg.sendData();
                changed = true;
            }
        }
        if (!changed) return;
        cachedMotion = null;
        synchronizeMounts();
        setChanged();
    }

    /** Aligns every leg mount with the facing, its side and the yaw limit. */
    private void synchronizeMounts() {
        // Called each server tick; each leg's mount gets the facing, the side from the layout and
        // the current yaw limit.
        var legs = legs();
        var facing = machineFacing();
        var layout = AutoGroups.assign(
                legs.stream().map(LegEntity::layoutPos).toList(), facing);
        for (var leg : legs)
            leg.synchronizeMount(facing, layout.get(leg.layoutPos()).left(), maxYaw);
    }

    /**
     * Besides the usual edit-session checks, an anchored session must point at a leg, and the
     * block must be live with no other pilot.
     */
    public void configure(ServerPlayer player, SyncPackets.Configure payload) {
        if (editor == null || !editor.equals(player.getUUID())
                || !editSession.equals(payload.session())
                || level.getGameTime() > editExpires
                || !mayEditAtAnchor(player)
                || editAnchor != null && !(ModuleNetwork.find(level, editAnchor)
                        .blockEntity instanceof LegEntity)
                || !primary()
                || pilot != null && !pilot.equals(player.getUUID())) return;
        // Rows are matched to legs by layout position, so SyncSettings.valid can reject rows for
        // legs this controller does not own.
        var legs = legs();
        var owned = new HashMap<BlockPos, LegEntity>();
        legs.forEach(leg -> owned.put(leg.layoutPos(), leg));
        if (!SyncSettings.valid(payload.height(), payload.maxYaw(), payload.rows(), owned.keySet()))
            return;

        maxYaw = payload.maxYaw();
        slopeSlowdown = payload.slopeSlowdown();
        autoGroups = payload.autoGroups();
        cachedMotion = null;
        // Manual groups from the rows apply only when auto groups are off; otherwise layOutGroups
        // overwrites them.
        for (var row : payload.rows()) {
            var leg = owned.get(row.pos());
            if (!autoGroups) leg.groupIndex = row.group();
            leg.setChanged();
        }
        if (autoGroups) layOutGroups();
        synchronizeMounts();
        for (var leg : legs) {
            leg.resetContact();
            leg.setChanged();
            leg.sendData();
        }
        setChanged();
        // A successful save ends the edit session, so the same token cannot be used again.
        editor = null;
        editSession = null;
        tell(player, "message.roboleg.saved");
    }

    /** Vertical gap between the bottom centre of the hull and the ground, or -1. */
    public double clearance() {
        var sub = subLevel();
        if (sub == null) return -1;
        // Adding 1 to the max corner gives the true centre of the covered blocks: min 0 and max 3
        // give 2.0.
        var box = sub.getPlot().getBoundingBox();
        var bottom = sub.logicalPose().transformPosition(new Vec3(
                (box.minX() + box.maxX() + 1) / 2.0, box.minY(),
                (box.minZ() + box.maxZ() + 1) / 2.0));
        // Probes from 0.05 above the hull bottom to 12 below; no surface in that range gives -1,
        // and a floor above the bottom gives 0.
        var floor = TerrainProbe.surface(sub, bottom.x, bottom.z,
                bottom.y + .05, bottom.y - 12);
        return floor == null ? -1 : Math.max(0, bottom.y - floor.y);
    }

    /**
     * Active when slope slowdown is on, walking without bracing, and the limited speed is more
     * than 0.01 below the drive-based speed scaled by weight.
     */
    public boolean stepAssistantActive() {
        return slopeSlowdown && walking() && !bracing()
                && speed() < unrestrictedSpeed() * weightPace() - .01;
    }

    private double weightPace = 1;
    private long weighedAt = Long.MIN_VALUE;
    static final double TURN_SMOOTHING = .15;
    private double turnStage, turnInput;

    /** Speed factor from leg and machine mass, recomputed every 20 ticks. */
    double weightPace() {
        long now = level == null ? 0 : level.getGameTime();
        // The cache is also recomputed when the game time runs backward, because now must not be
        // earlier than weighedAt.
        if (weighedAt != Long.MIN_VALUE && now - weighedAt < 20 && now >= weighedAt)
            return weightPace;
        weighedAt = now;
        var sub = subLevel();
        legMass = sub == null ? 0 : LegEntity.piecesMass(legs());
        weightPace = sub == null ? 1 : LegWeight.pace(legMass, MachineLoad.of(sub).mass(),
                LegConfig.LEG_WEIGHT.get());
        return weightPace;
    }

    /**
     * Average absolute speed of powered legs divided by 96, times 0.9 and the configured
     * multiplier; 96 RPM with multiplier 1 gives 0.9. No powered legs give 0.
     */
    private double unrestrictedSpeed() {
        var powered = legs().stream()
                .filter(leg -> Math.abs(leg.getSpeed()) >= 1 && !leg.isOverStressed())
                .toList();
        // Sprinting scales both the configured cap and the drive-based speed.
        double stroke = BuiltGait.sprintSpeed(sprintAmount);
        // Sprinting scales both this drive-based value and the configured cap before the smaller
        // one is taken.
        return Math.min(LegConfig.MAX_WALK_SPEED.get() * stroke,
                powered.stream()
                .mapToDouble(leg -> Math.abs(leg.getSpeed())).average().orElse(0)
                / 96 * .9 * LegConfig.WALK_SPEED_MULTIPLIER.get() * stroke);
    }

    /** Ground speed limit from drive, leg reach, slope and weight. */
    public double speed() {
        // Starts from the drive-based speed and only lowers it.
        double speed = unrestrictedSpeed();
        double froude = BuiltGait.froude(sprintAmount);
        for (var leg : legs()) {
            var rig = leg.chainRig();
            if (rig == null || Math.abs(leg.getSpeed()) < 1 || leg.isOverStressed()) continue;
            // Each powered chain leg limits speed to the square root of froude times 9.81 times
            // reach times drive; with froude 1, reach 2 and 128 RPM the drive is 0.5, giving about
            // 3.13.
            double drive = Math.min(1, Math.abs(leg.getSpeed()) / 256f);
            speed = Math.min(speed, Math.sqrt(froude * 9.81 * rig.reach() * drive));
        }
        var sub = subLevel();
        if (slopeSlowdown && sub != null && walking()) {
            var d = machineFacing();
            var f = sub.logicalPose().transformNormal(new Vec3(d.getStepX(), 0, d.getStepZ()))
                    .multiply(1, 0, 1).normalize();
            var move = f.scale(driveForward()).add(f.cross(new Vec3(0, 1, 0)).scale(driveStrafe())).normalize();
            var n = ChassisGyro.supportUpFor(sub);
            // Grade is the support normal's slope along the move direction, with the vertical part
            // at least 0.5 so steep normals do not divide by near zero.
            double grade = Math.abs(n.x * move.x + n.z * move.z) / Math.max(.5, n.y);
            var center = sub.logicalPose().transformPosition(sub.getMassTracker().getCenterOfMass(), new Vector3d());
            var floor = TerrainProbe.surface(sub, center.x, center.z, center.y + 1, center.y - 10);
            // Surface samples 2, 4 and 6 blocks ahead raise the grade to the steepest rise or fall
            // seen from the floor below the centre of mass.
            if (floor != null) for (double ahead : new double[]{2, 4, 6}) {
                var sample = TerrainProbe.surface(sub, center.x + move.x * ahead,
                        center.z + move.z * ahead, center.y + 3, center.y - 12);
                if (sample != null) grade = Math.max(grade, Math.abs(sample.y - floor.y) / ahead);
            }
            // Above a grade of 0.25 speed is limited to 3.5 divided by the grade, taken as at
            // least 0.75, so a grade of 1 limits it to 3.5.
            if (grade > .25) speed = Math.min(speed, 3.5 / Math.max(.75, grade));
        }
        return speed * weightPace();
    }

    /**
     * Planar drive velocity in world space, plus the yaw rotation of the given point about the
     * centre of mass.
     */
    public Vec3 velocityAt(ServerSubLevel sub, Vec3 point) {
        var d = machineFacing();
        var f = sub.logicalPose().transformNormal(new Vec3(d.getStepX(), 0, d.getStepZ()))
                .multiply(1, 0, 1).normalize();
        var side = f.cross(new Vec3(0, 1, 0));
        var move = f.scale(driveForward() * speed()).add(side.scale(driveStrafe() * speed()));
        if (bracing()) move = Vec3.ZERO;
        var center = sub.logicalPose().transformPosition(sub.getMassTracker().getCenterOfMass(), new Vector3d());
        double yaw = turnRate();
        // Rotation adds yaw times the z offset to x and minus yaw times the x offset to z; bracing
        // zeroes translation but keeps rotation.
        return move.add(yaw * (point.z - center.z), 0, -yaw * (point.x - center.x));
    }

    /** Yaw rate from turn input, limited by speed, rest-foot radius and each
     * leg's turning room. */
    public double turnRate() {
        // Without a sub-level there is no yaw.
        var sub = subLevel();
        if (sub == null) return 0;

        var center = sub.getMassTracker().getCenterOfMass();
        double radius = 1, reach = 0;
        for (var leg : legs()) {
            var rest = Vec3.atLowerCornerOf(leg.getBlockPos())
                    .add(leg.localRestFoot());
            // Radius is the farthest rest foot from the centre of mass in the horizontal plane,
            // and never less than 1.
            radius = Math.max(radius, Math.hypot(
                    rest.x - center.x(), rest.z - center.z()));
            var rig = leg.chainRig();
            if (rig != null) reach = Math.max(reach, rig.reach());
        }
        // Without chains the rate is speed times 1.2 over radius, capped at TURN_RATE: speed 1 and
        // radius 3 give 0.4.
        double rate = reach > 0 ? BuiltGait.turnRate(
                TURN_RATE, speed(), radius, reach, legs().size())
                : Math.min(TURN_RATE, speed() * 1.2 / radius);
        double requested = turnInput * rate * LegConfig.TURN_SPEED_MULTIPLIER.get();
        if (requested == 0 || !(sub instanceof ServerSubLevel server)) return requested;
        // Each leg's turning room may scale the request down; the smallest room wins.
        double room = 1;
        for (var leg : legs())
            room = Math.min(room, leg.turnRoom(server, requested));
        // Two-legged machines always keep at least three quarters of their turn rate.
        if (legs().size() == 2) room = Math.max(room, .75);
        return requested * room;
    }

    /**
     * Two first-order filters in series with a 0.15 second time constant give a smooth S-shaped
     * turn response.
     */
    private void smoothTurn(double dt) {
        double target = bracing() ? 0 : command().turn();
        // Example: dt 0.05 gives 1 - e^(-1/3), about 0.283 of the gap closed per stage.
        double responded = 1 - Math.exp(-dt / TURN_SMOOTHING);
        turnStage += (target - turnStage) * responded;
        turnInput += (turnStage - turnInput) * responded;
        // Near-zero remainders snap to 0, so walking() stops reporting a turn once the key is
        // released.
        if (target == 0 && Math.abs(turnStage) < .03 && Math.abs(turnInput) < .03)
            turnStage = turnInput = 0;
    }

    private final BuiltGait.Ramp forwardDrive = new BuiltGait.Ramp();
    private final BuiltGait.Ramp strafeDrive = new BuiltGait.Ramp();
    private double builtRun, walkCrouch;
    /** Step length as a share of chain reach, and its lower bound. */
    static final double BUILT_STEP = .65, BUILT_LEAST_STEP = .55;
    /** Swing time coefficient and reference mass per leg. */
    static final double BUILT_SWING = .75, BUILT_SWING_MASS = 10;
    private long nextGaitReport;
    /**
     * Set by a leap and cleared in updateFlight once JumpMotion reports landing.
     */
    private boolean flight;

    double driveForward() { return forwardDrive.value(); }

    double driveStrafe() { return strafeDrive.value(); }
    /**
     * Stays true while drive ramps or turn input are still decaying after the keys are released.
     */
    boolean walking() {
        return command().moving() || forwardDrive.value() != 0
                || strafeDrive.value() != 0 || turnInput != 0;
    }

    double builtRun() { return builtRun; }

    /**
     * Drive ramps follow the command only while powered and not bracing; otherwise they stop.
     */
    private void smoothDrive(double dt) {
        double forward = forwardDrive.value(), strafe = strafeDrive.value(),
                run = builtRun;
        // Reads command() again here, so stale or missing input already decodes to zero drive.
        if (powered() && !bracing()) {
            var command = command();
            forwardDrive.update(command.forward(), dt);
            strafeDrive.update(command.strafe(), dt);
        } else {
            forwardDrive.stop();
            strafeDrive.stop();
        }
        double goal = runGoal();
        // Run and sprint shares rise more slowly than they fall.
        double sprint = sprintAmount;
        // Run and sprint shares rise by at most dt/1.5 and fall by at most dt per step: 0 to 1
        // takes 1.5 seconds, 1 to 0 takes 1 second.
        builtRun += Math.clamp(goal - builtRun, -dt, dt / 1.5);
        sprintAmount += Math.clamp((sprinting && mayRun() ? 1 : 0)
                - sprintAmount, -dt, dt / 1.5);
        if (forward != forwardDrive.value() || strafe != strafeDrive.value()
                || run != builtRun || sprint != sprintAmount) cachedMotion = null;
    }

    /** Running needs dynamic gait, forward drive and fairly level, smooth ground. */
    private boolean mayRun() {
        var terrain = subLevel();
        // The negated comparisons are false for NaN as well as for non-positive values.
        return terrain != null && LegConfig.DYNAMIC_GAIT.get() && !bracing()
                && !roughTerrain() && !(command().forward() <= 0)
                && !(driveForward() <= 0)
                && !(ChassisGyro.supportUpFor(terrain).y < .96);
    }

    /**
     * Sprinting asks for full running; otherwise the share comes from forward speed against the
     * shortest powered chain reach, and is 0 without such a chain.
     */
    private double runGoal() {
        if (!mayRun()) return 0;
        if (sprinting) return 1;
        double reach = Double.POSITIVE_INFINITY;
        for (var leg : legs()) {
            var rig = leg.chainRig();
            if (rig == null || Math.abs(leg.getSpeed()) < 1 || leg.isOverStressed()) continue;
            reach = Math.min(reach, rig.reach());
        }
        if (!Double.isFinite(reach)) return 0;
        // Uses the smoothed forward drive, so the goal follows the ramp rather than the raw key.
        return BuiltGait.runShare(driveForward() * speed(), reach);
    }

    /** Running hop height from the longest chain. */
    private double hopAmplitude() {
        double reach = 0;
        for (var leg : legs()) {
            var rig = leg.chainRig();
            if (rig != null) reach = Math.max(reach, rig.reach());
        }
        int count = legs().size();
        // Sprinting raises the hop only for four legs; two-legged machines get half; RUN_BOUNCE is
        // measured against 0.1, so 0.1 leaves the rise as is.
        double wanted = BuiltGait.hopRise(reach, count == 4 ? sprintAmount : 0)
                * LegConfig.RUN_BOUNCE.get() / 0.1
                * (count == 2 ? .5 : 1);
        return builtRun * BuiltGait.followedHop(wanted, frequency());
    }

    /** Body bob while a two-legged machine walks on the ground. */
    private double walkAmplitude() {
        // Only two-legged machines bob while walking on the ground; running fades the bob out
        // through 1 - builtRun.
        if (legs().size() != 2 || !walking() || bracing() || flight) return 0;
        double reach = 0;
        for (var leg : legs()) {
            var rig = leg.chainRig();
            if (rig != null) reach = Math.max(reach, rig.reach());
        }
        return BuiltGait.walkBob(reach, stepLength())
                * LegConfig.RUN_BOUNCE.get() / 0.1
                * (1 - builtRun);
    }

    private double walkHeadroom() {
        // The smallest headroom among powered chain legs, or 0 when none qualify.
        double room = Double.POSITIVE_INFINITY;
        for (var leg : legs()) {
            if (leg.chainRig() != null && Math.abs(leg.getSpeed()) >= 1
                    && !leg.isOverStressed())
                room = Math.min(room, leg.walkHeadroom(baseSupportHeight()));
        }
        return Double.isFinite(room) ? room : 0;
    }

    /** Body hop and walk rise at a time offset ahead in the gait cycle. */
    double hop(double ahead) {
        var sub = subLevel();
        if (sub == null) return 0;
        // Phase ahead by frequency times the time offset, wrapped into 0 to 1: cycle 0.9,
        // frequency 2 and 0.1 seconds ahead give 0.1.
        double cycle = (GaitClock.cycle(sub) + frequency() * ahead) % 1;
        double walkPuff = walkCrouch * LegConfig.RUN_BOUNCE.get()
                / 0.1 * (1 - builtRun);
        double walk = walkAmplitude();
        return (builtRun > 0 ? BuiltGait.hop(cycle, hopAmplitude()) : 0)
                + (walk == 0 ? 0 : BuiltGait.walkRise(cycle, walk, walkHeadroom(),
                        walkPuff, GaitClock.stanceFor(sub)));
    }

    /** Step frequency of the current motion. */
    public double frequency() { return motion().frequency(); }

    /** Horizontal ground travel for one support stroke. */
    public double stepLength() { return motion().step(); }

    /** Step length before speed-based shortening. */
    double fullStepLength() { return motion().fullStep(); }

    /**
     * Computes step length and frequency once per tick for an unchanged command, in this order:
     * base step, built chain step, per-leg reach limits, minimum built step, then the speed-based
     * cadence.
     */
    private Motion motion() {
        var command = command();
        long tick = level == null ? 0 : level.getGameTime();
        // A changed command within the same tick also recomputes, even if the cache was not
        // cleared.
        if (cachedMotion != null && motionTick == tick && command.equals(motionCommand))
            return cachedMotion;

        var profile = pace();
        // The dynamic stride never exceeds 1 on rough or steep ground, and built chains ignore it
        // entirely.
        double factor = LegConfig.DYNAMIC_GAIT.get() ? profile.stride() : 1;
        var terrain = subLevel();
        if (roughTerrain() || terrain != null && ChassisGyro
                .supportUpFor(terrain).y < .96) factor = Math.min(1, factor);
        // Built chains ignore the dynamic stride factor.
        if (legs().stream().anyMatch(leg -> leg.chainRig() != null)) factor = 1;
        // Base step is the configured length times the stride factor, replaced below when powered
        // chain legs exist.
        double step = LegConfig.STEP_LENGTH.get() * factor;
        double peakSpeed = 0;
        var sub = subLevel();
        double built = 0;
        for (var leg : legs()) {
            if (Math.abs(leg.getSpeed()) < 1 || leg.isOverStressed()) continue;
            var rig = leg.chainRig();
            if (rig != null) built = Math.max(built, BUILT_STEP * rig.reach());
        }
        // With reach 3 the built step is 1.95, scaled by STEP_LENGTH over 2.4 and the sprint step
        // factor.
        if (built > 0) step = built * LegConfig.STEP_LENGTH.get()
                / 2.4 * BuiltGait.sprintStep(sprintAmount);
        // Each powered leg limits the step to what its rest foot can reach along the velocity it
        // must follow, from its leg height minus sole offset and its upper plus lower length minus
        // 0.1.
        if (sub != null && walking()) for (var leg : legs()) {
            if (Math.abs(leg.getSpeed()) < 1 || leg.isOverStressed()) continue;
            var rest = Vec3.atLowerCornerOf(leg.getBlockPos()).add(leg.localRestFoot());
            var requested = velocityAt(sub, sub.logicalPose().transformPosition(rest));
            peakSpeed = Math.max(peakSpeed, requested.length());
            var craft = sub.logicalPose().transformNormalInverse(requested)
                    .multiply(1, 0, 1).normalize();
            if (craft.lengthSqr() < .5) continue;

            var neutral = leg.localRestFoot().subtract(leg.localHip());
            var rig = leg.rig();
            step = Math.min(step, StepReach.limit(
                    neutral.x, neutral.z, craft.x, craft.z,
                    leg.legHeight(baseSupportHeight(), 1) - LegGeometry.soleOffset(rig),
                    rig.upper() + rig.lower() - .1));
        }
        // Per-leg limits cannot shrink a built step below 0.55 of it, about 1.07 for reach 3 at
        // the default scale.
        if (built > 0) step = Math.max(step, BUILT_LEAST_STEP * built
                * LegConfig.STEP_LENGTH.get() / 2.4);
        motionTick = tick;
        motionCommand = command;
        // Without a sub-level, stance is 1 and swing time 0, which selects the simple cadence
        // below.
        double stance = sub == null ? 1 : GaitClock.stanceFor(sub);
        double swing = sub == null ? 0 : builtSwingTime(sub);
        double fullStep = step;
        // Cadence is limited so the swing fits in the non-stance share: stance 0.6, swing 0.5 and
        // a share of 1 give 0.8 steps per second, never above 3.5.
        double maxFrequency = swing > 0
                ? Math.min(3.5, (1 - stance) / (swing * BuiltGait.swingShare(builtRun, sprintAmount))) : 0;
        if (swing > 0 && built > 0 && peakSpeed > 0)
            step = Math.max(step * BuiltGait.stepShare(peakSpeed, built / BUILT_STEP),
                    Math.min(step, peakSpeed * stance / maxFrequency));
        // Without swing time, frequency is peak speed times stance over step, capped at 3.5;
        // Dynamic Gait raises slow speeds to at least 0.8, capped by the measured speed.
        double frequency = swing > 0
                ? BuiltGait.cadence(peakSpeed, step, stance, maxFrequency)
                : Math.min(3.5, (LegConfig.DYNAMIC_GAIT.get()
                        ? Math.min(peakSpeed, Math.max(0.8, profile.speed()))
                        : peakSpeed) * stance / step);
        return cachedMotion = new Motion(step, frequency, fullStep);
    }

    /** Swing time from chain reach, gravity, per-leg mass and drive speed. */
    double builtSwingTime(ServerSubLevel sub) {
        // Only powered legs count; with no powered leg or no built chain the result is 0, which
        // makes motion use the simple cadence.
        double reach = 0, speed = 0;
        int legCount = 0;
        for (var leg : legs()) {
            if (Math.abs(leg.getSpeed()) < 1 || leg.isOverStressed()) continue;
            legCount++;
            speed += Math.abs(leg.getSpeed());
            var rig = leg.chainRig();
            if (rig != null) reach = Math.max(reach, rig.reach());
        }
        if (reach <= 0 || legCount == 0) return 0;
        double pace = weightPace();
        double carried = MachineLoad.of(sub).mass()
                + (LegConfig.LEG_WEIGHT.get() > 0 ? legMass : 0);
        double perLeg = carried / legCount;
        // Mass per leg enters at the sixth root, and never below 0.1 times the reference mass of
        // 10.
        double massFactor = Math.pow(Math.max(.1, perLeg / BUILT_SWING_MASS), 1 / 6d);
        // Faster drives swing faster: an average of 128 RPM gives 1, 256 gives about 0.707 which
        // clamps to 0.75.
        double drive = Math.clamp(Math.sqrt(128 / (speed / legCount)), .75, 1.4);
        // With reach 9.81, 10 mass per leg and 128 RPM the swing is 0.75 seconds, clamped to 0.35
        // to 3.5 and then divided by the weight pace.
        return Math.clamp(BUILT_SWING * Math.sqrt(reach / 9.81)
                * massFactor * drive, .35, 3.5) / pace;
    }

    double walkCrouch() { return walkCrouch; }

    /**
     * Logs gait diagnostics at most every 40 ticks while walking, and only when a chain leg
     * exists.
     */
    private void reportGait(ServerSubLevel sub, RigidBodyHandle body, int contacts, int powered) {
        long now = level.getGameTime();
        if (now < nextGaitReport || !walking()) return;
        double reach = 0, height = 0, rpm = 0;
        for (var leg : legs()) {
            var rig = leg.chainRig();
            if (rig != null && rig.reach() > reach) {
                reach = rig.reach();
                height = leg.legHeight(baseSupportHeight());
                rpm = Math.abs(leg.getSpeed());
            }
        }
        // The 40-tick timer only advances when a report is actually written.
        if (reach <= 0) return;
        nextGaitReport = now + 40;
        var velocity = body.getLinearVelocity();
        var actualUp = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        var facing = getBlockState().getValue(SynchronizerBlock.FACING);
        var forward = sub.logicalPose().transformNormal(
                new Vector3d(facing.getStepX(), 0, facing.getStepZ())); forward.y = 0;
        if (forward.lengthSquared() > 1.0E-8) forward.normalize();
        // Pitch and roll come from the body's up vector against the horizontal forward and side
        // directions, in degrees.
        double pitch = Math.toDegrees(Math.asin(Math.clamp(actualUp.dot(forward), -1, 1)));
        double roll = Math.toDegrees(Math.asin(Math.clamp(actualUp.dot(
                new Vector3d(-forward.z, 0, forward.x)), -1, 1)));

        // Periodic gait diagnostics.
        LogUtils.getLogger().info(
                String.format(Locale.ROOT,
                "gait rpm=%.0f reach=%.2f height=%.2f wanted=%.2f actual=%.2f step=%.2f frequency=%.2f swing=%.2f stance=%.2f grounded=%d/%d mass=%.0f spin=%.2f rise=%.2f roll=%.0f pitch=%.0f drive=%.2f run=%.2f legs=%.0f weight=%.2f carried=%.0f",
                rpm, reach, height, speed(), Math.hypot(velocity.x(), velocity.z()),
                stepLength(), frequency(), builtSwingTime(sub), GaitClock.stanceFor(sub),
                contacts, powered, sub.getMassTracker().getMass(),
                body.getAngularVelocity(new Vector3d()).length(), velocity.y(), roll, pitch,
                Math.hypot(driveForward(), driveStrafe()), builtRun, legMass, weightPace,
                MachineLoad.of(sub).carried()));
        // Per-leg states when tilted or not every powered leg is grounded.
        if (Math.abs(pitch) > 8 || Math.abs(roll) > 8 || contacts < powered) {
            // Adds per-leg state when pitch or roll exceeds 8 degrees or fewer legs touch than are
            // powered.
            var states = new StringBuilder();
            for (var leg : legs()) if (leg.chainRig() != null)
                states.append(states.isEmpty() ? "" : "; ").append(leg.gaitState(sub));
            LogUtils.getLogger().info("gait legs {}", states);
        }
    }

    long jumpStamp() { return jumpedAt; }

    /**
     * Airborne only while the leap flag is set and within JumpMotion.LONGEST_FLIGHT ticks of the
     * leap.
     */
    public boolean airborne(RigidBodyHandle body) {
        return level != null && flight && level.getGameTime() - jumpedAt < JumpMotion.LONGEST_FLIGHT;
    }

    /**
     * On landing the legs' contact, terrain reference and air touch are reset, so walking starts
     * from fresh ground contact.
     */
    private void updateFlight(RigidBodyHandle body, int powered) {
        if (!flight) return;
        int touching = 0;
        for (var leg : legs()) if (leg.airTouch) touching++;
        // Landing is decided from time since the leap, vertical speed and how many legs touched
        // down in the air.
        if (!JumpMotion.landed(level.getGameTime() - jumpedAt, upSpeed(body),
                touching, powered)) return;
        flight = false;
        cachedMotion = null;
        for (var leg : legs()) {
            leg.resetContact();
            leg.resetTerrainReference();
            leg.airTouch = false;
        }
    }

    /** Physics step: ride height, smoothing, gait report, jumping and landing. */
    public void physics(ServerSubLevel sub, RigidBodyHandle body, int contacts, int powered,
                        double dt) {
        // A non-positive or non-finite step is ignored entirely.
        if (dt <= 0 || !Double.isFinite(dt)) return;
        double previousHeight = rideHeight;
        // Ride height follows the clearance command only with two or more grounded, powered legs,
        // and not while jumping, charging or airborne; with a non-zero command it moves slower by
        // heightSlowness.
        if (contacts >= 2 && powered >= 2 && !command().jump()
                && !charging() && !airborne(body))
            rideHeight = ClearanceControl.adjust(rideHeight, command().clearance(),
                    command().clearance() == 0 ? dt : dt / heightSlowness());
        // Derived after the adjustment so supportVerticalSpeed sees this step's change.
        heightRate = (rideHeight - previousHeight) / dt;
        if (rideHeight != previousHeight) {
            cachedMotion = null;
            setChanged();
        }
        if (level.getGameTime() > stepLiftUntil) requestedStepLift = 0;
        // Step lift eases at rate 8 per second: dt 0.05 closes about 33 percent of the gap.
        stepLift += (requestedStepLift - stepLift) * (1 - Math.exp(-8 * dt));
        updateCrouch(dt);
        smoothTurn(dt);
        smoothDrive(dt);
        // Crouch, turn and drive are smoothed first because walking() reads the drive ramps and
        // turn input.
        double walkingTarget = walking() && !bracing() ? 1 : 0;
        if (walkCrouch != walkingTarget) {
            walkCrouch += Math.clamp(walkingTarget - walkCrouch,
                    -dt / 0.8, dt / 0.8);
            cachedMotion = null;
        }
        reportGait(sub, body, contacts, powered);
        // A leap needs two grounded, powered legs, the 40-tick cooldown over, and no active
        // flight.
        boolean ready = contacts >= 2 && powered >= 2
                && level.getGameTime() >= jumpReadyAt
                && !airborne(body);
        // The leap fires when JumpCharge reports a completed charge; its impulse is the machine
        // mass times the configured jump speed.
        if (jumpCharge.tick(command().jump(), ready, dt, LegConfig.JUMP_CHARGE_TIME.get())) {
            double mass = MachineLoad.of(sub).mass();
            double impulse = mass * LegConfig.JUMP_SPEED.get();
            var command = command();
            double[] way = JumpMotion.leap(command.forward(), command.strafe(), command.turn());
            var d = machineFacing();
            var forward = sub.logicalPose().transformNormal(new Vec3(d.getStepX(), 0, d.getStepZ()))
                    .multiply(1, 0, 1).normalize();
            var side = forward.cross(new Vec3(0, 1, 0));
            var leap = forward.scale(way[0]).add(side.scale(way[1]))
                    .scale(impulse * LegConfig.JUMP_LEAP.get());
            // Horizontal leap from the command direction and the upward impulse are turned into
            // body-local space before being pushed.
            MachineLoad.push(sub, body, sub.logicalPose().transformNormalInverse(
                    new Vector3d(leap.x, impulse, leap.z)));
            jumpedAt = level.getGameTime();
            // Legs are cleared of contact so they do not pull against ground they just left.
            jumpReadyAt = jumpedAt + 40;
            flight = true;
            for (var leg : legs()) {
                leg.resetContact();
                leg.resetTerrainReference();
                leg.grounded = false;
                leg.airTouch = false;
            }
        }
        updateFlight(body, powered);
        updateLanding(body, contacts, dt);
    }

    private final JumpMotion.Cushion cushion = new JumpMotion.Cushion();
    private double fallSpeed;
    private boolean inAir;

    /** Falling speed is tracked while in the air; landing converts that
     * impact into a temporary cushioning crouch. */
    private void updateLanding(RigidBodyHandle body, int contacts, double dt) {
        // The cushion is ticked first, so its offset for this step is current before a new landing
        // is recorded.
        boolean was = cushion.active();
        cushion.tick(dt);
        double vertical = upSpeed(body);
        if (contacts == 0) inAir = true;
        if (inAir) fallSpeed = Math.max(fallSpeed, -vertical);
        // Landing needs two contacts after time in the air, and no recent liftoff or upward
        // motion.
        if (inAir && contacts >= 2 && !airborneRising(body)) {
            double most = LegConfig.JUMP_CROUCH.get();
            for (var leg : legs()) {
                var rig = leg.chainRig();
                // Cushion depth allows at least JUMP_CROUCH or 0.2 of the longest reach: reach 4
                // allows 0.8.
                if (rig != null) most = Math.max(most, .2 * rig.reach());
            }
            cushion.land(JumpMotion.landingDepth(fallSpeed, most));
            inAir = false;
            fallSpeed = 0;
        }
        if (was || cushion.active()) cachedMotion = null;
    }

    /**
     * True for the first JumpMotion.LIFTOFF_TICKS after a leap, or while moving up faster than
     * 0.1.
     */
    private boolean airborneRising(RigidBodyHandle body) {
        return level.getGameTime() - jumpedAt < JumpMotion.LIFTOFF_TICKS || upSpeed(body) > .1;
    }

    /**
     * Shows the translated message on the action bar rather than in chat.
     */
    public void tell(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * Ends control on the server when the block goes away, so the pilot gets a close packet and
     * modules are released.
     */
    @Override
    public void invalidate() {
        WingFlight.invalidate(this);
        if (level != null && !level.isClientSide) endControl();
        super.invalidate();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // AltitudeLimited and AnimationInput are written only to client packets; ControlKeys is
        // left out when empty.
        super.write(tag, registries, clientPacket);
        tag.putDouble("RideHeight", rideHeight);
        tag.putBoolean("Initialized", initialized);
        tag.putDouble("MaxYaw", maxYaw);
        tag.putBoolean("SlopeSlowdown", slopeSlowdown);
        tag.putBoolean("AutoGroups", autoGroups);
        // Read back by ClearanceControl.restore to interpret the saved ride height.
        tag.putInt("ClearanceVersion", 1);
        tag.putFloat("WingPower", wingPower);
        tag.putBoolean("AutoAmplitude", autoAmplitude);
        tag.putBoolean("AutoBrake", autoBrake);
        tag.putInt("FlightResponseMs", flightResponseMs);
        tag.putBoolean("WingsFolded", wingsFolded);
        tag.putBoolean("AltitudeHold", altitudeHolding);
        tag.putDouble("AltitudeTarget", altitudeTarget);
        // A limited state is display-only and is not saved.
        if (clientPacket) tag.putBoolean("AltitudeLimited", altitudeLimited);
        if (!controlKeys.isEmpty())
            tag.putIntArray("ControlKeys", controlKeys.stream().mapToInt(Integer::intValue).toArray());
        if (clientPacket) tag.putInt("AnimationInput", animationMask);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Hold is restored only with a finite target; a missing tag reads as false.
        altitudeTarget = tag.getDouble("AltitudeTarget");
        altitudeHolding = tag.getBoolean("AltitudeHold") && Double.isFinite(altitudeTarget);
        altitudeLimited = clientPacket && tag.getBoolean("AltitudeLimited");
        wingsFolded = tag.getBoolean("WingsFolded");
        wingPower = tag.contains("WingPower")
                ? Math.clamp(tag.getFloat("WingPower"), 0, 1) : 0;
        flightResponseMs = tag.contains("FlightResponseMs")
                ? Math.clamp(tag.getInt("FlightResponseMs"), 0, 1000) : 400;
        // Missing flags default to true, and missing power or response time to 0 and 400, clamped
        // when present.
        autoAmplitude = !tag.contains("AutoAmplitude") || tag.getBoolean("AutoAmplitude");
        autoBrake = !tag.contains("AutoBrake") || tag.getBoolean("AutoBrake");
        // Only a full load resets the regulator; client syncs leave it alone.
        if (!clientPacket) altitudeRegulator.reset(wingPower);
        if (clientPacket) animationMask = tag.getInt("AnimationInput");
        initialized = tag.getBoolean("Initialized");
        slopeSlowdown = tag.getBoolean("SlopeSlowdown");
        var saved = Arrays.stream(tag.getIntArray("ControlKeys")).boxed().toList();
        controlKeys = SyncSettings.validKeys(saved) ? saved : List.of();
        autoGroups = !tag.contains("AutoGroups") || tag.getBoolean("AutoGroups");
        // The missing version tag reads as 0, letting ClearanceControl.restore tell how the saved
        // ride height was written.
        rideHeight = ClearanceControl.restore(
                tag.getInt("ClearanceVersion"), tag.getDouble("RideHeight"));
        maxYaw = LegPose.validLimit(tag.getDouble("MaxYaw"))
                ? tag.getDouble("MaxYaw") : 60;
    }
}

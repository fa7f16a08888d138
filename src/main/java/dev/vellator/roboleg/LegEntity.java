/*
 * Drives one walking leg mounted on a Sable physics sub-level and powered as a Create kinetic
 * block. Work is split between the server block tick and the physics callback. The block tick
 * finds and assembles a chain of bearing joints, weighs the machine to set stress, sends the
 * planned foot to the joints and fires footfall effects. The physics tick runs the gait: it
 * switches between stance and swing, searches the terrain for footholds, and pushes the body with
 * spring, drive and friction impulses. The physics step writes `anchor`, `swingStart`, `swingEnd`,
 * `grounded` and `visualFoot`, which the block tick, the clients and the extra branch legs of a
 * pelvis tree all read.
 */
package dev.vellator.roboleg;

import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class LegEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    /**
     * Default stride length, used when no controller is attached, both for the foot target and for
     * the commanded ground speed (`STRIDE * frequency / stance`).
     */
    public static final double STRIDE = 1.2;
    public static final double REST_HEIGHT = 1.232406814;
    /**
     * Nominal hip height of a block-model leg: `localRestFoot` sits this far below the hip, and
     * `foldedFoot` lifts that rest foot by `RIDE_HEIGHT - 1.5`, which is 0.8 blocks.
     */
    public static final double RIDE_HEIGHT = 2.3;
    /**
     * Holds only 0.0 or 0.5; `togglePhase`, `read` and `loadBranch` round any other value to one
     * of these, with 0.25 as the threshold.
     */
    public double phaseOffset;
    public final double rideHeight = RIDE_HEIGHT;
    /**
     * Flips the sideways axis used by `outward` and `limitedDisplayFoot`, so the same block can
     * serve as a left or right leg.
     */
    public boolean mirrored;
    /**
     * Foot position relative to the block's lower corner, in sub-level local space. The physics
     * step writes it, `chainTarget` reads it on the server, and the client receives it for
     * rendering.
     */
    public Vec3 visualFoot = new Vec3(0.5, -2.1, 0.5);
    /**
     * True while the stance phase has a foothold in `anchor`, or while `holdStill` keeps the leg
     * planted on an unpowered machine.
     */
    public boolean grounded;
    public boolean parked;
    /**
     * The three gyro values are sent only in client packets and shown in the goggle tooltip; a
     * server-side `read` sets them back to zero.
     */
    public int gyroMode;
    public int gyroContacts;
    public double gyroEffort;
    /**
     * Gait group from 0 to 3, shown as the letters A to D in the tooltip; branch legs take
     * `(groupIndex + i) % 4`.
     */
    public int groupIndex;
    /**
     * Toe yaw in degrees. It is clamped to ±90 on load, to ±`maxYaw` by `synchronizeMount`, and
     * forced to 0 on a `LegComputerBlock`.
     */
    public double toeYaw;
    /**
     * Yaw limit in degrees; `reachable` converts it with `Math.toRadians` before comparing it with
     * the hip-to-ankle angle.
     */
    public double maxYaw = LegPose.DEFAULT_LIMIT;

    /**
     * Registers the module link and yaw behaviours. `yawControl` stays null until this runs, which
     * is why `tick`, `write` and `read` check it before use.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(new ModuleLinkBehaviour(this));
        yawControl = new LegYawBehaviour(this);
        behaviours.add(yawControl);
    }

    public LegYawBehaviour yawControl;
    /**
     * Set by `synchronizeMount` and cleared in `tick` once the leg leaves a server sub-level or
     * loses its controller. While set, `machineFacing` uses it instead of the block's own facing.
     */
    private Direction controllerFacing;
    /**
     * Last block FACING seen on the server. It starts null, so the first server tick also resets
     * contact.
     */
    private Direction lastInputFace;
    /**
     * Filled by `read` only when the tag's InputVersion is below 1. `tick` then rewrites the
     * block's FACING once and clears `legacyInput`.
     */
    private Direction legacyFacing;
    private boolean legacyInput;
    private double cycle;
    /**
     * World-space foothold while planted; null during swing.
     */
    private Vec3 anchor;
    /**
     * World points where the current swing lifted off and where it is planned to land.
     */
    private Vec3 swingStart;
    private Vec3 swingEnd;
    /**
     * Stance flag from the previous physics step, used to detect the moment of touchdown or
     * lift-off.
     */
    private boolean wasStance;

    /**
     * Uses the stored facing only while an InputVersion below 1 is still pending conversion.
     * Otherwise the direction comes from the block's FACING through `MountFrame.modelFacing`,
     * taking the mirror flag into account.
     */
    public Direction facing() {
        return legacyInput && legacyFacing != null
                ? legacyFacing
                : MountFrame.modelFacing(getBlockState().getValue(LegBlock.FACING), mirrored);
    }
    public Direction machineFacing() {
        return controllerFacing == null ? facing() : controllerFacing;
    }

    /**
     * Clamps the current toe yaw into ±limit before comparing, so a yaw of 45 with a limit of 30
     * counts as a change and is stored as 30. When facing, side, limit and yaw already match, it
     * returns early, so repeated calls from a controller do not reset contact or resend data every
     * tick.
     */
    void synchronizeMount(Direction facing, boolean left, double limit) {
        double yaw = Math.max(-limit, Math.min(limit, toeYaw));
        if (controllerFacing == facing && mirrored == left
                && maxYaw == limit && toeYaw == yaw) return;
        controllerFacing = facing;
        mirrored = left;
        maxYaw = limit;
        toeYaw = yaw;
        resetContact();
        resetTerrainReference();
        setChanged();
        sendData();
    }

    /**
     * Horizontal unit vector in world space that points to the right of `facing()`, or to the left
     * when mirrored. It is found by rotating through the sub-level pose, flattening and
     * normalizing.
     */
    private Vec3 outward(SubLevel sub) {
        Direction right = facing().getClockWise();
        return sub.logicalPose()
                .transformNormal(new Vec3(right.getStepX(), 0, right.getStepZ())
                        .scale(mirrored ? -1 : 1))
                .multiply(1, 0, 1).normalize();
    }
    private Vec3 surfacePoint(SubLevel sub, Vec3 local) {
        return sub.logicalPose().transformPosition(local);
    }
    private Vec3 surfaceNormal(SubLevel sub, Vec3 local) {
        return sub.logicalPose().transformNormal(local);
    }
    private Vec3 localPoint(SubLevel sub, Vec3 surface) {
        return sub.logicalPose().transformPositionInverse(surface);
    }
    /**
     * Copies the world vector into a new mutable `Vector3d`, so callers can change the result
     * without touching the physics body's own vector.
     */
    private Vector3d surfaceVector(SubLevel sub, Vector3dc world) {
        return new Vector3d(world);
    }
    private Vector3d localImpulse(SubLevel sub, Vector3d surface) {
        return sub.logicalPose().transformNormalInverse(surface);
    }
    /**
     * Client-only clamp of a rendered foot to the yaw limit, using the sub-level pose interpolated
     * at the partial tick. Outside a `ClientSubLevel` the foot is returned unchanged.
     */
    Vec3 limitedDisplayFoot(Vec3 foot, float partial) {
        SubLevel sub = Sable.HELPER.getContaining(this);
        if (!(sub instanceof ClientSubLevel client)) return foot;
        var rendered = client.renderPose(partial);
        Vec3 origin = Vec3.atLowerCornerOf(worldPosition);
        Vec3 hip = rendered.transformPosition(origin.add(localHip()));
        Direction right = facing().getClockWise();
        Vec3 side = rendered.transformNormal(new Vec3(
                right.getStepX(), 0, right.getStepZ()).scale(mirrored ? -1 : 1))
                .multiply(1, 0, 1).normalize();
        // The sole offset is added before `LegPose.limit` and removed after it. This makes the
        // angle limit apply to the ankle rather than to the sole point.
        Vec3 up = rendered.transformNormal(
                new Vec3(0, LegGeometry.soleOffset(rig()), 0));
        Vec3 delta = rendered.transformPosition(origin.add(foot)).subtract(hip);
        delta = LegPose.limit(delta.add(up), side, maxYaw).subtract(up);
        // Maps the clamped world point back into local space relative to the block corner, the
        // same frame that `visualFoot` uses.
        return rendered.transformPositionInverse(hip.add(delta)).subtract(origin);
    }

    public static float driveRpm(float shaftRpm, boolean mirrored) {
        return DriveInput.rpm(shaftRpm, mirrored);
    }

    /**
     * Client-side interpolation between successive `visualFoot` values received from the server.
     */
    private final FootSmoothing smoothing = new FootSmoothing();
    /**
     * True once a tag carrying FootX has been read. Until then the smoother is seeded with the
     * rest foot instead of the default `visualFoot`.
     */
    private boolean hasVisualData;
    /**
     * Last foothold used by `findGround` as its height reference. It is dropped when more than 3
     * blocks off the nominal ground or out of reach.
     */
    private Vec3 lastSupport;
    /**
     * One-shot effect requests set by the physics step or by `poseChain`. `effects()` consumes
     * them on the next server tick and always clears them, even when the sound or dust is then
     * suppressed.
     */
    private Vec3 pendingFootfall;
    private Vec3 pendingDust;
    /**
     * Set during swing or when a new jump starts, and spent at touchdown so dust appears only
     * after a lift-off.
     */
    private boolean dustArmed;
    /**
     * Game tick before which no new dust (`nextDust`) or footstep sound (`nextFootstepSound`) may
     * play; each is set 3 ticks ahead when it fires.
     */
    private long nextDust;
    /**
     * Last jump stamp seen from the controller. A new stamp re-arms dust once per jump.
     */
    private long lastDustJump = Long.MIN_VALUE;
    private long nextFootstepSound;
    /**
     * Stress computed by `weigh`. Zero means no weighing has happened yet, and
     * `calculateStressApplied` then falls back to a default.
     */
    private float massStress;
    private double legLoad;
    private int loadedLegs;

    /**
     * Returns true, meaning the leg should fold, when there is no level, when it is not on a
     * sub-level, or when some leg on the same sub-level has a controller while this one has none.
     * A leg that has its own controller never retracts.
     */
    public boolean retracted() {
        if (level == null) return true;
        if (ModuleNetwork.controller(this) != null) return false;
        SubLevel sub = Sable.HELPER.getContaining(this);
        if (sub == null) return true;
        for (LegEntity leg : on(sub)) {
            if (ModuleNetwork.controller(leg) != null) return true;
        }
        return false;
    }
    /**
     * Rest foot raised by 0.8 blocks (`RIDE_HEIGHT - 1.5`).
     */
    public net.minecraft.world.phys.Vec3 foldedFoot() {
        return localRestFoot().add(0, RIDE_HEIGHT - 1.5, 0);
    }

    /**
     * Off a sub-level it returns a static pose. Otherwise the smoother is seeded on its first use,
     * with the received `visualFoot` if any or else the rest foot, and then sampled at fractional
     * game time so the foot moves between server updates.
     */
    public Vec3 interpolatedFoot(float partial) {
        if (level == null || Sable.HELPER.getContaining(this) == null) {
            return retracted() ? foldedFoot() : localRestFoot();
        }
        double now = level.getGameTime() + partial;
        if (!smoothing.ready()) {
            smoothing.target(hasVisualData ? visualFoot : localRestFoot(), now,
                    ClientConfig.footSmoothing());
        }
        return smoothing.sample(now);
    }

    public LegEntity(BlockPos pos, BlockState state) {
        super(RoboLeg.LEG_ENTITY.get(), pos, state);
    }

    /**
     * Non-built legs charge a flat stress per rpm. Built legs use the weighed `massStress` once it
     * is positive, and until then the stress for zero weight on one leg. The result is cached in
     * `lastStressApplied`, as Create expects.
     */
    public float calculateStressApplied() {
        if (!blockBuilt()) return lastStressApplied = LegConfig.stressPerRpm();
        return lastStressApplied = massStress > 0.0F ? massStress
                : LegLoad.stress(0, 1, LegConfig.computerStress(),
                        LegConfig.builtBaseStress(), 0,
                        LegConfig.builtMaxStress());
    }

    /**
     * NaN while the leg is off a server sub-level; otherwise the per-leg weight last used to set
     * stress.
     */
    private double weighed = Double.NaN;
    /**
     * Number of consecutive weighings that found no joint chain.
     */
    private int chainless;

    /**
     * Runs only every 20 game ticks. Off a server sub-level it clears stress. While the chain is
     * missing it waits: `chainless` counts checks, and on the fifth consecutive check without a
     * chain it weighs anyway.
     */
    private void weigh() {
        if (level.getGameTime() % 20 != 0) return;
        if (!(Sable.HELPER.getContaining(this) instanceof ServerSubLevel sub)) {
            weighed = Double.NaN;
            setStress(0, 0, 0);
            return;
        }
        chainless = chain == null ? chainless + 1 : 0;
        if (chain == null && chainless < 5) return;
        var hull = sub.getMassTracker();
        // `!(mass > 0)` also rejects NaN, so a hull that is not yet measured never sets stress.
        if (hull.isInvalid() || !(hull.getMass() > 0.0)) return;
        // Counts this leg and all of its branches, since they share one kinetic block and one
        // stress entry.
        int own = 1 + branches.size();
        double weight = LegLoad.perLeg(MachineLoad.of(sub).mass(),
                on(sub).size(), piecesMass(List.of(this)), own);
        if (!Double.isFinite(weight)) return;
        // Skips the update when the leg count is unchanged and `LegLoad.changed` reports the
        // weight as unchanged, which avoids resending stress over small drifts.
        if (own == loadedLegs && !LegLoad.changed(weighed, weight)) return;
        weighed = weight;
        setStress(LegLoad.stress(weight, own, LegConfig.computerStress(),
                LegConfig.builtBaseStress(), LegConfig.builtStressPerMass(),
                LegConfig.builtMaxStress()), weight, own);
    }

    /**
     * Always records the weight and leg count for the tooltip. The kinetic network is told only
     * when the stress value itself changes, and then through `calculateStressApplied` so the
     * cached value stays consistent.
     */
    private void setStress(float stress, double weight, int legs) {
        legLoad = weight;
        loadedLegs = legs;
        if (stress == massStress) return;
        massStress = stress;
        if (hasNetwork()) getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        setChanged();
    }

    /**
     * Steps through four states in a cycle: phase 0 right, 0.5 right, 0 left, 0.5 left, then back.
     * The mirror flips only when leaving phase 0.5. The group follows the phase, 0 or 1.
     */
    public void togglePhase() {
        if (phaseOffset != 0.0) mirrored = !mirrored;
        phaseOffset = phaseOffset == 0.0 ? 0.5 : 0.0;
        groupIndex = phaseOffset == 0.0 ? 0 : 1;
        resetContact();
        setChanged();
        sendData();
    }
    /**
     * Clears only the contact state. The terrain references `lastSupport` and `lastPlanted`
     * survive unless `resetTerrainReference` is also called.
     */
    public void resetContact() {
        anchor = null;
        swingEnd = null;
        swingStart = null;
        wasStance = false;
        grounded = false;
        crouchRefused = false;
        outOfReach = 0;
    }

    @Override public void tick() {
        // The server converts a pending InputVersion-0 facing by rewriting the block's FACING once
        // and clearing the flag, so the conversion never repeats.
        if (level != null && !level.isClientSide) {
            if (legacyInput) {
                Direction old = legacyFacing == null
                        ? getBlockState().getValue(LegBlock.FACING) : legacyFacing;
                legacyInput = false;
                level.setBlockAndUpdate(worldPosition, getBlockState()
                        .setValue(LegBlock.FACING,
                                MountFrame.legacyInput(old, mirrored)));
                setChanged();
            }
            Direction input = getBlockState().getValue(LegBlock.FACING);
            // Any change of the block's input face invalidates the current foothold and the
            // terrain references.
            if (lastInputFace != input) {
                lastInputFace = input;
                resetContact();
                resetTerrainReference();
            }
        }
        // Synchronizes the yaw behaviour before Create's tick so the behaviours see the current
        // yaw.
        if (yawControl != null) yawControl.synchronizeValue();
        super.tick();
        if (level != null && level.isClientSide && blockBuilt()) spinRotor();
        if (level == null || level.isClientSide) return;
        // Drops the controller facing when the leg is no longer on a server sub-level or its
        // controller is gone, so `machineFacing` falls back to the block's own facing.
        if (controllerFacing != null && (!(Sable.HELPER.getContaining(this)
                instanceof ServerSubLevel mounted)
                || ModuleNetwork.controller(this) == null)) {
            controllerFacing = null;
            resetContact();
            setChanged();
        }
        effects();
        // Only block-built legs run the joint chain. The owner assembles, weighs and poses first,
        // then lets each branch fire its effects and pose its own chain.
        if (blockBuilt()) {
            assembleChain();
            weigh();
            poseChain();
            for (LegEntity leg : branches) {
                leg.effects();
                leg.poseChain();
            }
        }
        // Sends block data to clients every server tick, so `visualFoot` and the marks stay
        // current on the client.
        sendData();
    }

    /**
     * Client rotor speed that eases exponentially toward the shaft speed at a 1/64 chase rate.
     */
    private final net.createmod.catnip.animation.LerpedFloat rotorSpeed =
            net.createmod.catnip.animation.LerpedFloat.linear()
            .startWithValue(0).chase(0, 1 / 64.0,
                    net.createmod.catnip.animation.LerpedFloat.Chaser.EXP);
    private float rotorTurn;
    LegChain chain;

    /**
     * Advances the rotor angle by 0.3 degrees per tick for each unit of chased speed; for example,
     * 64 gives 19.2 degrees per tick. The modulo keeps the angle within ±360.
     */
    private void spinRotor() {
        rotorSpeed.updateChaseTarget(getSpeed());
        rotorSpeed.tickChaser();
        rotorTurn = (rotorTurn + rotorSpeed.getValue() * 3f / 10f) % 360f;
    }
    /**
     * Extrapolates the angle by the partial tick so rendering runs smoothly between ticks.
     */
    float rotorAngle(float partial) {
        return rotorTurn + rotorSpeed.getValue(partial) * 3f / 10f * partial;
    }

    private void effects() {
        // Dust fires only when its cooldown has passed, the leg turns at 1 rpm or more without
        // overstress, and it stands on a server sub-level. The particle call receives the machine
        // mass plus the mass of every joint body, so heavier machines get bigger footfalls.
        if (pendingDust != null) {
            Vec3 point = pendingDust;
            pendingDust = null;
            if (level.getGameTime() >= nextDust
                    && Math.abs(getSpeed()) >= 1f && !isOverStressed()
                    && Sable.HELPER.getContaining(this)
                    instanceof ServerSubLevel sub) {
                nextDust = level.getGameTime() + 3;
                FootfallParticles.emit(sub.getLevel(), point,
                        MachineLoad.of(sub).mass()
                        + piecesMass(on(sub)), !blockBuilt());
            }
        }
        if (pendingFootfall != null) {
            Vec3 point = pendingFootfall;
            pendingFootfall = null;
            if (Sable.HELPER.getContaining(this)
                    instanceof ServerSubLevel sub) {
                // Without a controller the leg counts as walking whenever it is not parked. With a
                // controller it must be walking and not bracing, and `claimFootstepSound` lets the
                // controller limit how many legs sound on the same tick.
                SynchronizerEntity brain = ModuleNetwork.controller(this);
                long now = level.getGameTime();
                boolean walking = brain == null
                        ? !parked : brain.walking() && !brain.bracing();
                if (walking && Math.abs(getSpeed()) >= 1f && !isOverStressed()
                        && now >= nextFootstepSound
                        && (brain == null
                            || brain.claimFootstepSound(now))) {
                    nextFootstepSound = now + 3;
                    var terrain = sub.getLevel();
                    // Plays two sounds: a fixed metallic step and the step sound of the block 0.1
                    // below the contact point.
                    terrain.playSound(null, point.x, point.y, point.z,
                            SoundEvents.IRON_GOLEM_STEP, SoundSource.BLOCKS,
                            0.45f, 0.8f + terrain.random.nextFloat() * 0.12f);
                    BlockState floor = terrain.getBlockState(
                            BlockPos.containing(point.add(0, -0.1, 0)));
                    terrain.playSound(null, point.x, point.y, point.z,
                            floor.getSoundType().getStepSound(),
                            SoundSource.BLOCKS, 0.22f, 0.95f);
                }
            }
        }
    }

    /**
     * Extra legs built by `newBranch` for a pelvis tree. They are not placed in the world, and
     * they forward block state, speed, stress and change marking to `owner`.
     */
    List<LegEntity> branches = List.of();
    LegEntity owner;
    /**
     * Branch index, starting at 1 and matching the position in the tree's leg list.
     */
    int branch;
    /**
     * Joints above the legs in a pelvis tree. `pelvisKey` records their rest key so `findTree` can
     * tell when they have moved.
     */
    private List<TurretBearingEntity> pelvis = List.of();
    private int pelvisKey;
    /**
     * Per-branch settings kept across tree losses, so branches rebuilt later get back their group,
     * phase, side and yaw.
     */
    private ListTag branchData;

    /**
     * True for the owner of a tree and for each of its branches.
     */
    boolean pelvisLeg() { return owner != null || !branches.isEmpty(); }

    // Every leg on the sub-level, pelvis branches included.
    static List<LegEntity> on(SubLevel sub) {
        // Each branch follows its owner directly, so callers see every leg once, in plot order.
        var legs = new java.util.ArrayList<LegEntity>();
        for (var actor : sub.getPlot().getBlockEntityActors()) {
            if (actor instanceof LegEntity leg) {
                legs.add(leg);
                legs.addAll(leg.branches);
            }
        }
        return legs;
    }

    /**
     * Sums the positive, finite masses of the distinct joint bodies behind these legs; bodies that
     * are not server sub-levels add nothing.
     */
    static double piecesMass(List<LegEntity> legs) {
        double mass = 0;
        for (SubLevel body : pieces(legs)) {
            if (body instanceof ServerSubLevel piece) {
                double own = piece.getMassTracker().getMass();
                if (own > 0 && Double.isFinite(own)) mass += own;
            }
        }
        return mass;
    }

    /**
     * The `LinkedHashSet` lets legs that already include branches, such as the result of `on`, be
     * passed without visiting a branch twice. The `HashSet` counts a body shared by several joints
     * only once. Removed joints and joints with no child body are skipped.
     */
    static Set<SubLevel> pieces(List<LegEntity> legs) {
        var bodies = new HashSet<SubLevel>();
        var all = new LinkedHashSet<>(legs);
        for (LegEntity leg : legs) all.addAll(leg.branches);
        for (LegEntity leg : all) {
            var joints = new java.util.ArrayList<>(leg.pelvis);
            if (leg.chain != null) joints.addAll(leg.chain.joints);
            for (var joint : joints) {
                if (joint.isRemoved()) continue;
                SubLevel body = LegChain.child(joint);
                if (body != null) bodies.add(body);
            }
        }
        return bodies;
    }

    /**
     * For pelvis legs with a fitted rig, gives the block position that holds the rig pivot;
     * otherwise the leg's own block.
     */
    net.minecraft.core.BlockPos layoutPos() {
        return pelvisLeg() && chainRig != null
                ? net.minecraft.core.BlockPos.containing(
                        Vec3.atLowerCornerOf(worldPosition)
                        .add(chainRig.pivot()))
                : worldPosition;
    }

    /**
     * Branch legs take speed, stress state, block state, removal and change marking from their
     * owner, so a whole tree behaves as the one placed block.
     */
    @Override public float getSpeed() {
        return owner != null ? owner.getSpeed() : super.getSpeed();
    }

    @Override public boolean isOverStressed() {
        return owner != null ? owner.isOverStressed() : super.isOverStressed();
    }

    @Override public BlockState getBlockState() {
        return owner != null ? owner.getBlockState() : super.getBlockState();
    }

    @Override public boolean isRemoved() {
        return owner != null ? owner.isRemoved() : super.isRemoved();
    }

    @Override public void setChanged() {
        if (owner != null) owner.setChanged();
        else super.setChanged();
    }

    /**
     * Earliest game tick for the next chain search; searches are spaced 20 ticks apart.
     */
    private long nextChainSearch;
    private int restKey;

    /**
     * The tree counts as intact only if this chain and every branch chain are still valid with
     * unchanged rest keys, and every pelvis joint is present and assembled. A broken tree drops
     * all chains and branches and allows an immediate new search.
     */
    private void findTree(long now) {
        boolean intact = chain != null && chain.valid(level)
                && chain.restKey() == restKey
                && LegChain.restKey(pelvis) == pelvisKey;
        for (var joint : pelvis) intact &= !joint.isRemoved() && joint.isAssembled();
        for (LegEntity leg : branches) {
            intact &= leg.chain != null && leg.chain.valid(level)
                    && leg.chain.restKey() == leg.restKey;
        }
        if (chain != null && !intact) {
            chain = null;
            nextChainSearch = 0;
            dropBranches();
        }
        if (chain == null && now >= nextChainSearch) {
            nextChainSearch = now + 20;
            LegChain.Tree tree = LegChain.tree(this);
            List<LegChain> legs = tree == null ? List.of() : tree.legs();
            // The first leg of the tree belongs to this entity. Legs 1 and up reuse existing
            // branches by index so their motion state survives, and new branches are made only for
            // extra legs. For example, three legs give this leg plus branches 1 and 2.
            adopt(legs.isEmpty() ? null : legs.getFirst());
            pelvis = tree == null ? List.of() : tree.pelvis();
            pelvisKey = LegChain.restKey(pelvis);
            if (legs.size() < 2) {
                dropBranches();
            } else {
                var kept = new java.util.ArrayList<LegEntity>();
                for (int i = 1; i < legs.size(); i++) {
                    LegEntity leg = i - 1 < branches.size()
                            ? branches.get(i - 1) : newBranch(i);
                    leg.adopt(legs.get(i));
                    kept.add(leg);
                }
                branches = List.copyOf(kept);
                LogUtils.getLogger()
                        .info("pelvis legs={} joints_above={}", legs.size(), pelvis.size());
            }
        }
        // The pelvis is held every call, with the sway turn and planted feet, while joint facing
        // and side are resent only every 20 ticks.
        if (!pelvis.isEmpty()) {
            LegChain.holdPelvis(pelvis, 10, pelvisTurn(now), plantedFeet(now));
        }
        if (now % 20 == 0) tellJoints();
    }

    /**
     * Tells each joint which way the machine faces and which side its leg is on. Pelvis joints are
     * always given side 0.
     */
    private void tellJoints() {
        if (chain == null || !(Sable.HELPER.getContaining(this)
                instanceof ServerSubLevel sub)) return;
        var all = new java.util.ArrayList<LegEntity>();
        all.add(this);
        all.addAll(branches);
        for (LegEntity leg : all) {
            if (leg.chain == null || leg.chainRig == null) continue;
            Direction front = leg.controllerFacing == null
                    ? machineFacing() : leg.controllerFacing;
            // Facing crossed with up gives the machine's right; for example, north (0,0,-1) gives
            // east (1,0,0).
            Vec3 right = Vec3.atLowerCornerOf(front.getNormal())
                    .cross(new Vec3(0, 1, 0));
            double aside = leg.hipOffset(sub, right);
            // Within 0.25 blocks of the average hip, a leg counts as central (0). Otherwise it is
            // -1 or 1 by sign.
            int side = Math.abs(aside) < 0.25 ? 0 : aside < 0 ? -1 : 1;
            for (var joint : leg.chain.joints) {
                if (!joint.isRemoved()) joint.craft(front, side);
            }
        }
        for (var joint : pelvis) {
            if (!joint.isRemoved()) joint.craft(machineFacing(), 0);
        }
    }

    /**
     * Measures this hip against the mean hip of all rigged legs on the sub-level, this one
     * included, along `right`, in local block coordinates. It returns 0 when no leg is rigged.
     */
    private double hipOffset(ServerSubLevel sub, Vec3 right) {
        double mine = Vec3.atLowerCornerOf(worldPosition)
                .add(localHip()).dot(right);
        double sum = 0;
        int count = 0;
        for (LegEntity other : on(sub)) {
            if (other.chainRig() == null) continue;
            sum += Vec3.atLowerCornerOf(other.worldPosition)
                    .add(other.localHip()).dot(right);
            count++;
        }
        return count == 0 ? 0 : mine - sum / count;
    }

    /**
     * Set each physics step for pelvis legs. `pelvisTurn` and `plantedFeet` ignore a leg whose
     * last update is more than 2 ticks old.
     */
    private net.minecraft.world.phys.Vec3 swingTravel = net.minecraft.world.phys.Vec3.ZERO;
    private long swingAt = Long.MIN_VALUE;

    /**
     * Returns zero turn unless the leg has branches, stands on a server sub-level, has a
     * configured yaw or roll, is rigged, and every leg in the tree has fresh swing data. It
     * collects each leg's world hip and foot with the summed travel. The lift is at least 0.3 and
     * otherwise `BUILT_LIFT` times reach, for example 0.88 at reach 4.
     */
    private net.minecraft.world.phys.Vec3 pelvisTurn(long now) {
        if (branches.isEmpty() || !(Sable.HELPER.getContaining(this)
                instanceof ServerSubLevel sub)) return net.minecraft.world.phys.Vec3.ZERO;
        double yaw = LegConfig.PELVIS_YAW.get();
        double roll = LegConfig.PELVIS_ROLL.get();
        if ((yaw == 0 && roll == 0) || chainRig == null) return net.minecraft.world.phys.Vec3.ZERO;
        var legs = new java.util.ArrayList<PelvisSway.Leg>();
        var travel = net.minecraft.world.phys.Vec3.ZERO;
        var all = new java.util.ArrayList<LegEntity>();
        all.add(this);
        all.addAll(branches);
        var origin = Vec3.atLowerCornerOf(worldPosition);
        for (LegEntity leg : all) {
            if (leg.chainRig == null || now - leg.swingAt > 2) return net.minecraft.world.phys.Vec3.ZERO;
            var pose = sub.logicalPose();
            legs.add(new PelvisSway.Leg(
                    pose.transformPosition(origin.add(leg.chainRig.pivot())),
                    pose.transformPosition(origin.add(leg.visualFoot))));
            travel = travel.add(leg.swingTravel);
        }
        SynchronizerEntity brain = ModuleNetwork.controller(this);
        double stride = brain == null ? STRIDE : brain.fullStepLength();
        double lift = Math.max(0.3, BUILT_LIFT * chainRig.reach());
        net.minecraft.world.phys.Vec3 top = sub.logicalPose()
                .transformNormal(new net.minecraft.world.phys.Vec3(0, 1, 0));
        return PelvisSway.turn(legs, travel, top, stride, lift, yaw, roll);
    }

    /**
     * Lists the feet of the tree that are planted, updated within 2 ticks and have a defined chain
     * plane axis, each with that axis.
     */
    private java.util.List<PelvisSway.Planted> plantedFeet(long now) {
        if (!(Sable.HELPER.getContaining(this) instanceof ServerSubLevel sub)) {
            return java.util.List.of();
        }
        var feet = new java.util.ArrayList<PelvisSway.Planted>();
        var all = new java.util.ArrayList<LegEntity>();
        all.add(this);
        all.addAll(branches);
        for (LegEntity leg : all) {
            if (!leg.grounded || leg.anchor == null || leg.chain == null
                    || now - leg.swingAt > 2) continue;
            net.minecraft.world.phys.Vec3 across = leg.chain.planeAxis();
            if (across != null) feet.add(new PelvisSway.Planted(leg.anchor, across));
        }
        return feet;
    }
    /**
     * A new branch copies the owner's mount settings and staggers its group by its index. Groups 0
     * and 3 get phase 0 and groups 1 and 2 get phase 0.5; for example, owner group 0 gives branch
     * 1 group 1 with phase 0.5, and branch 3 group 3 with phase 0. Saved branch data, if present,
     * then overrides these values.
     */
    private LegEntity newBranch(int i) {
        LegEntity leg = new LegEntity(worldPosition, getBlockState());
        leg.owner = this;
        leg.branch = i;
        leg.setLevel(level);
        leg.mirrored = mirrored;
        leg.toeYaw = toeYaw;
        leg.maxYaw = maxYaw;
        leg.controllerFacing = controllerFacing;
        leg.groupIndex = (groupIndex + i) % 4;
        leg.phaseOffset = leg.groupIndex == 0 || leg.groupIndex == 3 ? 0.0 : 0.5;
        if (branchData != null && i - 1 < branchData.size()) {
            leg.loadBranch(branchData.getCompound(i - 1));
        }
        return leg;
    }

    /**
     * Clamps the group to 0..3, rounds the phase to 0 or 0.5, and loads yaw only for non-computer
     * blocks with a finite value.
     */
    private void loadBranch(CompoundTag t) {
        groupIndex = Mth.clamp(t.getInt("Group"), 0, 3);
        phaseOffset = t.getDouble("PhaseOffset") >= 0.25 ? 0.5 : 0.0;
        mirrored = t.getBoolean("Mirrored");
        if (!(getBlockState().getBlock() instanceof LegComputerBlock)
                && Double.isFinite(t.getDouble("ToeYaw"))) {
            toeYaw = Mth.clamp(t.getDouble("ToeYaw"), -90, 90);
        }
    }

    /**
     * With no live branches it returns the stored data, which may be null, so a save made while
     * the tree is missing keeps the earlier settings.
     */
    private ListTag saveBranches() {
        if (branches.isEmpty()) return branchData;
        var list = new ListTag();
        for (LegEntity leg : branches) {
            var t = new CompoundTag();
            t.putInt("Group", leg.groupIndex);
            t.putDouble("PhaseOffset", leg.phaseOffset);
            t.putBoolean("Mirrored", leg.mirrored);
            t.putDouble("ToeYaw", leg.toeYaw);
            list.add(t);
        }
        return list;
    }

    /**
     * Saves settings before clearing, so `newBranch` can restore them.
     */
    private void dropBranches() {
        if (branches.isEmpty()) return;
        branchData = saveBranches();
        branches = List.of();
    }

    /**
     * Resets every piece of per-chain smoothing and pacing state, since it was measured against
     * the previous chain. For chains of more than one joint it stores the folded nearest reach,
     * using the hull's down and forward directions. Contact and terrain are reset only when the
     * fitted rig really changed, since that moves the hip and rest foot.
     */
    private void adopt(LegChain found) {
        chain = found;
        restKey = found == null ? 0 : found.restKey();
        targetEase.reset();
        sentTarget = null;
        stepLag = 0;
        footGap = Double.NaN;
        closingTicks = 0;
        lagHold = 0;
        catchingUp = false;
        sentSpeed = 0;
        footShift = Vec3.ZERO;
        liftEase = Double.NaN;
        plantedLead.reset();
        ChainRig fitted = found == null ? null : fitRig(found);
        if (fitted != null && found.joints.size() > 1
                && Sable.HELPER.getContaining(this) instanceof SubLevel hull) {
            found.nearest = found.foldedReach(
                    hull.logicalPose().transformNormal(new net.minecraft.world.phys.Vec3(0, -1, 0)),
                    hull.logicalPose().transformNormal(forward()),
                    fitted.reach());
        }
        if (!java.util.Objects.equals(fitted, chainRig)) {
            chainRig = fitted;
            resetContact();
            resetTerrainReference();
            // `traceLines` is static, so a rig change on any leg reopens the trace log budget for
            // all legs.
            traceLines = 0;
            if (fitted != null) {
                LogUtils.getLogger().info(String.format(
                        java.util.Locale.ROOT,
                        "leg fit branch=%d joints=%d reach=%.2f (limits) out=%.2f,%.2f down=%.2f "
                                + "pivot=%.2f,%.2f,%.2f nearest=%.2f crossAnkle=%b",
                        branch, found.joints.size(), fitted.reach(), fitted.out().x,
                        fitted.out().z, fitted.height() - 0.5, fitted.pivot().x,
                        fitted.pivot().y, fitted.pivot().z, found.nearest, found.crossAnkle()));
            }
        }
    }

    /**
     * Eases the foot target in local space, and `plantedLead` adds a small lead while parked.
     */
    private final TargetEase targetEase = new TargetEase();
    private final PlantedLead plantedLead = new PlantedLead();
    /**
     * Local-space target sent on the previous call, from which each call's movement is rate
     * limited.
     */
    private net.minecraft.world.phys.Vec3 sentTarget;
    /**
     * Distance by which the sent target trails the plan; it is shown in `gaitState`.
     */
    double stepLag;
    /**
     * Foot-to-target distance on the previous swing call; NaN while planted.
     */
    private double footGap = Double.NaN;
    private int closingTicks;
    /**
     * Extra lift added while the foot trails its target sideways.
     */
    private double lagHold;
    private boolean catchingUp;
    /**
     * Speed of the sent target on the previous call, fed back into `StepPace.glide`.
     */
    private double sentSpeed;
    /**
     * Consecutive planted steps out of reach. At `OUT_OF_REACH_TICKS` the crouch is refused and a
     * new foothold is searched.
     */
    private int outOfReach;
    private boolean crouchRefused;
    static final int OUT_OF_REACH_TICKS = 10;
    static final double CATCH_UP = 2.5;
    /**
     * Time left in the current swing, in the same units as `1 / frequency`.
     */
    private double swingLeft;
    /**
     * Built legs may plant up to this share of their reach above the hip.
     */
    static final double ABOVE_HIP = 0.4;
    double legReach() { return chainRig == null ? 0 : chainRig.reach(); }
    double aboveHip() { return blockBuilt() && chainRig != null ? ABOVE_HIP * chainRig.reach() : 0; }
    /**
     * Offset that `FootEscape` builds up to lift the foot or shin out of solid blocks.
     */
    private net.minecraft.world.phys.Vec3 footShift = net.minecraft.world.phys.Vec3.ZERO;
    /**
     * Share of the rig's sideways offset that the foot must keep outward of the hip.
     */
    static final double KEPT_OUT = 0.35;
    /**
     * Outward lane axis while planted; together with `holdShare` it limits other legs' pace.
     */
    private net.minecraft.world.phys.Vec3 holdAxis;

    /**
     * True when the point lies inside any collision box of the block containing it.
     */
    private static boolean solid(net.minecraft.server.level.ServerLevel level,
                                 net.minecraft.world.phys.Vec3 point) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(point);
        for (var box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
            if (box.move(pos).contains(point)) return true;
        }
        return false;
    }

    private void raiseEmbeddedFoot(ServerSubLevel sub,
                                   net.minecraft.world.phys.Vec3 top,
                                   net.minecraft.world.phys.Vec3 up) {
        // The escape shift is capped at 2 blocks, or 80% of reach for longer legs; for example,
        // reach 4 gives 3.2.
        double limit = chainRig == null ? 2.0 : Math.max(2.0, 0.8 * chainRig.reach());
        net.minecraft.server.level.ServerLevel level = sub.getLevel();
        footShift = FootEscape.next(footShift, chain.footPoints(FootEscape.INSET),
                chain.shinPoints(), top, up, grounded, limit,
                p -> solid(level, p));
    }

    private net.minecraft.world.phys.Vec3 rightward() {
        return forward().cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
    }

    /**
     * Hips within 1 block of the average count as central and return 0.
     */
    private double hipAside(ServerSubLevel sub) {
        double aside = hipOffset(sub, rightward());
        return Math.abs(aside) < 1 ? 0 : aside;
    }

    /**
     * Builds a sideways lane for legs that sit clearly to one side. The lane is null for unrigged
     * or central legs, or when the outward direction flattens to nothing. `rest` adds the hip's
     * offset to the rest foot's outward offset and is capped at 1; below 0.2 no lane is made.
     */
    private SideStep.Lane lane(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip) {
        if (chainRig() == null) return null;
        double aside = hipAside(sub);
        if (aside == 0) return null;
        var outward = surfaceNormal(sub,
                rightward().scale(Math.signum(aside))).multiply(1, 0, 1);
        if (outward.lengthSqr() < 1.0E-4) return null;
        outward = outward.normalize();
        double rest = Math.abs(aside) + groundOffset(sub).dot(outward);
        return rest < 0.2 ? null :
                new SideStep.Lane(outward, Math.abs(aside), Math.min(1, rest));
    }

    /**
     * Share of sideways pace this planted leg allows; 1 means no limit.
     */
    private double holdShare = 1;

    private Coming coming;

    /**
     * Snapshot of where the machine is heading: the hip, the centre of mass, the walk velocity
     * capped at the target speed, the turn rate, the time left to landing and the stance duration.
     * `findGround` passes it to `SideStep.keptAhead`.
     */
    private record Coming(net.minecraft.world.phys.Vec3 hip,
                          net.minecraft.world.phys.Vec3 centre,
                          net.minecraft.world.phys.Vec3 move, double yaw,
                          double landing, double stance) {}

    /**
     * Returns 1, no limit, unless the leg is built, planted and has a lane; otherwise `SideStep`
     * scales the turn against the lane and the centre of mass.
     */
    double turnRoom(ServerSubLevel sub, double yaw) {
        if (!grounded || anchor == null || !blockBuilt()) return 1;
        var hip = sub.logicalPose().transformPosition(
                Vec3.atLowerCornerOf(worldPosition).add(localHip()));
        SideStep.Lane lane = lane(sub, hip);
        if (lane == null) return 1;
        var com = sub.logicalPose().transformPosition(
                sub.getMassTracker().getCenterOfMass(), new Vector3d());
        return SideStep.turnRoom(lane, anchor, hip,
                new net.minecraft.world.phys.Vec3(com.x, com.y, com.z), yaw);
    }

    /**
     * Keeps a built foot at least `KEPT_OUT` of the rig's horizontal out offset away from the hip.
     * For example, with an out of 2 the foot must stand 0.7 along it, so a foot at 0.3 is pushed
     * out by 0.4. It is skipped for outs under 1 block, or when the hip sits on the side opposite
     * the rig's out direction.
     */
    private net.minecraft.world.phys.Vec3 keptOut(ServerSubLevel sub, net.minecraft.world.phys.Vec3 target) {
        if (chainRig == null) return target;
        if (hipAside(sub) * chainRig.out().dot(rightward()) < 0) return target;
        net.minecraft.world.phys.Vec3 side = chainRig.out().multiply(1, 0, 1);
        double out = side.length();
        if (out < 1) return target;
        side = side.scale(1 / out);
        net.minecraft.world.phys.Vec3 local = sub.logicalPose().transformPositionInverse(target);
        double stands = local.subtract(Vec3.atLowerCornerOf(worldPosition)
                .add(localHip())).dot(side);
        double least = KEPT_OUT * out;
        return stands >= least ? target
                : sub.logicalPose().transformPosition(local.add(side.scale(least - stands)));
    }

    /**
     * A configured speed of zero or below passes through unchanged, and `poseChain` then skips
     * rate limiting. Otherwise gait speed may raise the value but never lower it.
     */
    double footSpeed() {
        double set = LegConfig.FOOT_SPEED.get();
        if (set <= 0 || chainRig == null) return set;
        SynchronizerEntity brain = ModuleNetwork.controller(this);
        return Math.max(set, BuiltGait.footSpeed(chainRig.reach(),
                Math.abs(getSpeed()), brain == null ? 0 : brain.sprintAmount()));
    }

    private net.minecraft.world.phys.Vec3 traceTarget, traceFoot;

    /**
     * Shared by every leg, so all legs together write at most 3000 trace lines.
     */
    private static int traceLines;

    /**
     * Logs only for rigs with reach of 4 or more. The first call only stores positions. Later
     * calls log when the target or foot moved 0.05 or more, or when they are 0.5 or more apart.
     */
    private void reportTrace(net.minecraft.world.phys.Vec3 goal,
                             net.minecraft.world.phys.Vec3 sent,
                             net.minecraft.world.phys.Vec3 target, double missed) {
        if (level == null || traceLines >= 3000
                || chainRig == null || chainRig.reach() < 4
                || !(Sable.HELPER.getContaining(this) instanceof ServerSubLevel sub)) return;
        var pose = sub.logicalPose();
        var hip = Vec3.atLowerCornerOf(worldPosition).add(localHip());
        net.minecraft.world.phys.Vec3 at = pose.transformPositionInverse(target).subtract(hip);
        net.minecraft.world.phys.Vec3 foot =
                pose.transformPositionInverse(chain.footCenter()).subtract(hip);
        net.minecraft.world.phys.Vec3 wasTarget = traceTarget, wasFoot = traceFoot;
        traceTarget = at;
        traceFoot = foot;
        if (wasTarget == null || (at.distanceTo(wasTarget) < 0.05
                && foot.distanceTo(wasFoot) < 0.05 && at.distanceTo(foot) < 0.5)) return;
        traceLines++;
        net.minecraft.world.phys.Vec3 plan = goal.subtract(hip);
        net.minecraft.world.phys.Vec3 end = swingEnd == null
                ? null : pose.transformPositionInverse(swingEnd).subtract(hip);
        LogUtils.getLogger().info(String.format(java.util.Locale.ROOT,
                "leg trace %s t=%d %s u=%.2f plan=%s target=%s foot=%s end=%s held=%.2f miss=%.2f "
                        + "hold=%.2f move=%.2f/%.2f flags=%s%s%s%s%s sole=%.0f joints%s",
                worldPosition.toShortString(), level.getGameTime() % 100000, grounded
                        ? "stance" : "swing", swingShare, spot(plan), spot(at), spot(foot),
                end == null ? "-" : spot(end), goal.distanceTo(sent), missed, lagHold,
                chain.sentMove, chain.solvedMove,
                chain.keptPose ? "K" : "-", chain.cutUseless ? "U" : "-",
                chain.cutStep ? "S" : "-", chain.cutUnfold ? "F" : "-",
                catchingUp ? "C" : "-", chain.soleTilt(new net.minecraft.world.phys.Vec3(0, 1, 0)),
                chain.turnTrace()));
    }

    private static String spot(net.minecraft.world.phys.Vec3 v) {
        return String.format(java.util.Locale.ROOT, "(%.1f,%.1f,%.1f)", v.x, v.y, v.z);
    }

    private int restLines;
    private long nextRestReport;

    /**
     * Logs only while a controller exists and is not moving, at most 60 lines spaced 7 ticks
     * apart; any movement resets the count. Each line lists blocks overlapping the foot or shin
     * points, and blocks 0.4 below the foot points.
     */
    private void reportRest(net.minecraft.world.phys.Vec3 target) {
        if (chainRig == null || chain == null
                || !(level instanceof net.minecraft.server.level.ServerLevel server)
                || !(Sable.HELPER.getContaining(this) instanceof ServerSubLevel sub)) return;
        SynchronizerEntity brain = ModuleNetwork.controller(this);
        long now = server.getGameTime();
        if (brain == null) return;
        if (brain.command().moving()) {
            restLines = 0;
            return;
        }
        if (restLines >= 60 || now < nextRestReport) return;
        nextRestReport = now + 7;
        restLines++;
        net.minecraft.world.phys.Vec3 down = new net.minecraft.world.phys.Vec3(0, -0.4, 0);
        var hip = sub.logicalPose().transformPosition(
                Vec3.atLowerCornerOf(worldPosition).add(localHip()));
        String stand = anchor == null ? "-" : spot(anchor);
        var inside = new StringBuilder();
        var below = new StringBuilder();
        net.minecraft.world.phys.Vec3[] foot = chain.footPoints(FootEscape.INSET);
        for (var p : foot) {
            if (solid(server, p)) blockAt(server, inside, "foot", p);
            if (solid(server, p.add(down))) blockAt(server, below, "foot", p.add(down));
        }
        for (var p : chain.shinPoints()) {
            if (solid(server, p)) blockAt(server, inside, "shin", p);
        }
        LogUtils.getLogger().info(String.format(java.util.Locale.ROOT,
                "leg rest %s t=%d walking=%b parked=%b grounded=%b drive=%.2f/%.2f drop=%.2f "
                        + "shift=%.2f hip=%s anchor=%s target=%s foot=%s in=[%s] under=[%s]",
                worldPosition.toShortString(), now % 100000, brain.walking(), parked, grounded,
                brain.driveForward(), brain.driveStrafe(), brain.drop(), footShift.length(),
                spot(hip), stand, spot(target), spot(chain.footCenter()), inside, below));
    }

    /**
     * Appends "part block position" only if that exact text is not yet in the list, separating
     * entries with "; ".
     */
    private static void blockAt(net.minecraft.server.level.ServerLevel level,
                                StringBuilder list, String part, net.minecraft.world.phys.Vec3 point) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(point);
        String text = part + " " + net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(level.getBlockState(pos).getBlock()).getPath()
                + " " + pos.toShortString();
        if (list.indexOf(text) < 0) list.append(list.length() > 0 ? "; " : "").append(text);
    }

    private long replanLogged = Long.MIN_VALUE;
    /**
     * Local-space marks that `write` sends to clients and `debugMarks` collects.
     */
    net.minecraft.world.phys.Vec3 debugTarget;
    net.minecraft.world.phys.Vec3 debugFoot;
    net.minecraft.world.phys.Vec3 debugSole;
    net.minecraft.world.phys.Vec3 debugLanding;

    /**
     * Ignores replans that move less than 0.5 blocks and logs at most once every 4 ticks; a null
     * new foothold is printed as "none".
     */
    private void reportReplan(String when, Vec3 was, Vec3 now, Vec3 hip) {
        if (level == null || was == null) return;
        if (now != null && was.distanceTo(now) < 0.5) return;
        long tick = level.getGameTime();
        if (tick - replanLogged < 4) return;
        replanLogged = tick;
        ChainRig fitted = chainRig();
        LogUtils.getLogger().info(String.format(Locale.ROOT,
                "leg replan %s %s moved=%s hipToOld=%.2f hipToNew=%s reach=%.2f",
                worldPosition.toShortString(), when,
                now == null ? "none" : String.format(Locale.ROOT, "%.2f", was.distanceTo(now)),
                hip.distanceTo(was),
                now == null ? "none" : String.format(Locale.ROOT, "%.2f", hip.distanceTo(now)),
                fitted == null ? 0.0 : fitted.reach()));
    }

    // Drives the physical joint chain toward the planned foot position.
    private void poseChain() {
        // Only the owner searches the tree; branches receive their chains through `adopt`.
        long now = level.getGameTime();
        if (owner == null) findTree(now);
        if (chain == null || !(Sable.HELPER.getContaining(this) instanceof ServerSubLevel sub)) return;
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 target = chain.ontoPlane(chainTarget(sub), up);
        // An unfitted chain uses a nominal size of 4 for easing and pacing.
        double size = chainRig == null ? 4.0 : chainRig.reach();
        Pose3d hull = sub.logicalPose();
        // Eases faster as the swing nears its end: `4 / swingLeft` clamped to 10..30. For example,
        // 0.2 left gives 20 and 0.1 left gives 30; planted legs use 10.
        double settle = !grounded && swingLeft > 0.05 ? Math.clamp(4.0 / swingLeft, 10.0, 30.0) : 10.0;
        // Easing in local space keeps hull motion from counting as target motion.
        target = hull.transformPosition(targetEase.follow(hull.transformPositionInverse(target),
                Math.max(0.3, 0.07 * size), size, 0.05, settle));
        target = keptOut(sub, target);
        if (!grounded) {
            Vec3 hip = hull.transformPosition(Vec3.atLowerCornerOf(worldPosition).add(localHip()));
            SideStep.Lane lane = lane(sub, hip);
            if (lane != null) target = lane.keep(target, hip);
        }
        Vec3 top = hull.transformNormal(new Vec3(0, 1, 0));
        // Lifts the foot out of solid blocks along the hull's up, unless the hull tilts so far
        // that its up has a vertical part of 0.3 or less; then world up is used.
        raiseEmbeddedFoot(sub, top.dot(up) > 0.3 ? top.normalize() : up, up);
        target = chain.ontoPlane(target.add(footShift), up);
        Vec3 goal = hull.transformPositionInverse(target);
        Vec3 sent = goal;
        double carry = footSpeed();
        double set = carry;
        // During swing the pace follows the distance left to the landing point and the time left,
        // up to `CATCH_UP` times the base speed.
        if (!grounded && swingEnd != null && sentTarget != null) {
            carry = StepPace.carry(carry, sentTarget.distanceTo(hull.transformPositionInverse(swingEnd)),
                    swingLeft, CATCH_UP);
        }
        // A planted foot whose goal jumped more than 0.5 from the last sent point, or that is
        // still catching up, moves at `CATCH_UP` times the base speed until it closes.
        boolean settling = grounded && sentTarget != null && carry > 0
                && (catchingUp || goal.distanceTo(sentTarget) > 0.5);
        if (settling) carry = set * CATCH_UP;
        // Largest move allowed per call; for example, carry 4 gives 0.2.
        double most = carry * 0.05;
        if (most > 0 && (!grounded || settling) && sentTarget != null) {
            Vec3 move = goal.subtract(sentTarget);
            if (move.length() > most || settling) {
                Vec3 stop = !grounded && swingEnd != null ? hull.transformPositionInverse(swingEnd) : goal;
                // The pace glides from the previous speed toward `carry`, slowing as the sent
                // point nears its stop: the swing landing, or the goal while planted.
                double pace = StepPace.glide(sentSpeed, carry, sentTarget.distanceTo(stop), 6.0 * set, 0.05);
                sent = sentTarget.add(move.normalize().scale(Math.min(move.length(), pace * 0.05)));
            }
        }
        catchingUp = settling && goal.distanceTo(sent) > 0.05;
        sentSpeed = sentTarget == null ? 0 : sent.distanceTo(sentTarget) / 0.05;
        sentTarget = sent;
        target = hull.transformPosition(sent);
        // Horizontal distance from the real foot to the target becomes extra lift, so a trailing
        // foot is raised rather than dragged. Planted feet only let it shrink, to 80% per call;
        // swinging feet move halfway toward the wanted value.
        Vec3 behind = chain.footCenter().subtract(target);
        behind = behind.subtract(up.scale(behind.dot(up)));
        double wantHold = StepPace.lagLift(behind.length(), size);
        lagHold = grounded && !catchingUp ? Math.min(lagHold * 0.8, wantHold)
                : lagHold + (wantHold - lagHold) * 0.5;
        if (lagHold < 0.02) lagHold = 0;
        if (lagHold > 0) target = target.add(up.scale(lagHold));
        // Keeps a swinging foot from folding nearer the root than the nearest reach times
        // `FOLD_SPARE`. Any such lowering stops 1 block above the higher end of the swing; for
        // example, a target at 70 with a floor of 68.5 and a drop of 2 is lowered by only 1.5.
        if (!grounded && chain.nearest > 0 && swingEnd != null && swingStart != null) {
            double floor = Math.max(swingStart.y, swingEnd.y) + 1.0;
            Vec3 eased = StepMotion.notNearer(target, chain.rootPin(), up, chain.nearest * FOLD_SPARE);
            double drop = target.subtract(eased).dot(up);
            double room = Math.max(0, target.y - floor);
            if (drop > 0) target = target.subtract(up.scale(Math.min(drop, room)));
        }
        if (chainRig != null) {
            // Joint step size is 35% of reach, capped at 2.5 times the per-call move when rate
            // limited, and never below 0.4; for example, reach 4 gives 1.4, or 0.5 when `most` is
            // 0.2.
            double step = 0.35 * chainRig.reach();
            chain.footStep = Math.max(0.4, most > 0 ? Math.min(step, 2.5 * most) : step);
        }
        chain.jointRate = JointServo.rateFor(Math.abs(getSpeed()), carry,
                chainRig == null ? 0 : chainRig.reach());
        Vec3 aimed = target;
        if (parked && grounded && !catchingUp) {
            aimed = target.add(hull.transformNormal(plantedLead.follow(sent)));
        } else {
            plantedLead.reset();
        }
        // `chain.reach` returns how far the solved foot misses the aim, which the trace log
        // records.
        double missed = chain.reach(aimed, up, sub.logicalPose().transformNormal(forward()),
                grounded && !catchingUp);
        reportTrace(goal, sent, target, missed);
        reportRest(target);
        double gap = chain.footCenter().distanceTo(target);
        // After the swing foot closes on its target by more than 0.02 in one call, the next 4
        // calls count as closing.
        if (grounded) closingTicks = 0;
        else if (Double.isFinite(footGap) && gap < footGap - 0.02) closingTicks = 4;
        else if (closingTicks > 0) closingTicks--;
        boolean closing = closingTicks > 0;
        // Planted legs report lag only while catching up. Swinging legs report the larger of the
        // rate-limit gap and, while closing, the foot gap capped by `StepPace.most`.
        stepLag = grounded ? catchingUp ? goal.distanceTo(sent) : 0
                : Math.max(goal.distanceTo(sent), closing ? Math.min(StepPace.most(size), gap) : 0);
        footGap = grounded ? Double.NaN : gap;
        Pose3d pose = sub.logicalPose();
        Vec3 landing = grounded ? anchor : swingEnd;
        debugTarget = pose.transformPositionInverse(target);
        debugFoot = pose.transformPositionInverse(chain.footCenter());
        debugSole = pose.transformNormalInverse(chain.soleDirection());
        debugLanding = landing == null ? null : localPoint(sub, landing);
        // The lowest corner touches when the block 0.12 below it has a collision shape or a ray
        // into it hits. It is near when a 0.6 ray hits, and `FootfallTrigger` uses both to time
        // footfalls.
        Vec3 low = chain.lowestCorner(up);
        BlockPos under = BlockPos.containing(low.subtract(up.scale(0.12)));
        boolean touching = !sub.getLevel().getBlockState(under).getCollisionShape(sub.getLevel(), under).isEmpty()
                || TerrainProbe.clip(sub, low, low.subtract(up.scale(0.12))).getType() == HitResult.Type.BLOCK;
        boolean near = touching
                || TerrainProbe.clip(sub, low, low.subtract(up.scale(0.6))).getType() == HitResult.Type.BLOCK;
        if (footfall.step(grounded, swingLeft, touching, near) && Math.abs(getSpeed()) >= 1f && !isOverStressed()) {
            pendingDust = low;
            pendingFootfall = low;
        }
        reportHover(sub, low, up, target, now);
    }

    record DebugMarks(Vec3 target, Vec3 foot, Vec3 sole, Vec3 landing) {}

    List<DebugMarks> debugBranches = List.of();

    /**
     * Returns this leg's marks first, if both target and foot are known, followed by the branches'
     * marks received from the server.
     */
    List<DebugMarks> debugMarks() {
        ArrayList<DebugMarks> all = new ArrayList<>();
        if (debugTarget != null && debugFoot != null) {
            all.add(new DebugMarks(debugTarget, debugFoot, debugSole, debugLanding));
        }
        all.addAll(debugBranches);
        return all;
    }

    private final FootfallTrigger footfall = new FootfallTrigger();
    private int hovering;
    private long nextHoverReport;
    private int assembleSteps;
    private long nextAssembleStep;
    /**
     * Number of assembly attempts made once assembly starts, one every 10 ticks.
     */
    static final int ASSEMBLE_STEPS = 64;
    /**
     * Rig fitted from the joint chain; `chainRig()` hides it on legs that are not block-built.
     */
    private ChainRig chainRig;
    /**
     * Share of reach a leg may stand short of the others before `SupportPlane.shortfall` reacts.
     */
    static final double SHORT_LEG_SHARE = 0.08;
    /**
     * True while an airborne foot is within landing reach of the ground below.
     */
    boolean airTouch;
    static final double LANDING_REACH = 0.3;
    static final double FOOT_CLEARANCE = 0.06;
    static final double CHAIN_FOOT_LIFT = 0.5;
    static final double FOLD_SPARE = 1.08;
    /**
     * Share of full reach used for a bent standing leg.
     */
    static final double STANCE_REACH = 0.995;
    static final double BUILT_LIFT = 0.22;
    /**
     * Height kept above the highest obstacle along a swing path.
     */
    static final double CLIMB_CLEARANCE = 0.35;

    // Logs when a planted foot has had no ground beneath it for a while.
    private void reportHover(ServerSubLevel sub, Vec3 low, Vec3 up, Vec3 target, long now) {
        // A foot counts as unsupported when it is planted and powered but no ground lies within
        // 0.6 below its lowest corner. Only 40 such calls in a row trigger a log line, with at
        // most one line per 100 ticks.
        boolean unsupported = grounded && anchor != null && Math.abs(getSpeed()) >= 1f && !isOverStressed()
                && TerrainProbe.clip(sub, low, low.subtract(up.scale(0.6))).getType() != HitResult.Type.BLOCK;
        hovering = unsupported ? hovering + 1 : 0;
        if (hovering < 40 || now < nextHoverReport) return;
        nextHoverReport = now + 100;
        Vec3 foot = chain.footCenter();
        Vec3 hip = sub.logicalPose().transformPosition(Vec3.atLowerCornerOf(worldPosition).add(localHip()));
        Vec3 stand = anchor;
        LogUtils.getLogger().info(String.format(Locale.ROOT,
                "foot hover leg=%d,%d reach=%.2f hip_to_foothold=%.2f foothold_above_hip=%.2f "
                        + "foot_to_target=%.2f target_to_foothold=%.2f foot_above_foothold=%.2f shift=%.2f",
                worldPosition.getX(), worldPosition.getZ(),
                chainRig == null ? 0.0 : chainRig.reach(), hip.distanceTo(stand),
                stand.subtract(hip).dot(up), foot.distanceTo(target),
                target.distanceTo(stand), foot.subtract(stand).dot(up),
                footShift.length()));
    }

    /**
     * Returns false when no joint is pending. Otherwise it allows `ASSEMBLE_STEPS` attempts, the
     * first on the next tick.
     */
    boolean startChainAssembly() {
        if (LegChain.pending(this).isEmpty()) return false;
        assembleSteps = ASSEMBLE_STEPS;
        nextAssembleStep = 0;
        return true;
    }

    // Assembles one pending joint every ten ticks.
    private void assembleChain() {
        if (assembleSteps <= 0 || level.getGameTime() < nextAssembleStep) return;
        nextAssembleStep = level.getGameTime() + 10;
        assembleSteps--;
        // Each attempt assembles the first pending joint that is present and not yet assembled,
        // then clears the chain so `findTree` fits the new shape. Attempts stop early once nothing
        // is left.
        List<TurretBearingEntity> batch = LegChain.pending(this);
        TurretBearingEntity next = batch.stream()
                .filter(h -> !h.isRemoved() && !h.isAssembled()).findFirst().orElse(null);
        if (next == null) {
            assembleSteps = 0;
            return;
        }
        next.assemble();
        chain = null;
        nextChainSearch = 0;
    }

    /**
     * `pivot` is the hip offset from the block corner, `out` the horizontal rest-foot offset from
     * the hip, and `height` the rest drop plus 0.5.
     */
    record ChainRig(Vec3 pivot, Vec3 out, double reach, double height, WalkerGeometry.Rig rig) {}

    /**
     * Returns null on legs that are not block-built, so those always use the model rig.
     */
    ChainRig chainRig() {
        return blockBuilt() ? chainRig : null;
    }

    /**
     * Uses the sub-level of the chain's first joint as the hull.
     */
    static ChainRig fitRig(LegChain chain, BlockPos hip) {
        return fitRig(chain, hip, Sable.HELPER.getContaining(chain.joints.getFirst()));
    }

    // Derives reach, pivot and rest foot offset of a built leg from its joint chain.
    static ChainRig fitRig(LegChain chain, BlockPos hip, SubLevel hull) {
        // Reach sums each segment measured across the previous joint's axis, then the last segment
        // to the foot centre.
        List<TurretBearingEntity> joints = chain.joints;
        double reach = 0;
        Vec3 last = null;
        Vec3 lastAxis = null;
        for (TurretBearingEntity joint : joints) {
            SubLevel body = Sable.HELPER.getContaining(joint);
            Vec3 p = LegChain.position(body, joint.getBlockPos().getCenter());
            if (last != null) reach += across(p.subtract(last), lastAxis);
            last = p;
            lastAxis = joint instanceof LegBallEntity ? null
                    : LegChain.direction(body, LegChain.axis(joint)).normalize();
        }
        reach += across(chain.footCenter().subtract(last), lastAxis);
        Vec3 hullDown = hull == null ? new Vec3(0, -1, 0)
                : hull.logicalPose().transformNormal(new Vec3(0, -1, 0));
        double limited = chain.limitedReach(hullDown);
        // When the chain's limited reach is over 1, reach is capped to it, rounded down to 0.05;
        // for example, 3.87 becomes 3.85.
        if (limited > 1) reach = Math.min(reach, Math.floor(limited * 20.0) / 20.0);
        // A single joint bends less as reach grows, down to a floor of 0.5; for example, reach 2
        // gives about 0.944. Chains of more joints use `STANCE_REACH`.
        double bent = joints.size() == 1 ? Math.sqrt(Math.max(0.25, 1 - Math.pow(0.66 / reach, 2))) : STANCE_REACH;
        TurretBearingEntity first = joints.getFirst();
        SubLevel firstBody = Sable.HELPER.getContaining(first);
        // The first joint's pin is taken in hull coordinates so pivot and offset share one frame
        // even when that joint sits on another body.
        Vec3 firstPin = firstBody != hull && hull != null
                ? hull.logicalPose()
                        .transformPositionInverse(LegChain.position(firstBody, first.getBlockPos().getCenter()))
                : first.getBlockPos().getCenter();
        Vec3 pivot = firstPin.subtract(Vec3.atLowerCornerOf(hip));
        Vec3 built = chain.restFoot();
        Vec3 offset = (hull == null ? built : hull.logicalPose().transformPositionInverse(built)).subtract(firstPin);
        Vec3 plane = chain.planeAxis();
        if (plane != null) {
            Vec3 pin = (hull == null ? plane : hull.logicalPose().transformNormalInverse(plane)).normalize();
            // When the swing-plane axis is mostly horizontal, the rest offset along that axis
            // moves into the pivot, rounded to 0.01. This leaves `out` inside the swing plane.
            if (Math.abs(pin.y) < 0.3) {
                Vec3 side = pin.multiply(1, 0, 1).normalize();
                Vec3 shift = side.scale(Math.round(offset.dot(side) * 100.0) / 100.0);
                pivot = pivot.add(shift);
                offset = offset.subtract(shift);
            }
        }
        double most = bent * reach;
        double out = Math.hypot(offset.x, offset.z);
        // Out is capped at 80% of the bent reach, and the drop is clamped between 40% of it and
        // what is left. For example, reach 4 with several joints gives 3.98; with an out of 1 the
        // drop lies in 1.592..3.852.
        double scale = out > 0.8 * most ? 0.8 * most / out : 1;
        double outX = Math.round(offset.x * scale * 100.0) / 100.0;
        double outZ = Math.round(offset.z * scale * 100.0) / 100.0;
        out = Math.hypot(outX, outZ);
        double down = Math.round(Math.clamp(-offset.y, 0.4 * most, Math.sqrt(most * most - out * out)) * 100.0)
                / 100.0;
        // A straight rig hanging down, split into two equal halves of the reach.
        WalkerGeometry.Rig rig = new WalkerGeometry.Rig(Vec3.ZERO, new Vec3(0, -reach / 2, 0),
                new Vec3(0, -reach, 0), reach / 2, reach / 2, 0.5, 0.0);
        return new ChainRig(pivot, new Vec3(outX, 0, outZ), reach, down + 0.5, rig);
    }

    private ChainRig fitRig(LegChain chain) {
        return fitRig(chain, worldPosition, Sable.HELPER.getContaining(this));
    }

    // Segment length measured across the joint axis; ball joints have none.
    private static double across(Vec3 segment, Vec3 axis) {
        // For example, the segment (1,1,0) across the axis (0,1,0) measures 1.
        return axis == null ? segment.length() : segment.subtract(axis.scale(segment.dot(axis))).length();
    }

    /**
     * The controller's crouch applies only to rigged legs.
     */
    double legHeight(double height) {
        SynchronizerEntity brain = chainRig() == null ? null : ModuleNetwork.controller(this);
        return legHeight(height, brain == null ? 0 : brain.walkCrouch());
    }

    /**
     * Blends from the standing height toward the walking height by the crouch share when walking
     * is lower. For example, stand 3, walk 2 and crouch 0.5 give 2.5; walking height is never
     * under 1.
     */
    double legHeight(double height, double crouch) {
        ChainRig fitted = chainRig();
        if (fitted == null) return height;
        SynchronizerEntity brain = ModuleNetwork.controller(this);
        double stand = standingHeight(fitted, height, brain);
        double sprint = brain == null ? 0 : brain.sprintAmount();
        double walk = Math.max(1.0, walkingHeight(fitted, sprint)
                - (brain == null ? 0 : brain.drop())
                - BuiltGait.sprintCrouch(fitted.reach(), sprint));
        return stand > walk ? stand + (walk - stand) * crouch : stand;
    }

    /**
     * Compares this leg's support height with that of every powered rigged leg, this one included,
     * both taken relative to their own hips. The allowance is 8% of reach. Callers must have a
     * fitted rig, because `chainRig().reach()` is read.
     */
    private double shortLeg(SynchronizerEntity brain) {
        if (brain == null || !(Sable.HELPER.getContaining(this) instanceof ServerSubLevel sub)) return 0;
        ArrayList<Double> stands = new ArrayList<>();
        for (LegEntity other : on(sub)) {
            if (other.chainRig() != null && Math.abs(other.getSpeed()) >= 1f && !other.isOverStressed()) {
                stands.add(other.legHeight(brain.supportHeight()) - other.getBlockPos().getY()
                        - other.localHip().y);
            }
        }
        double own = legHeight(brain.supportHeight()) - worldPosition.getY() - localHip().y;
        return SupportPlane.shortfall(own, stands, SHORT_LEG_SHARE * chainRig().reach());
    }

    /**
     * The stance is capped by the vertical reach times `STANCE_REACH` plus 0.5; for example, reach
     * 4 with an out of 1 gives about 4.354. With a controller the wanted height comes from its
     * clearance model. The result is never under 1.
     */
    private static double standingHeight(ChainRig fitted, double height, SynchronizerEntity brain) {
        double out = fitted.out().length();
        double down = Math.sqrt(Math.max(0, fitted.reach() * fitted.reach() - out * out));
        double most = down * STANCE_REACH + 0.5;
        double wanted = fitted.height() + height - RIDE_HEIGHT;
        if (brain != null) {
            wanted = ClearanceControl.built(brain.rideHeight, fitted.height(),
                    0.5 + (fitted.height() - 0.5) * ClearanceControl.BUILT_SQUAT, most) + height - brain.rideHeight;
        }
        return Math.max(1.0, Math.min(wanted, most));
    }

    double walkHeadroom(double height) {
        ChainRig fitted = chainRig();
        if (fitted == null) return 0;
        SynchronizerEntity brain = ModuleNetwork.controller(this);
        double walk = Math.max(1.0, walkingHeight(fitted, brain == null ? 0 : brain.sprintAmount()));
        return Math.max(0, standingHeight(fitted, height, brain) - walk);
    }

    /**
     * Returns infinity for missing or single-joint chains, so `legHeight` never lowers those below
     * their standing height. `room` is the height left after a half step forward and the out
     * offset, within a radius slightly under reach.
     */
    private double walkingHeight(ChainRig fitted, double sprint) {
        if (chain == null || chain.joints.size() < 2) return Double.POSITIVE_INFINITY;
        Vec3 forward = forward();
        double out = fitted.out().length();
        double along = Math.abs(fitted.out().dot(forward));
        double step = 0.65 * fitted.reach() * LegConfig.STEP_LENGTH.get() / 2.4
                * BuiltGait.sprintStep(sprint);
        double radius = fitted.reach() - 0.06;
        double down = Math.sqrt(Math.max(0, fitted.reach() * fitted.reach() - out * out));
        double room = Math.sqrt(Math.max(0, radius * radius - out * out - step * step / 4 - step * along));
        return Math.max(0.74 * down, room) + 0.5;
    }

    /**
     * Smoothstep on a value clamped to 0..1; for example, 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    // Highest ground along the swing path, sampled half a block to either side of each point.
    private double pathTop(ServerSubLevel sub, Vec3 hip, Vec3 from, Vec3 to) {
        // The probe ceiling is the lower of just above the hip and the higher end plus the step
        // height, so overhead blocks are not taken as ground.
        double top = Double.NEGATIVE_INFINITY;
        double ceiling = Math.min(hip.y + 0.3 + aboveHip(),
                Math.max(from.y, to.y) + Math.max(LegConfig.MAX_STEP_HEIGHT.get(), aboveHip()) + 0.5);
        double floor = Math.min(from.y, to.y) - 0.5;
        Vec3 along = to.subtract(from).multiply(1, 0, 1);
        Vec3 step = along.lengthSqr() > 1.0E-4 ? along.normalize().scale(0.5) : Vec3.ZERO;
        // Seven points from start to end, each probed half a block before and after along the
        // path, give 14 probes. The result is negative infinity when none hits.
        for (int i = 0; i <= 6; i++) {
            Vec3 p = from.lerp(to, i / 6.0);
            for (Vec3 q : new Vec3[]{p.subtract(step), p.add(step)}) {
                Vec3 hit = TerrainProbe.surface(sub, q.x, q.z, ceiling, floor);
                if (hit != null) top = Math.max(top, hit.y);
            }
        }
        return top;
    }

    /**
     * Never less than 0.5, and exactly 0.5 without a chain.
     */
    double footDrop(Vec3 up) {
        return chain == null ? 0.5 : Math.max(0.5, chain.footDrop(up));
    }

    /**
     * Turns the local `visualFoot` into a world sole and lifts it by the foot drop. The drop eases
     * at `LIFT_FOLLOW`, 20% per call, once it has a first value.
     */
    Vec3 chainTarget(ServerSubLevel sub) {
        Vec3 sole = sub.logicalPose().transformPosition(Vec3.atLowerCornerOf(worldPosition).add(visualFoot));
        Vec3 up = new Vec3(0, 1, 0);
        double drop = footDrop(up);
        liftEase = Double.isFinite(liftEase) ? liftEase + (drop - liftEase) * LIFT_FOLLOW : drop;
        return sole.add(0, liftEase, 0);
    }

    private double liftEase = Double.NaN;
    /**
     * Swing foothold cached for the game tick in `candidateTick`, so later physics steps in the
     * same tick reuse it instead of probing terrain again.
     */
    private Vec3 cachedCandidate;
    private long candidateTick = Long.MIN_VALUE;
    static final double LIFT_FOLLOW = 0.2;

    public boolean blockBuilt() {
        return getBlockState().is(RoboLeg.LEG_HIP.get());
    }

    public boolean copycat() {
        return getBlockState().is(RoboLeg.COPYCAT_LEG.get());
    }

    /**
     * Copycat material; it is saved only on copycat legs with a material set.
     */
    ItemStack shell = ItemStack.EMPTY;
    static final double PLANTED_SLACK = 0.35;
    static final double CROUCH_SHARE = 0.35;
    static final double CROUCH_LIMIT = 3.0;
    static final double RETARGET = 0.35;
    /**
     * Last foothold, read by other legs for shared ground height and crouch decisions.
     */
    Vec3 lastPlanted;
    /**
     * Progress through the current swing, from 0 to 1.
     */
    private double swingShare;
    static final double SINK_ERROR = 0.6;
    static final double RISE_ERROR = 0.4;
    static final double CROSS_PULL = 0.35;

    /**
     * Without a block item the shell renders as Create's copycat base.
     */
    public BlockState shellState() {
        return shell.getItem() instanceof BlockItem item ? item.getBlock().defaultBlockState()
                : AllBlocks.COPYCAT_BASE.getDefaultState();
    }

    public WalkerGeometry.Rig rig() {
        ChainRig fitted = chainRig();
        if (fitted != null) return fitted.rig();
        return ArticulatedLegGeometry.RIG;
    }

    public double modelYaw() {
        return toeYaw;
    }

    /**
     * Rotates a model point by the toe yaw plus the mount yaw, then moves it onto the block face
     * opposite FACING. For example, FACING north puts the origin at (0.5, 0.5, 1.0).
     */
    public Vec3 modelPoint(Vec3 point) {
        Direction out = getBlockState().getValue(LegBlock.FACING).getOpposite();
        Vec3 p = point.yRot((float) Math.toRadians(modelYaw() + ArticulatedLegGeometry.mountYaw(out)));
        return p.add(0.5 + out.getStepX() * 0.5, 0.5, 0.5 + out.getStepZ() * 0.5);
    }

    public Vec3 localHip() {
        ChainRig fitted = chainRig();
        return fitted != null ? fitted.pivot() : modelPoint(rig().hip());
    }

    /**
     * Rigged legs rest at pivot plus out, dropped by the height. Model legs rest one shoulder
     * radius out from the hip, toward the ankle and flattened, and `RIDE_HEIGHT` below it.
     */
    public Vec3 localRestFoot() {
        ChainRig fitted = chainRig();
        if (fitted != null) {
            return fitted.pivot().add(fitted.out()).add(0, -fitted.height(), 0);
        }
        WalkerGeometry.Rig rig = rig();
        Vec3 axis = modelPoint(rig.ankle()).subtract(localHip()).multiply(1, 0, 1).normalize();
        return localHip().add(axis.scale(LegGeometry.shoulderRadius(rig))).add(0, -RIDE_HEIGHT, 0);
    }

    public net.minecraft.world.phys.Vec3 supportPoint() {
        return grounded ? anchor : null;
    }

    public void resetTerrainReference() {
        lastSupport = null;
        lastPlanted = null;
    }

    /**
     * Horizontal world-space offset from hip to rest foot.
     */
    private net.minecraft.world.phys.Vec3 groundOffset(ServerSubLevel sub) {
        return surfaceNormal(sub, localRestFoot().subtract(localHip()).multiply(1, 0, 1))
                .multiply(1, 0, 1);
    }

    private double reachDown(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip,
                             net.minecraft.world.phys.Vec3 sole) {
        return reachDown(sub, hip, sole, false);
    }

    private double crouchFor(ServerSubLevel sub, Vec3 hip, Vec3 sole) {
        return reachDown(sub, hip, sole, true);
    }

    /**
     * Gives how far the hip may be taken as lowered so the leg can reach this sole, and with `ask`
     * posts a crouch request to the controller. It returns 0 for unrigged legs, without a
     * controller, after a refused crouch, when the ankle is already out of horizontal reach, or
     * when the highest foothold of the other legs is not at least 0.3 above the sole.
     */
    private double reachDown(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip,
                             net.minecraft.world.phys.Vec3 sole, boolean ask) {
        var fitted = chainRig();
        var brain = ModuleNetwork.controller(this);
        if (fitted == null || brain == null || crouchRefused) return 0;
        var ankle = sole.add(surfaceNormal(sub,
                new net.minecraft.world.phys.Vec3(0, LegGeometry.soleOffset(rig()), 0)));
        double length = rig().upper() + rig().lower() - 0.1;
        double across = Math.hypot(ankle.x - hip.x, ankle.z - hip.z);
        if (across >= length) return 0;
        var others = new java.util.ArrayList<Double>();
        double ground = Double.NEGATIVE_INFINITY;
        for (LegEntity other : on(sub)) {
            if (other == this || other.lastPlanted == null
                    || Math.abs(other.getSpeed()) < 1f || other.isOverStressed()) continue;
            others.add(other.lastPlanted.y);
            ground = Math.max(ground, other.lastPlanted.y);
        }
        double lower = ground - sole.y;
        // `!(lower >= 0.3)` also rejects the negative infinity left when no other leg has a
        // foothold.
        if (!(lower >= 0.3)) return 0;
        var centre = sub.getMassTracker().getCenterOfMass();
        double levelHeight = sub.logicalPose()
                .transformPosition(centre, new Vector3d()).y
                + worldPosition.getY() + localHip().y - centre.y();
        others.add(sole.y);
        // The target hip height comes from the median foothold of all legs plus the leg height and
        // drop, shifted by this hip's offset from the body level.
        double shared = middleHeight(others.stream()
                .mapToDouble(Double::doubleValue).toArray());
        double settled = shared + legHeight(brain.supportHeight())
                + brain.drop() + (hip.y - levelHeight);
        double need = Math.min(settled - ankle.y
                - Math.sqrt(length * length - across * across), lower);
        // Crouches deeper than 3 blocks or 35% of reach are refused; for example, reach 4 allows
        // 1.4.
        if (need > Math.min(CROUCH_LIMIT, CROUCH_SHARE * fitted.reach())) return 0;
        if (ask && need > 0) brain.requestCrouch(need + 0.05);
        return Math.max(0, hip.y - (settled - Math.max(brain.drop(),
                need > 0 ? need + 0.05 : 0)));
    }

    private boolean reachable(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip,
                              net.minecraft.world.phys.Vec3 sole) {
        return reachable(sub, hip, sole, 0);
    }

    /**
     * The ankle must lie within the leg length less 0.04, plus any slack. Model legs must also
     * keep the hip-to-ankle angle inside `maxYaw`.
     */
    private boolean reachable(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip,
                              net.minecraft.world.phys.Vec3 sole, double slack) {
        WalkerGeometry.Rig rig = rig();
        net.minecraft.world.phys.Vec3 ankle = sole.add(surfaceNormal(sub,
                new net.minecraft.world.phys.Vec3(0, LegGeometry.soleOffset(rig), 0)));
        return ankle.distanceTo(hip) < rig.upper() + rig.lower() - 0.04 + slack
                && (chainRig() != null
                || Math.abs(LegPose.angle(ankle.subtract(hip), outward(sub))) <= Math.toRadians(maxYaw) + 1.0E-5);
    }

    private net.minecraft.world.phys.Vec3 forward() {
        Direction d = machineFacing();
        return new net.minecraft.world.phys.Vec3(d.getStepX(), 0, d.getStepZ());
    }
    BlockHitResult ground(SubLevel sub, net.minecraft.world.phys.Vec3 from,
                          net.minecraft.world.phys.Vec3 to) {
        return TerrainProbe.clip(sub, from, to);
    }

    /**
     * Raises the foot to at least the surface plus clearance, probing from just above the hip to
     * 0.5 below the wanted clearance.
     */
    net.minecraft.world.phys.Vec3 clearFootSurface(SubLevel sub, net.minecraft.world.phys.Vec3 hip,
                                                   net.minecraft.world.phys.Vec3 foot, double clearance) {
        var hit = sub instanceof ServerSubLevel server
                ? TerrainProbe.surface(server,
                foot.x, foot.z, hip.y + 0.3, foot.y - clearance - 0.5) : null;
        if (hit != null) {
            return new net.minecraft.world.phys.Vec3(foot.x, Math.max(foot.y, hit.y + clearance), foot.z);
        }
        return foot;
    }
    net.minecraft.world.phys.Vec3 findGround(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip,
                                             net.minecraft.world.phys.Vec3 ahead) {
        return findGround(sub, hip, ahead, 1, hip);
    }

    /**
     * Finds ground for a foot placed at the predicted touchdown hip plus the rest offset (scaled
     * by `spread`) plus `ahead`. It returns null when no surface lies in range, when the spot is
     * too close under the hip, when a block blocks the straight path from the previous foothold,
     * or when the spot is out of reach.
     */
    private net.minecraft.world.phys.Vec3 findGround(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip,
                                                     net.minecraft.world.phys.Vec3 ahead, double spread,
                                                     net.minecraft.world.phys.Vec3 touchdownHip) {
        SynchronizerEntity controller = ModuleNetwork.controller(this);
        double nominal = legHeight(controller == null ? RIDE_HEIGHT
                : controller.rideHeight);
        // A stored foothold more than 3 blocks from the nominal ground, or out of reach, stops
        // serving as the reference.
        if (lastSupport != null
                && (Math.abs(hip.y - nominal - lastSupport.y) > 3
                || !reachable(sub, hip, lastSupport))) {
            lastSupport = null;
        }
        // `expected` is the ground height implied by the nominal leg height; the reference is the
        // higher of it and the last foothold.
        double expected = hip.y - nominal + 0.25;
        double reference = lastSupport != null
                ? Math.max(lastSupport.y, expected) : expected;
        double maximum = LegConfig.MAX_STEP_HEIGHT.get();
        net.minecraft.world.phys.Vec3 up = surfaceNormal(sub,
                new net.minecraft.world.phys.Vec3(0, LegGeometry.soleOffset(rig()), 0));
        // Model legs clamp the column to the yaw limit at ankle height, adding and removing the
        // sole offset around the limit.
        net.minecraft.world.phys.Vec3 column = touchdownHip.add((chainRig() != null
                ? groundOffset(sub).scale(spread).add(ahead).add(up)
                : LegPose.limit(groundOffset(sub).scale(spread).add(ahead).add(up),
                outward(sub), maxYaw)).subtract(up));
        WalkerGeometry.Rig rig = rig();
        SideStep.Lane lane = lane(sub, hip);
        if (lane != null) {
            column = lane.keep(column, touchdownHip);
            if (coming != null) column = SideStep.keptAhead(lane, column,
                    coming.hip, coming.centre, coming.move, coming.yaw,
                    coming.landing, coming.stance, 0.75 * lane.hipOut());
        }
        double above = aboveHip();
        // Built legs probe from at least 2 blocks above the hip. Model legs probe at most 2 above
        // the hip and no higher than one step plus a block over the reference.
        double ceiling = above > 0 ? hip.y + Math.max(2, above)
                : Math.min(hip.y + 2.0, reference + maximum + 1.0);
        var hit = TerrainProbe.surface(sub, column.x, column.z,
                ceiling, hip.y - rig.upper() - rig.lower()
                        - LegGeometry.soleOffset(rig)
                        - (blockBuilt() ? 3 : 0.5));
        if (hit == null) return null;
        net.minecraft.world.phys.Vec3 foot = hit.add(0, FOOT_CLEARANCE, 0);
        // Ground more than 0.15 above the reference and less than 1.15 below the hip asks the
        // controller to step up, but only while moving toward it; for example, a gap of 0.9
        // requests 0.35.
        if (foot.y - (lastSupport != null ? lastSupport.y : expected) > 0.15
                && hip.y - foot.y < 1.15) {
            var brain = ModuleNetwork.controller(this);
            if (brain != null && ahead.dot(brain.velocityAt(sub, hip)) > 0.01) {
                brain.requestStepUp(1.15 - (hip.y - foot.y) + 0.1);
            }
        }
        // Allows feet as close as 0.15 under the hip only for the first standing foothold with no
        // travel; otherwise at least 0.75, reduced by the above-hip allowance.
        double minimumGap = lastSupport == null && ahead.lengthSqr() < 0.01 ? 0.15 : 0.75;
        if (hip.y - foot.y < minimumGap - above) return null;
        net.minecraft.world.phys.Vec3 previous = lastSupport != null ? lastSupport
                : hip.add(groundOffset(sub)).multiply(1, 0, 1).add(0, reference, 0);
        // The path from the previous foothold is swept at a step height above the higher of the
        // two ends.
        double clearance = Math.max(previous.y, foot.y) + Math.max(0.25, LegConfig.STEP_HEIGHT.get());
        var obstruction = ground(sub, new net.minecraft.world.phys.Vec3(previous.x, clearance, previous.z),
                new net.minecraft.world.phys.Vec3(foot.x, clearance, foot.z));
        if (obstruction.getType() == HitResult.Type.BLOCK) return null;
        var brain = ModuleNetwork.controller(this);
        if (brain != null && lastSupport != null) brain.terrainChange(lastSupport, foot);
        if (!reachable(sub, touchdownHip.add(0, -reachDown(sub, touchdownHip, foot), 0), foot)) return null;
        // For model legs that do not fit the terrain, it tries the block centre and four 0.3
        // offsets nearby. The first reachable fit wins, and otherwise the original foot is used
        // anyway.
        if (!blockBuilt() && !fitsTerrain(sub, hip, touchdownHip, foot)) {
            for (double[] offset : new double[][]{
                    {Math.floor(foot.x) + 0.5 - foot.x, Math.floor(foot.z) + 0.5 - foot.z},
                    {0.3, 0}, {-0.3, 0}, {0, 0.3}, {0, -0.3}}) {
                var alternative = TerrainProbe.surface(sub, foot.x + offset[0], foot.z + offset[1],
                        foot.y + 0.02, foot.y - 0.15);
                if (alternative == null) continue;
                alternative = alternative.add(0, FOOT_CLEARANCE, 0);
                if (reachable(sub, touchdownHip, alternative) && fitsTerrain(sub, hip, touchdownHip, alternative)) {
                    return alternative;
                }
            }
            return foot;
        }
        return foot;
    }

    /**
     * Solves the model leg against the terrain at the touchdown pose. The spot counts only if the
     * target is missed by under 0.08 with no collision.
     */
    private boolean fitsTerrain(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip,
                                net.minecraft.world.phys.Vec3 touchdownHip,
                                net.minecraft.world.phys.Vec3 foot) {
        var pose = sub.logicalPose();
        var origin = Vec3.atLowerCornerOf(worldPosition);
        var advance = touchdownHip.subtract(hip);
        ArticulatedTerrain.Query query = new ArticulatedTerrain.Query(sub.getLevel(),
                modelPoint(net.minecraft.world.phys.Vec3.ZERO),
                pose.transformPosition(origin).add(advance), pose.orientation());
        var local = pose.transformPositionInverse(foot.subtract(advance)).subtract(origin);
        var plan = ArticulatedTerrain.solve(query, local,
                pose.transformNormalInverse(new net.minecraft.world.phys.Vec3(0, 1, 0)));
        return plan.targetError() < 0.08 && plan.collision() < 1.0E-7;
    }

    /**
     * Slack of at least 0.35, or 5% of reach for long legs; for example, reach 10 gives 0.5.
     */
    private double plantedSlack() {
        var fitted = chainRig();
        return fitted == null ? PLANTED_SLACK : Math.max(PLANTED_SLACK, 0.05 * fitted.reach());
    }

    /**
     * Median that sorts the array in place; for example, [3,1,2] gives 2 and [1,4] gives 2.5. It
     * needs at least one value, and every shown caller provides one.
     */
    static double middleHeight(double[] heights) {
        java.util.Arrays.sort(heights);
        int n = heights.length;
        return n % 2 == 1 ? heights[n / 2] : (heights[n / 2 - 1] + heights[n / 2]) / 2;
    }

    /**
     * During a swing over ground, the height eases from the last foothold to the landing by
     * smoothstep of `swingShare`, keeping the last foothold's x and z. Callers must have checked
     * that `lastPlanted` is set.
     */
    private net.minecraft.world.phys.Vec3 groundUnder() {
        if (!wasStance && swingEnd != null && overGround) {
            return new net.minecraft.world.phys.Vec3(lastPlanted.x,
                    Mth.lerp(smooth(swingShare), lastPlanted.y, swingEnd.y), lastPlanted.z);
        }
        return lastPlanted;
    }

    private static double sharedGround(java.util.List<net.minecraft.world.phys.Vec3> feet) {
        return middleHeight(feet.stream().mapToDouble(f -> f.y).toArray());
    }

    private double swingTop = Double.NEGATIVE_INFINITY;
    /**
     * False while the swing has found no foothold candidate.
     */
    private boolean overGround = true;

    /**
     * Uses the rest-foot spots of powered legs that support: planted stance legs, and swinging
     * legs that have a candidate. It measures the centre of mass against them with a margin of at
     * least 1.5, or a quarter of reach. Callers must have a fitted rig.
     */
    private net.minecraft.world.phys.Vec3 supportCarry(ServerSubLevel sub, Vector3d com) {
        var stances = new java.util.ArrayList<net.minecraft.world.phys.Vec3>();
        for (LegEntity other : on(sub)) {
            if (Math.abs(other.getSpeed()) < 1f || other.isOverStressed()
                    || (other.wasStance ? !other.grounded : !other.overGround)) continue;
            stances.add(surfacePoint(sub,
                    Vec3.atLowerCornerOf(other.worldPosition).add(other.localHip())
                            ).add(other.groundOffset(sub)));
        }
        return SupportReach.carry(stances, com.x, com.z,
                Math.max(1.5, 0.25 * chainRig().reach()));
    }

    /**
     * Horizontal distance from the centre of mass to the carry point of the supporting legs; 0 for
     * unrigged legs.
     */
    double overhang(ServerSubLevel sub) {
        if (!blockBuilt() || chainRig() == null) return 0;
        Vector3d com = surfaceVector(sub, sub.logicalPose()
                .transformPosition(MachineLoad.of(sub).centre(),
                        new Vector3d()));
        var carry = supportCarry(sub, com);
        return Math.hypot(carry.x - com.x, carry.z - com.z);
    }

    String gaitState(ServerSubLevel sub) {
        var hip = surfacePoint(sub,
                Vec3.atLowerCornerOf(worldPosition).add(localHip()));
        ChainRig fitted = chainRig();
        return String.format(Locale.ROOT,
                "#%d %s%s lag=%.2f hip_to_foothold=%s reach=%.2f%s",
                groupIndex, wasStance ? "stance" : "swing",
                grounded ? "/ground" : "", stepLag,
                anchor == null ? "-" : String.format(Locale.ROOT, "%.2f",
                        anchor.distanceTo(hip)), fitted == null ? 0.0 : fitted.reach(),
                crouchRefused ? " no-crouch" : "");
    }

    /**
     * Needs an upward block face from 0.16 above to 0.25 below the sole, a probe that does not
     * start inside a block, and reach with planted slack after any crouch.
     */
    private boolean standable(ServerSubLevel sub, net.minecraft.world.phys.Vec3 hip,
                              net.minecraft.world.phys.Vec3 sole) {
        BlockHitResult check = ground(sub, sole.add(0, 0.16, 0),
                sole.add(0, -0.25, 0));
        return !check.isInside() && check.getType() == HitResult.Type.BLOCK
                && check.getDirection() == Direction.UP
                && reachable(sub, hip.add(0, -reachDown(sub, hip, sole), 0),
                sole, plantedSlack());
    }

    private net.minecraft.world.phys.Vec3 findFoothold(ServerSubLevel sub,
                                                       net.minecraft.world.phys.Vec3 hip,
                                                       net.minecraft.world.phys.Vec3 ahead) {
        return findFoothold(sub, hip, ahead, hip);
    }

    /**
     * Tries the full step, then 75, 50, 25 and 0 percent of it, then narrower spreads at 50, 25
     * and 0 percent. That is at most 11 ground searches, and the first hit wins.
     */
    private net.minecraft.world.phys.Vec3 findFoothold(ServerSubLevel sub,
                                                       net.minecraft.world.phys.Vec3 hip,
                                                       net.minecraft.world.phys.Vec3 ahead,
                                                       net.minecraft.world.phys.Vec3 touchdownHip) {
        var desired = findGround(sub, hip, ahead, 1, touchdownHip);
        if (desired != null) return desired;
        for (double fraction : new double[]{0.75, 0.5, 0.25, 0}) {
            var closer = findGround(sub, hip, ahead.scale(fraction),
                    1, touchdownHip);
            if (closer != null) return closer;
        }
        for (double spread : new double[]{0.75, 0.5}) {
            for (double fraction : new double[]{0.5, 0.25, 0}) {
                var closer = findGround(sub, hip, ahead.scale(fraction),
                        spread, touchdownHip);
                if (closer != null) return closer;
            }
        }
        return null;
    }

    /**
     * Steps the owner, then each branch, against the same rigid body.
     */
    public void sable$physicsTick(ServerSubLevel sub, RigidBodyHandle body, double dt) {
        physicsStep(sub, body, dt);
        for (LegEntity leg : branches) leg.physicsStep(sub, body, dt);
    }

    /**
     * NaN while not holding; otherwise the hip-over-ground gap kept by `holdStill`, with the hip
     * position and orientation held alongside.
     */
    private double heldGap = Double.NaN;
    private net.minecraft.world.phys.Vec3 heldHip;
    private org.joml.Quaterniond heldTurn;

    /**
     * True when no leg on the sub-level turns at 1 rpm or more without overstress.
     */
    private static boolean powerless(ServerSubLevel sub) {
        for (LegEntity leg : on(sub)) {
            if (Math.abs(leg.getSpeed()) >= 1f && !leg.isOverStressed()) return false;
        }
        return true;
    }

    /**
     * Keeps an unpowered machine standing at its current height and place. It looks for ground
     * under the current foot, then under the rest spot. It lets go when the ground is more than
     * the leg height plus 0.35 below, or 0.5 more once holding, so the hold does not flicker. For
     * example, a leg height of 2.3 gives a limit of 2.65.
     */
    private void holdStill(ServerSubLevel sub, RigidBodyHandle body,
                           net.minecraft.world.phys.Vec3 hip, SynchronizerEntity brain, double dt) {
        dustArmed = false;
        pendingDust = null;
        pendingFootfall = null;
        parked = true;
        double normal = legHeight(brain == null ? RIDE_HEIGHT : brain.supportHeight());
        double most = normal + 0.35;
        var foot = surfacePoint(sub, Vec3.atLowerCornerOf(worldPosition).add(visualFoot));
        var ground = TerrainProbe.surface(sub, foot.x, foot.z, hip.y + 0.3, hip.y - most - 0.5);
        if (ground == null) {
            var rest = hip.add(groundOffset(sub));
            ground = TerrainProbe.surface(sub, rest.x, rest.z, hip.y + 0.3, hip.y - most - 0.5);
        }
        if (ground == null || hip.y - ground.y > most + (Double.isNaN(heldGap) ? 0 : 0.5)) {
            resetContact();
            resetTerrainReference();
            heldGap = Double.NaN;
            return;
        }
        // On the first held step it keeps the current gap, clamped between `min(1, normal)` and
        // `normal`, with the hip and orientation to hold.
        if (Double.isNaN(heldGap)) {
            resetContact();
            heldGap = Math.clamp(hip.y - ground.y, Math.min(1.0, normal), normal);
            heldHip = hip;
            heldTurn = new org.joml.Quaterniond(sub.logicalPose().orientation());
        }
        grounded = true;
        anchor = ground;
        lastPlanted = ground;
        lastSupport = ground;
        // Counts legs on the sub-level that are holding, and splits the mass evenly among them.
        int supports = 0;
        for (LegEntity other : on(sub)) {
            if (!Double.isNaN(other.heldGap)) supports++;
        }
        var weight = MachineLoad.of(sub);
        double mass = weight.mass() / Math.max(1, supports);
        if (!(mass > 0) || !Double.isFinite(mass)) return;
        var linear = surfaceVector(sub, body.getLinearVelocity());
        double gravity = DimensionPhysicsData
                .getGravity(sub.getLevel(), surfaceVector(sub, sub.logicalPose().position()))
                .length();
        // Vertical force is weight plus a spring toward the held gap less damping, clamped to
        // 0..MAX_FORCE.
        double load = Math.clamp(mass * (gravity
                        + (heldGap - (hip.y - ground.y)) * LegConfig.SPRING.get()
                        - LegConfig.DAMPING.get() * linear.y),
                0.0, LegConfig.MAX_FORCE.get());
        var error = heldHip.subtract(hip).multiply(1, 0, 1);
        // After more than a block of drift the hold point moves to the current hip instead of
        // pulling back.
        if (error.lengthSqr() > 1) {
            heldHip = hip;
            error = net.minecraft.world.phys.Vec3.ZERO;
        }
        var lateral = error.scale(6)
                .subtract(new net.minecraft.world.phys.Vec3(linear.x, 0, linear.z)
                .scale(LegConfig.DRIVE_RESPONSE.get())).scale(mass);
        double traction = load * LegConfig.FRICTION.get();
        if (lateral.length() > traction) lateral = lateral.normalize().scale(traction);
        MachineLoad.push(sub, body, localImpulse(sub,
                new Vector3d(lateral.x * dt, load * dt, lateral.z * dt)));
        // Takes the rotation from the current to the held orientation, flipped to the shorter way
        // round. The angular velocity change eases by `1 - exp(-10 dt / supports)`.
        var off = new org.joml.Quaterniond(heldTurn)
                .mul(new org.joml.Quaterniond(sub.logicalPose().orientation()).conjugate());
        if (off.w < 0) off.set(-off.x, -off.y, -off.z, -off.w);
        var spin = new Vector3d(body.getAngularVelocity());
        var change = new Vector3d(off.x, off.y, off.z).mul(6)
                .sub(spin).mul(1 - Math.exp(-10 * dt / Math.max(1, supports)));
        if (!change.isFinite()) return;
        body.addLinearAndAngularVelocity(new Vector3d(), change);
        MachineLoad.swing(sub, change);
    }

    /**
     * Runs one physics step of the gait. Order matters: a folded or unpowered leg returns early,
     * an airborne machine only poses the foot, and only a powered grounded machine runs stance or
     * swing. Each path ends by writing `visualFoot` relative to the block corner.
     */
    private void physicsStep(ServerSubLevel sub, RigidBodyHandle body, double dt) {
        if (!body.isValid() || dt <= 0 || !Double.isFinite(dt)) return;
        Vec3 origin = Vec3.atLowerCornerOf(worldPosition);
        var hipLocal = origin.add(localHip());
        Vec3 hip = surfacePoint(sub, hipLocal);
        SynchronizerEntity brain = ModuleNetwork.controller(this);
        // Without its own controller, a leg on a controlled machine folds, or one with no
        // sub-level does.
        if (brain == null && retracted()) {
            dustArmed = false;
            pendingDust = null;
            pendingFootfall = null;
            parked = true;
            resetContact();
            resetTerrainReference();
            visualFoot = foldedFoot();
            return;
        }
        // A fully unpowered machine holds still, except for built legs without a fitted rig.
        if (powerless(sub) && (!blockBuilt() || chainRig() != null)) {
            holdStill(sub, body, hip, brain, dt);
            return;
        }
        // Leaving a hold clears its contact, so the gait finds fresh footholds.
        if (!Double.isNaN(heldGap)) {
            heldGap = Double.NaN;
            resetContact();
            resetTerrainReference();
        }
        // Pelvis legs walk on the size of the shaft speed; other legs go through `driveRpm` with
        // their mirror flag.
        float rpm = pelvisLeg() ? Math.abs(getSpeed())
                : driveRpm(getSpeed(), mirrored);
        if (Math.abs(rpm) < 1f || isOverStressed()) {
            dustArmed = false;
            pendingDust = null;
            resetContact();
            resetTerrainReference();
            visualFoot = localRestFoot();
            return;
        }
        // While airborne, a new jump stamp arms dust. The foot spreads and lifts with the jump
        // while staying at least the clearance above any ground found within a block below.
        if (brain != null && brain.airborne(body)) {
            if (lastDustJump != brain.jumpStamp()) {
                lastDustJump = brain.jumpStamp();
                dustArmed = true;
            }
            resetContact();
            lastPlanted = null;
            double scale = JumpMotion.scale(chainRig == null ? 0 : chainRig.reach());
            double lift = brain.airborneLift(body, scale);
            double spread = JumpMotion.spread(lift / scale);
            Vec3 air = surfacePoint(sub, origin.add(localHip()
                    .add(localRestFoot().subtract(localHip())
                            .multiply(spread, 1, spread))
                    .add(0, lift, 0)));
            var surface = TerrainProbe.surface(sub, air.x, air.z,
                    hip.y + 0.3, air.y - 0.3 - 1.0);
            airTouch = surface != null && JumpMotion.touches(air.y, surface.y, FOOT_CLEARANCE, LANDING_REACH);
            if (surface != null) air = new Vec3(air.x, Math.max(air.y, surface.y + FOOT_CLEARANCE), air.z);
            visualFoot = localPoint(sub, air).subtract(origin);
            return;
        }
        // Walk direction is the machine's forward, reversed by the sign of rpm.
        Vec3 dir = surfaceNormal(sub, forward()).multiply(1, 0, 1).normalize()
                .scale(Math.signum(rpm));
        if (dir.lengthSqr() < 0.5) {
            resetContact();
            return;
        }
        GaitClock.Sample gait = GaitClock.sample(sub, this);
        // Built legs that park in mid-swing restart the swing from the current foot, so they land
        // without finishing the old plan.
        if (parked != gait.parked()) {
            if (!blockBuilt()) resetContact();
            else if (gait.parked() && !wasStance && lastFoot != null) {
                swingStart = lastFoot;
                swingEnd = null;
                swingTop = Double.NEGATIVE_INFINITY;
            }
        }
        parked = gait.parked();
        double frequency = gait.frequency();
        double phase = gait.phase();
        boolean stance = phase < gait.stance();
        // While settling, a foot still within 0.35 of its rest spot stays in stance at mid-stance
        // instead of lifting.
        if (gait.settling() && !stance && wasStance && anchor != null) {
            net.minecraft.world.phys.Vec3 rest = hip.add(groundOffset(sub)).subtract(anchor);
            if (Math.hypot(rest.x, rest.z) <= SETTLE_DISTANCE) {
                stance = true;
                phase = gait.stance() / 2;
            }
        }
        // Maps the phase to 0..1 within the current phase; for example, stance 0.6 gives u 0.5 at
        // phase 0.3 and at phase 0.8.
        double u = stance ? phase / gait.stance() : (phase - gait.stance()) / (1 - gait.stance());
        if (pelvisLeg()) {
            swingTravel = dir;
            swingAt = level.getGameTime();
        }

        Vec3 neutral = groundOffset(sub);
        double height = brain == null ? legHeight(RIDE_HEIGHT) : legHeight(brain.supportHeight());
        double stride = STRIDE;
        // Without a controller the speed is one stride per stance time; for example, frequency 1
        // and stance 0.6 give 2.0.
        double targetVelocity = STRIDE * frequency / gait.stance();
        if (brain != null) {
            Vec3 velocity = brain.velocityAt(sub, hip.add(neutral));
            targetVelocity = gait.parked() ? 0 : velocity.length();
            if (targetVelocity > 0.001) dir = velocity.normalize();
            // The stride is the distance covered in one stance at the commanded speed, capped at
            // the controller's step length.
            stride = frequency > 0.001 ? Math.min(brain.stepLength(),
                    targetVelocity * gait.stance() / frequency) : 0;
            if (blockBuilt()) {
                var n = ChassisGyro.supportUpFor(sub);
                double descent = (n.x * dir.x + n.z * dir.z) / Math.max(0.5, n.y);
                stride *= BuiltGait.slopeStride(descent);
                height *= BuiltGait.slopeCrouch(descent);
            }
            if (blockBuilt()) targetVelocity = Math.min(targetVelocity,
                    stride * frequency / Math.max(0.05, gait.stance()));
            if (blockBuilt()) targetVelocity *= GaitClock.pace(sub);
        }
        Vec3 pace = dir.scale(targetVelocity);
        // A planted leg with a lane that is short of room limits every built leg's pace along its
        // outward axis.
        if (blockBuilt()) {
            for (LegEntity other : on(sub)) {
                if (other.grounded && other.holdShare < 1 && other.holdAxis != null) {
                    pace = SideStep.held(pace, other.holdAxis, other.holdShare);
                }
            }
        }
        net.minecraft.world.phys.Vec3 travel = dir;
        // Built legs with a swing plane step only within it, so travel drops its part across the
        // plane.
        net.minecraft.world.phys.Vec3 axis = blockBuilt() && chain != null
                ? chain.planeAxis() : null;
        if (axis != null) {
            net.minecraft.world.phys.Vec3 across = axis.multiply(1, 0, 1);
            if (across.lengthSqr() > 1.0E-4) {
                travel = dir.subtract(across.normalize()
                        .scale(dir.dot(across.normalize())));
            }
        }
        coming = null;
        if (brain != null && blockBuilt() && !gait.parked()
                && frequency > 0.001) {
            var com = surfaceVector(sub, sub.logicalPose()
                    .transformPosition(sub.getMassTracker()
                            .getCenterOfMass(), new Vector3d()));
            var centre = new net.minecraft.world.phys.Vec3(com.x, com.y, com.z);
            var walk = brain.velocityAt(sub, centre);
            if (walk.length() > targetVelocity) walk = walk.normalize().scale(targetVelocity);
            coming = new Coming(hip, centre, walk, brain.turnRate(),
                    stance ? 0 : (1 - u) * (1 - gait.stance()) / frequency,
                    gait.stance() / frequency);
        }
        Vec3 foot;
        Vec3 fallback = hip.add(neutral).add(0, -height, 0);
        boolean hadContact = grounded;
        if (stance) {
            if (!wasStance || anchor == null) {
                // At touchdown the planned landing is kept if still reachable. Otherwise a
                // foothold is searched at `stride * (0.5 - u)`, which is half a stride ahead at u
                // 0 and half behind at u 1.
                anchor = swingEnd != null && reachable(sub, hip.add(0,
                        -reachDown(sub, hip, swingEnd), 0), swingEnd) ? swingEnd
                        : findFoothold(sub, hip, travel.scale(stride * (0.5 - u)));
            }
            if (blockBuilt() && !wasStance && swingEnd != null
                    && anchor != swingEnd) {
                reportReplan("touchdown", swingEnd, anchor, hip);
            }
            foot = anchor;
            if (anchor != null) {
                var check = ground(sub, anchor.add(0, 0.16, 0),
                        anchor.add(0, -0.25, 0));
                // A planted foot is replanned once its block face is gone, moved by more than 0.2,
                // or out of reach. Slack is 0 for model legs, 0.35 for built legs almost at rest,
                // and the planted slack otherwise.
                if (check.isInside() || check.getType() != HitResult.Type.BLOCK
                        || check.getDirection() != Direction.UP
                        || check.getLocation().distanceTo(anchor) > 0.2
                        || !reachable(sub, hip.add(0, -reachDown(sub, hip, anchor), 0), anchor,
                        !blockBuilt() ? 0 : Math.abs(targetVelocity) < 0.05 ? 0.35 : plantedSlack())) {
                    var was = anchor;
                    anchor = findFoothold(sub, hip, travel.scale(stride * (0.5 - u)));
                    foot = anchor;
                    if (blockBuilt()) reportReplan("planted", was, anchor, hip);
                }
            }
            grounded = anchor != null;
            SideStep.Lane lane = grounded ? lane(sub, hip) : null;
            holdAxis = lane == null ? null : lane.outward();
            holdShare = lane == null ? 1 : lane.room(anchor, hip);
            if (blockBuilt() && grounded && !crouchRefused) {
                // After `OUT_OF_REACH_TICKS` steps out of reach, crouching is refused and a new
                // foothold is sought. If none is found, the refusal is lifted again.
                outOfReach = reachable(sub, hip, anchor, plantedSlack())
                        ? 0 : outOfReach + 1;
                if (outOfReach >= OUT_OF_REACH_TICKS) {
                    outOfReach = 0;
                    crouchRefused = true;
                    var reached = findFoothold(sub, hip, travel.scale(stride * (0.5 - u)));
                    if (reached != null) {
                        anchor = reached;
                        foot = reached;
                    } else {
                        crouchRefused = false;
                    }
                }
            }
            // Model legs raise footfall and dust at touchdown here; built legs raise them in
            // `poseChain`.
            if (grounded && !hadContact && !blockBuilt()) {
                if (!parked) pendingFootfall = anchor;
                if (dustArmed) {
                    pendingDust = anchor;
                    dustArmed = false;
                }
            }
            if (grounded) {
                lastSupport = anchor;
                lastPlanted = anchor;
                crouchFor(sub, hip, anchor);
            }
            if (grounded) {
                // Hip velocity is the body's linear velocity plus spin crossed with the hip's
                // offset from the centre of mass.
                Vector3d com = surfaceVector(sub, sub.logicalPose()
                        .transformPosition(sub.getMassTracker()
                                .getCenterOfMass(), new Vector3d()));
                Vector3d omega = surfaceVector(sub, body.getAngularVelocity());
                Vector3d linear = surfaceVector(sub, body.getLinearVelocity());
                Vector3d hipVelocity = new Vector3d(omega).cross(
                        new Vector3d(hip.x - com.x, hip.y - com.y, hip.z - com.z))
                        .add(linear);
                int supports = 0;
                int walking = 0;
                var footholds = new java.util.ArrayList<net.minecraft.world.phys.Vec3>();
                // Counts powered legs and planted supports, and collects foothold heights for the
                // shared ground level.
                for (LegEntity other : on(sub)) {
                    if (Math.abs(other.getSpeed()) < 1f || other.isOverStressed()) continue;
                    walking++;
                    if (other.lastPlanted != null) footholds.add(other.groundUnder());
                    if (other.grounded) supports++;
                }
                var weight = MachineLoad.of(sub);
                double driveMass = weight.mass() / Math.max(1, supports);
                var rigged = chainRig();
                var loaded = weight.carried() > 0 ? surfaceVector(sub,
                        sub.logicalPose().transformPosition(weight.centre(), new Vector3d()))
                        : com;
                // When the gyro is on and the leg is rigged, force goes to the carry point of the
                // supports instead of each foothold.
                var carry = rigged != null && LegConfig.GYRO_ENABLED.get()
                        ? supportCarry(sub, loaded) : null;
                boolean central = carry != null;
                if (!(driveMass > 0) || !Double.isFinite(driveMass)) {
                    resetContact();
                    return;
                }
                var contact = localPoint(sub, anchor);
                // Effective inverse mass at the contact, scaled by the hull's share of the mass;
                // with central support it is the even share of the mass.
                double inverseMass = sub.getMassTracker().getInverseNormalMass(
                        new Vector3d(contact.x, contact.y, contact.z),
                        localImpulse(sub, new Vector3d(0, 1, 0)));
                if (!(inverseMass > 0) || !Double.isFinite(inverseMass)) {
                    resetContact();
                    return;
                }
                inverseMass *= weight.hull() / weight.mass();
                if (central) inverseMass = 1 / driveMass;
                double terrainSpeed = gait.parked() ? 0 : SupportPlane.verticalVelocity(
                        ChassisGyro.supportUpFor(sub), hipVelocity.x, hipVelocity.z);
                double supportedHeight = ChassisGyro.supportHeightFor(
                        sub, hip, anchor.y, height);
                double damping = LegConfig.DAMPING.get();
                if (rigged != null && brain != null && !footholds.isEmpty()) {
                    terrainSpeed = gait.parked() ? 0
                            : brain.groundRate(brain.heldGround(sharedGround(footholds)) - brain.drop());
                }
                double linearDamping = damping / inverseMass
                        * (linear.y - terrainSpeed - (brain == null
                        ? 0 : brain.supportVerticalSpeed()));
                double angularDamping = central ? 0 :
                        SuspensionControl.angularDamping(damping, dt, supports)
                                / inverseMass * (hipVelocity.y - linear.y);
                double heightError = supportedHeight - (hip.y - anchor.y);
                // Rigged legs steer toward the leg height above the shared ground, less any
                // shortfall and plus any hop. The result is clamped to sink at most 0.6 and rise
                // at most 0.4.
                if (rigged != null && !footholds.isEmpty()) {
                    double levelHeight = com.y + hipLocal.y
                            - sub.getMassTracker().getCenterOfMass().y();
                    double groundHeight = brain == null
                            ? sharedGround(footholds)
                            : brain.heldGround(sharedGround(footholds));
                    heightError = Mth.clamp(height - shortLeg(brain)
                                    + (brain == null ? 0 : brain.hop(0))
                                    - (levelHeight - groundHeight), -SINK_ERROR, RISE_ERROR);
                    var clearances = new java.util.ArrayList<Double>();
                    for (LegEntity other : on(sub)) {
                        if (other.lastPlanted == null || Math.abs(other.getSpeed()) < 1f
                                || other.isOverStressed()) continue;
                        double ground = !other.grounded && other.swingEnd != null
                                ? Math.max(other.lastPlanted.y, other.swingEnd.y)
                                : other.lastPlanted.y;
                        clearances.add(sub.logicalPose().transformPosition(
                                Vec3.atLowerCornerOf(other.getBlockPos())
                                        .add(other.localHip())).y - ground);
                    }
                    // Limits rising toward the high side using each leg's clearance over its
                    // ground, between 85% of the leg height and the midpoint to full stance reach.
                    double down = Math.sqrt(Math.max(0, rigged.reach()
                            * rigged.reach() - rigged.out().lengthSqr()));
                    heightError = Math.min(RISE_ERROR, SupportPlane.overHighSide(
                            heightError, clearances, 0.85 * height,
                            (height + down * STANCE_REACH + 0.5) / 2));
                }
                double spring = heightError * LegConfig.SPRING.get() / inverseMass
                        - linearDamping - angularDamping;
                // Built legs add their share of weight as feed-forward, so the spring only
                // corrects the error.
                if (blockBuilt()) spring += driveMass
                        * DimensionPhysicsData.getGravity(sub.getLevel(), com).length();
                double load = Math.max(0, Math.min(LegConfig.MAX_FORCE.get(), spring));
                // While tipping, central support carries at most 60% of the share of weight.
                if (central && ChassisGyro.tipping(sub)) load = Math.min(load,
                        0.6 * driveMass * DimensionPhysicsData.getGravity(
                                sub.getLevel(), com).length());
                // Places the hip half a stride behind the foot's rest spot at u 0, moving to half
                // a stride ahead at u 1.
                Vec3 desiredHip = anchor.subtract(neutral)
                        .add(dir.scale(-stride / 2 + stride * u));
                double targetSpeed = targetVelocity;
                Vec3 error = desiredHip.subtract(hip).multiply(1, 0, 1);
                if (gait.settling()) error = Vec3.ZERO;
                Vec3 drive = pace;
                // While walking, built legs correct only sideways position error, limited to
                // `CROSS_PULL`.
                if (blockBuilt() && targetSpeed > 0.001) {
                    error = error.subtract(dir.scale(error.dot(dir)));
                    if (error.length() > CROSS_PULL) error = error.normalize().scale(CROSS_PULL);
                }
                var plane = axis;
                if (plane != null) {
                    var local = plane.multiply(1, 0, 1);
                    if (local.lengthSqr() > 1.0E-4) {
                        local = local.normalize();
                        if (targetSpeed > 0.001) {
                            error = error.subtract(local.scale(error.dot(local)));
                        }
                        drive = drive.subtract(local.scale(drive.dot(local)));
                    }
                }
                // Sideways force pulls on position error and velocity error, scaled by mass. It is
                // capped by the acceleration limit, then by friction of the vertical load.
                Vec3 lateral = error.scale(6)
                        .add(drive.subtract(new Vec3(hipVelocity.x, 0, hipVelocity.z))
                                .scale(LegConfig.DRIVE_RESPONSE.get()))
                        .scale(driveMass);
                double accelerationLimit = driveMass
                        * LegConfig.DRIVE_ACCELERATION.get();
                if (lateral.length() > accelerationLimit) {
                    lateral = lateral.normalize().scale(accelerationLimit);
                }
                double maxTraction = load * LegConfig.FRICTION.get();
                if (lateral.length() > maxTraction) {
                    lateral = lateral.normalize().scale(maxTraction);
                }
                MachineLoad.push(sub, body, localImpulse(sub,
                        new Vector3d(lateral.x * dt, 0, lateral.z * dt)));
                net.minecraft.world.phys.Vec3 impulse = new net.minecraft.world.phys.Vec3(0, load * dt, 0);
                // With a carry point at the centre of mass, the lift is a pure linear impulse.
                // Otherwise it acts at the carry point at centre-of-mass height, or at the
                // foothold when not central.
                if (central && Math.hypot(carry.x - com.x, carry.z - com.z) < 1.0E-6) {
                    body.applyLinearImpulse(localImpulse(sub,
                            new Vector3d(0, impulse.y, 0)));
                }
                else if (central) body.applyImpulseAtPoint(
                        localPoint(sub, new net.minecraft.world.phys.Vec3(carry.x, com.y, carry.z)),
                        sub.logicalPose().transformNormalInverse(impulse));
                else body.applyImpulseAtPoint(localPoint(sub, anchor),
                        sub.logicalPose().transformNormalInverse(impulse));
            }
            // The next swing starts from this foot, and the foothold cache is cleared for it.
            swingStart = foot != null ? foot : fallback;
            swingEnd = null;
            candidateTick = Long.MIN_VALUE;
            cachedCandidate = null;
        } else {
            dustArmed = true;
            holdShare = 1;
            swingShare = u;
            crouchRefused = false;
            outOfReach = 0;
            grounded = false;
            anchor = null;
            if (swingStart == null) swingStart = fallback;
            // Time left in the swing; for example, u 0.5, stance 0.6 and frequency 1 leave 0.2.
            double remaining = frequency > 0.001
                    ? (1 - u) * (1 - gait.stance()) / frequency
                    : 0;
            swingLeft = remaining;
            Vector3d center = surfaceVector(sub,
                    sub.logicalPose().transformPosition(
                            sub.getMassTracker().getCenterOfMass(),
                            new Vector3d()));
            Vector3d motion = surfaceVector(sub, body.getAngularVelocity())
                    .cross(new Vector3d(
                            hip.x - center.x, hip.y - center.y, hip.z - center.z))
                    .add(surfaceVector(sub, body.getLinearVelocity()));
            // Predicts the hip at touchdown: built legs use the commanded pace, model legs the
            // body's real motion, over the time left.
            Vec3 touchdownHip = blockBuilt()
                    ? hip.add(pace.x * remaining, 0, pace.z * remaining)
                    : hip.add(motion.x * remaining, 0, motion.z * remaining);
            if (blockBuilt() && brain != null) {
                touchdownHip = touchdownHip.add(0,
                        brain.hop(remaining) - brain.hop(0), 0);
            }
            long tick = level == null ? Long.MIN_VALUE : level.getGameTime();
            net.minecraft.world.phys.Vec3 candidate;
            if (tick != Long.MIN_VALUE && tick == candidateTick) {
                candidate = cachedCandidate;
            } else {
                // If no foothold fits at the predicted touchdown hip, it searches from the current
                // hip.
                candidate = findFoothold(sub, hip, travel.scale(stride / 2), touchdownHip);
                if (candidate == null) candidate = findFoothold(sub, hip, travel.scale(stride / 2));
                cachedCandidate = candidate;
                candidateTick = tick;
            }
            overGround = candidate != null;
            // Model legs always take the newest candidate. Built legs switch only when the landing
            // is missing or no longer standable.
            if (candidate != null
                    && (!blockBuilt() || swingEnd == null
                        || !standable(sub, touchdownHip, swingEnd))) {
                if (blockBuilt() && swingEnd != null) {
                    reportReplan(String.format(java.util.Locale.ROOT, "swing u=%.2f", u),
                            swingEnd, candidate, touchdownHip);
                }
                swingEnd = candidate;
            } else if (candidate != null && u < (blockBuilt() ? 0.35 : 0.6)
                    && candidate.distanceTo(swingEnd) > RETARGET) {
                swingEnd = Math.abs(candidate.y - swingEnd.y) > 0.3
                            ? candidate
                            : swingEnd.lerp(candidate, 1 - Math.exp(-6 * dt));
            }
            if (blockBuilt() && swingEnd != null) {
                crouchFor(sub, touchdownHip, swingEnd);
            }
            // Without any foothold, the foot aims half a stride ahead of the rest spot.
            if (swingEnd == null) {
                swingEnd = fallback.add(travel.scale(stride / 2));
                SideStep.Lane lane = lane(sub, hip);
                if (lane != null) swingEnd = lane.keep(swingEnd, touchdownHip);
            }

            double rise = swingEnd.y - swingStart.y;
            double lift = Math.max(brain == null ? LegConfig.STEP_HEIGHT.get()
                    : brain.stepLift(), 0.3);
            ChainRig fitted = chainRig();
            // Rigged legs lift at least `BUILT_LIFT` times reach, scaled by the gait; for example,
            // reach 4 gives 0.88 at a factor of 1.
            if (fitted != null) lift = Math.max(lift,
                    BUILT_LIFT * fitted.reach() * (brain == null ? 1
                    : BuiltGait.lift(stride, brain.fullStepLength(),
                        brain.builtRun())));
            double low = Math.min(swingStart.y, swingEnd.y);
            double top = fitted == null ? Double.NEGATIVE_INFINITY
                    : pathTop(sub, hip, swingStart, swingEnd);
            swingTop = top = Math.max(swingTop, top);
            double along = fitted != null
                    ? StepMotion.ovalAlong(u, rise) : StepMotion.along(u, rise);
            double base = swingStart.y + rise * StepMotion.up(u, rise);
            double y = base + (fitted != null ? StepMotion.ovalLift(u)
                    : StepMotion.lift(u)) * lift;
            // When the path rises more than 0.15 over the lower end, the foot clears the top by
            // `CLIMB_CLEARANCE`. The extra height eases in over the first 30% and out over the
            // last 20% of the swing, so at u 0.9 half of it remains.
            if (top > low + 0.15) {
                double hold = smooth(u / 0.3) * smooth((1 - u) / 0.2);
                y = Math.max(y, base + Math.max(0, top + CLIMB_CLEARANCE - base) * hold);
                along = StepMotion.swingTravel((u - 0.25) / 0.6);
            }
            Vec3 flat = swingStart.lerp(swingEnd, along);
            foot = new net.minecraft.world.phys.Vec3(flat.x, y, flat.z);
        }
        if (stance) {
            swingTop = Double.NEGATIVE_INFINITY;
        }
        wasStance = stance;
        if (foot == null) foot = fallback;
        // The final foot is kept above the surface under it before it is stored.
        foot = clearFootSurface(sub, hip, foot, FOOT_CLEARANCE);
        lastFoot = foot;
        visualFoot = localPoint(sub, foot).subtract(origin);
    }

    /**
     * Distance from the rest spot within which a settling foot stays in stance.
     */
    static final double SETTLE_DISTANCE = 0.35;

    private net.minecraft.world.phys.Vec3 lastFoot;

    /**
     * Full saves carry the branch settings. Client packets carry the marks, the branch marks and
     * the gyro values. InputVersion stays 0 until `tick` converts the facing.
     */
    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (yawControl != null) yawControl.synchronizeValue();
        super.write(tag, registries, clientPacket);
        if (copycat() && !shell.isEmpty()) tag.put("CopycatMaterial", shell.save(registries));
        tag.putDouble("PhaseOffset", phaseOffset);
        tag.putDouble("RideHeight", RIDE_HEIGHT);
        tag.putDouble("Cycle", cycle);
        tag.putDouble("FootX", visualFoot.x);
        tag.putDouble("FootY", visualFoot.y);
        tag.putDouble("FootZ", visualFoot.z);
        tag.putBoolean("Grounded", grounded);
        tag.putBoolean("Parked", parked);
        tag.putBoolean("Mirrored", mirrored);
        tag.putInt("GeometryVersion", 1);
        tag.putInt("InputVersion", legacyInput ? 0 : 1);
        tag.putDouble("MaxYaw", maxYaw);
        if (controllerFacing != null) tag.putInt("ControllerFacing",
                controllerFacing.get2DDataValue());
        tag.putInt("Group", groupIndex);
        tag.putDouble("ToeYaw", toeYaw);
        if (massStress > 0) {
            tag.putFloat("MassStress", massStress);
            tag.putDouble("LegLoad", legLoad);
            tag.putInt("LoadedLegs", loadedLegs);
        }
        if (!clientPacket) {
            ListTag data = saveBranches();
            if (data != null && !data.isEmpty()) tag.put("Branches", data);
        }
        if (clientPacket && blockBuilt() && chain != null && debugTarget != null) {
            putVec(tag, "DebugTarget", debugTarget);
            putVec(tag, "DebugFoot", debugFoot);
            putVec(tag, "DebugSole", debugSole);
            if (debugLanding != null) putVec(tag, "DebugLanding", debugLanding);
        }
        if (clientPacket && !branches.isEmpty()) {
            ListTag list = new ListTag();
            for (LegEntity leg : branches) {
                CompoundTag t = new CompoundTag();
                if (leg.chain != null && leg.debugTarget != null) {
                    putVec(t, "DebugTarget", leg.debugTarget);
                    putVec(t, "DebugFoot", leg.debugFoot);
                    putVec(t, "DebugSole", leg.debugSole);
                    if (leg.debugLanding != null) putVec(t, "DebugLanding", leg.debugLanding);
                }
                list.add(t);
            }
            tag.put("DebugBranches", list);
        }
        if (clientPacket) {
            tag.putInt("GyroMode", gyroMode);
            tag.putInt("GyroContacts", gyroContacts);
            tag.putDouble("GyroEffort", gyroEffort);
        }
    }

    /**
     * Writes a vector as a list of three doubles.
     */
    private static void putVec(CompoundTag tag, String key, net.minecraft.world.phys.Vec3 v) {
        ListTag list = new ListTag();
        for (double d : new double[]{v.x, v.y, v.z}) list.add(net.minecraft.nbt.DoubleTag.valueOf(d));
        tag.put(key, list);
    }

    /**
     * Returns null when the key is missing or the list does not hold three doubles.
     */
    private static net.minecraft.world.phys.Vec3 getVec(CompoundTag tag, String key) {
        if (!tag.contains(key, net.minecraft.nbt.Tag.TAG_LIST)) return null;
        ListTag l = tag.getList(key, net.minecraft.nbt.Tag.TAG_DOUBLE);
        return l.size() == 3 ? new net.minecraft.world.phys.Vec3(l.getDouble(0), l.getDouble(1), l.getDouble(2)) : null;
    }

    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        shell = copycat() ? ItemStack.parseOptional(registries, tag.getCompound("CopycatMaterial"))
                : ItemStack.EMPTY;
        // Phase and group are restored with the same rounding as `togglePhase`; a tag without
        // Group gets one from the phase.
        legacyInput = tag.getInt("InputVersion") < 1;
        phaseOffset = tag.getDouble("PhaseOffset") >= 0.25 ? 0.5 : 0;
        groupIndex = tag.contains("Group")
                ? Math.max(0, Math.min(3, tag.getInt("Group")))
                : phaseOffset == 0 ? 0 : 1;
        // Saved branch settings are applied at once to branches that exist, and kept for branches
        // made later.
        if (!clientPacket && tag.contains("Branches", net.minecraft.nbt.Tag.TAG_LIST)) {
            branchData = tag.getList("Branches", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < branches.size() && i < branchData.size(); i++) {
                branches.get(i).loadBranch(branchData.getCompound(i));
            }
        }
        toeYaw = getBlockState().getBlock() instanceof LegComputerBlock
                || !Double.isFinite(tag.getDouble("ToeYaw"))
                ? 0 : Mth.clamp(tag.getDouble("ToeYaw"), -90, 90);
        // An invalid saved limit falls back to the default.
        maxYaw = LegPose.validLimit(tag.getDouble("MaxYaw"))
                ? tag.getDouble("MaxYaw") : LegPose.DEFAULT_LIMIT;
        controllerFacing = tag.contains("ControllerFacing")
                ? Direction.from2DDataValue(tag.getInt("ControllerFacing"))
                : null;
        // A pending conversion takes the saved controller facing if present, or else the block's
        // FACING.
        legacyFacing = legacyInput
                ? controllerFacing == null ? getBlockState().getValue(LegBlock.FACING) : controllerFacing
                : null;
        cycle = tag.getDouble("Cycle");
        if (tag.contains("FootX")) visualFoot = new Vec3(tag.getDouble("FootX"), tag.getDouble("FootY"), tag.getDouble("FootZ"));
        hasVisualData = tag.contains("FootX");
        if (clientPacket) {
            debugTarget = getVec(tag, "DebugTarget");
            debugFoot = getVec(tag, "DebugFoot");
            debugSole = getVec(tag, "DebugSole");
            debugLanding = getVec(tag, "DebugLanding");
        }
        if (clientPacket) {
            var marks = new java.util.ArrayList<DebugMarks>();
            for (net.minecraft.nbt.Tag t : tag.getList("DebugBranches", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                net.minecraft.world.phys.Vec3 target = getVec(c, "DebugTarget");
                net.minecraft.world.phys.Vec3 foot = getVec(c, "DebugFoot");
                if (target != null && foot != null) {
                    marks.add(new DebugMarks(target, foot,
                            getVec(c, "DebugSole"), getVec(c, "DebugLanding")));
                }
            }
            debugBranches = List.copyOf(marks);
        }
        // Client packets retarget the foot smoother; other reads reset it.
        if (clientPacket && level != null && level.isClientSide) smoothing.target(visualFoot, level.getGameTime(), ClientConfig.footSmoothing());
        else smoothing.reset();
        grounded = tag.getBoolean("Grounded");
        parked = tag.getBoolean("Parked");
        mirrored = tag.getBoolean("Mirrored");
        massStress = tag.getFloat("MassStress");
        legLoad = tag.getDouble("LegLoad");
        loadedLegs = tag.getInt("LoadedLegs");
        gyroMode = clientPacket ? tag.getInt("GyroMode") : 0;
        gyroContacts = clientPacket ? tag.getInt("GyroContacts") : 0;
        gyroEffort = clientPacket ? tag.getDouble("GyroEffort") : 0;
        if (yawControl != null) yawControl.synchronizeValue();
    }

    /**
     * Splits stress into the computer's share, capped at `computerStress`, and an even share per
     * leg. For example, 300 SU with 100 for the computer over 4 legs shows 50 each. It then lists
     * phase letter, yaw, side, height, contact, parking and gyro state.
     */
    @Override public boolean addToGoggleTooltip(List<net.minecraft.network.chat.Component> tooltip, boolean sneaking) {
        super.addToGoggleTooltip(tooltip, sneaking);
        HoverTitle.add(tooltip, this);
        if (blockBuilt() && massStress > 0.0F) {
            double computer = Math.min(LegConfig.computerStress(), massStress);
            int legs = Math.max(1, loadedLegs);
            goggle(tooltip, net.minecraft.ChatFormatting.GOLD,
                    "tooltip.roboleg.leg_weight",
                    String.format(Locale.ROOT, "%.0f", legLoad));
            goggle(tooltip, net.minecraft.ChatFormatting.GRAY,
                    "tooltip.roboleg.leg_stress");
            goggle(tooltip, net.minecraft.ChatFormatting.GRAY,
                    "tooltip.roboleg.leg_stress_computer",
                    stressValue(computer));
            net.minecraft.network.chat.Component each = stressValue(
                    (massStress - computer) / legs);
            if (legs > 1) goggle(tooltip, net.minecraft.ChatFormatting.GRAY,
                    "tooltip.roboleg.leg_stress_legs", legs, each);
            else goggle(tooltip, net.minecraft.ChatFormatting.GRAY,
                    "tooltip.roboleg.leg_stress_leg", each);
            goggle(tooltip, net.minecraft.ChatFormatting.GRAY,
                    "tooltip.roboleg.leg_stress_total", stressValue(massStress));
            tooltip.add(net.minecraft.network.chat.Component.empty());
        }
        goggle(tooltip, net.minecraft.ChatFormatting.GRAY, "tooltip.roboleg.phase",
                net.minecraft.network.chat.Component.literal(
                        String.valueOf("ABCD".charAt(groupIndex)))
                        .withStyle(net.minecraft.ChatFormatting.WHITE));
        if (!(getBlockState().getBlock() instanceof LegComputerBlock)) {
            goggle(tooltip, net.minecraft.ChatFormatting.GRAY, "tooltip.roboleg.yaw",
                    String.format(Locale.ROOT, "%+.0f", toeYaw));
        }
        goggle(tooltip, net.minecraft.ChatFormatting.GRAY,
                mirrored ? "tooltip.roboleg.left" : "tooltip.roboleg.right");
        if (!blockBuilt()) {
            goggle(tooltip, net.minecraft.ChatFormatting.GRAY, "tooltip.roboleg.height",
                    String.format(Locale.ROOT, "%.1f", RIDE_HEIGHT));
        }
        goggle(tooltip, net.minecraft.ChatFormatting.GRAY,
                grounded ? "tooltip.roboleg.grounded" : "tooltip.roboleg.air");
        if (parked) goggle(tooltip, net.minecraft.ChatFormatting.GRAY, "tooltip.roboleg.parked");
        goggle(tooltip, net.minecraft.ChatFormatting.GRAY, "tooltip.roboleg.gyro." + gyroMode,
                gyroContacts, String.format(Locale.ROOT, "%.1f", gyroEffort));
        return true;
    }

    /**
     * Indents each line by four spaces and colours the translated text.
     */
    private static void goggle(List<net.minecraft.network.chat.Component> tooltip,
                               net.minecraft.ChatFormatting color, String key, Object... values) {
        tooltip.add(net.minecraft.network.chat.Component.literal("    ")
                .append(net.minecraft.network.chat.Component.translatable(key, values)
                        .withStyle(color)));
    }

    private static net.minecraft.network.chat.Component stressValue(double stress) {
        return net.minecraft.network.chat.Component.literal(
                        String.format(Locale.ROOT, "%.0f SU", stress))
                .withStyle(net.minecraft.ChatFormatting.AQUA);
    }

    /**
     * Grows the box by 5 blocks, so feet far from the block still render.
     */
    public net.minecraft.world.phys.AABB getRenderBoundingBox() {
        return new net.minecraft.world.phys.AABB(worldPosition).inflate(5);
    }
}

/*
 * Builds the walker server configuration as one NeoForge ModConfigSpec in a static initializer and
 * exposes each setting as a public static value handle. The builder nests sections with push and
 * pop, so a key's path in the file is its section path plus its name, for example
 * engine.cooling.engineWaterMbPerTick. Five boolean migration markers sit at the top level. When
 * the spec's loading event reaches loading(...), each marker that is still false has its values
 * moved off retired defaults, is set and is saved. The stress readers return spec defaults until
 * the spec is loaded.
 */
package dev.vellator.roboleg;

import java.util.Set;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server configuration for the walkers.
 *
 * <p>Three groups:
 * <ul>
 *   <li>{@code legs} — power, suspension, movement, terrain, jump, gait and stabilization.
 *   <li>{@code laser} — water cooling for emitting lasers.
 *   <li>{@code engine} — engine cooling and fuel.
 * </ul>
 *
 * <p>One-time migration markers sit at the top level and are applied when the
 * spec loads.
 */
public final class LegConfig {
    /**
     * Assigned once at the end of the static block by build(); the readers below use isLoaded() on
     * it, and the migrations call save() on it.
     */
    public static final ModConfigSpec SPEC;

    // Migration markers that are not meant to be shown for editing.
    public static final Set<String> HIDDEN_KEYS = Set.of(
            "engineCoolingUpgrade0128", "engineWaterUpgrade0160", "engineHeatUpgrade0157",
            "searchHeightUpgrade028", "builtStressUpgrade0320");

    // --- engine: cooling and fuel ---
    public static final ModConfigSpec.DoubleValue ENGINE_WATER;
    /**
     * Migration marker that moves engineWaterMbPerTick from 1.0 to 0.25. Its default is false, so
     * a freshly created file runs the check once; since the new default 0.125 matches neither old
     * value, only the marker flips to true.
     */
    public static final ModConfigSpec.BooleanValue ENGINE_COOLING_UPGRADE;
    /**
     * Migration marker for engineOverheatSeconds, from 60 to 30; false until loading(...) has run
     * its check once.
     */
    public static final ModConfigSpec.BooleanValue ENGINE_HEAT_UPGRADE;
    /**
     * Migration marker for the second water step, from 0.25 to 0.125; it must be checked after
     * ENGINE_COOLING_UPGRADE so that both steps can apply in sequence.
     */
    public static final ModConfigSpec.BooleanValue ENGINE_WATER_UPGRADE;
    /**
     * Seconds of dry running from cold to overheat; migrated from 60 to 30 only if the stored
     * value is exactly 60.
     */
    public static final ModConfigSpec.DoubleValue ENGINE_HEAT_SECONDS;
    public static final ModConfigSpec.DoubleValue ENGINE_COOL_SECONDS;
    public static final ModConfigSpec.DoubleValue ENGINE_COMPRESSION;

    // --- laser: water cooling ---
    public static final ModConfigSpec.IntValue LASER_WATER_NORMAL;
    /**
     * Wide (3x3) mode water per emitting tick; its default of 10 is double the 1x1 default and its
     * ceiling of 200 is double 100.
     */
    public static final ModConfigSpec.IntValue LASER_WATER_WIDE;

    // --- power: stress per RPM ---
    public static final ModConfigSpec.DoubleValue COMPUTER_STRESS;
    /**
     * Per-leg base stress for block-built legs; together with the per-mass rate and the cap, it is
     * read through the fallback readers at the bottom.
     */
    public static final ModConfigSpec.DoubleValue BUILT_BASE_STRESS;
    public static final ModConfigSpec.DoubleValue BUILT_STRESS_PER_MASS;
    public static final ModConfigSpec.DoubleValue BUILT_MAX_STRESS;
    /**
     * Marker for the built-leg stress doubling; upgradeBuiltStress returns at once when it is
     * true.
     */
    public static final ModConfigSpec.BooleanValue BUILT_STRESS_UPGRADE;
    /**
     * Stress per RPM for each Advanced Mechanical Leg, stored under legs.power.stressImpact.
     */
    public static final ModConfigSpec.DoubleValue STRESS;

    // --- suspension: per-foot spring support ---------------------------------------
    public static final ModConfigSpec.DoubleValue MAX_FORCE;
    public static final ModConfigSpec.DoubleValue SPRING;
    public static final ModConfigSpec.DoubleValue DAMPING;

    // --- movement model: lateral drive + ground traction ----------------------------
    public static final ModConfigSpec.DoubleValue FRICTION;
    // --- virtual gyro: chassis attitude ---------------------
    public static final ModConfigSpec.BooleanValue GYRO_ENABLED;
    public static final ModConfigSpec.DoubleValue GYRO_STRENGTH;
    public static final ModConfigSpec.DoubleValue GYRO_DAMPING;
    public static final ModConfigSpec.DoubleValue GYRO_YAW_STRENGTH;
    public static final ModConfigSpec.DoubleValue GYRO_YAW_DAMPING;
    public static final ModConfigSpec.DoubleValue GYRO_MAX_ACCELERATION;
    public static final ModConfigSpec.DoubleValue GYRO_MAX_TORQUE;
    public static final ModConfigSpec.DoubleValue GYRO_INTEGRAL;
    public static final ModConfigSpec.DoubleValue GYRO_PARKING_BOOST;
    public static final ModConfigSpec.BooleanValue GYRO_LEVEL_ASSIST;

    public static final ModConfigSpec.DoubleValue WALK_SPEED_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue MAX_WALK_SPEED;
    public static final ModConfigSpec.DoubleValue TURN_SPEED_MULTIPLIER;

    // --- movement model: stepping, gait, and jump ------------------------------
    public static final ModConfigSpec.DoubleValue STEP_LENGTH;
    public static final ModConfigSpec.DoubleValue STEP_HEIGHT;
    public static final ModConfigSpec.DoubleValue RUN_BOUNCE;
    public static final ModConfigSpec.BooleanValue DYNAMIC_GAIT;
    public static final ModConfigSpec.DoubleValue SWING_FRACTION;
    public static final ModConfigSpec.DoubleValue FOOT_SPEED;
    public static final ModConfigSpec.DoubleValue PELVIS_YAW;
    public static final ModConfigSpec.DoubleValue PELVIS_ROLL;
    public static final ModConfigSpec.DoubleValue LEG_WEIGHT;
    public static final ModConfigSpec.BooleanValue STEP_WAIT;
    public static final ModConfigSpec.BooleanValue GYRO_WALKING_ASSIST;
    public static final ModConfigSpec.DoubleValue DRIVE_ACCELERATION;
    public static final ModConfigSpec.DoubleValue DRIVE_RESPONSE;
    public static final ModConfigSpec.DoubleValue MAX_STEP_HEIGHT;
    public static final ModConfigSpec.DoubleValue JUMP_CHARGE_TIME;
    public static final ModConfigSpec.DoubleValue JUMP_SPEED;
    public static final ModConfigSpec.DoubleValue JUMP_CROUCH;
    public static final ModConfigSpec.DoubleValue JUMP_LEAP;

    /**
     * Marker for the search height migration; once true, upgradeSearchHeight leaves maxStepHeight
     * alone.
     */
    public static final ModConfigSpec.BooleanValue SEARCH_HEIGHT_UPGRADED;

    static {
        // Each push below must be matched by a pop before build(). Otherwise, keys defined later
        // would land in the wrong section and change their paths in the file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Each section gets its own translation key, so config screens can label the section as
        // well as its values.
        b.translation("config.roboleg.server.engine").push("engine");
        b.translation("config.roboleg.server.engine.cooling").push("cooling");
        // Per running engine module. The default of 0.125 mB per tick at 20 ticks per second is
        // 2.5 mB/s per module.
        ENGINE_WATER = b.translation("config.roboleg.server.engine.cooling.engineWaterMbPerTick")
                .comment("Cooling water mB per running engine module per tick; fractional amounts are preserved (0.25 = 5 mB/s).")
                .defineInRange("engineWaterMbPerTick", 0.125, 0.01, 50.0);
        // Lower bound 5 s and upper bound 600 s; the migration target of 30 lies inside this
        // range.
        ENGINE_HEAT_SECONDS = b.translation("config.roboleg.server.engine.cooling.engineOverheatSeconds")
                .comment("Dry running time from cold to overheat, seconds.")
                .defineInRange("engineOverheatSeconds", 30.0, 5.0, 600.0);
        ENGINE_COOL_SECONDS = b.translation("config.roboleg.server.engine.cooling.engineCooldownSeconds")
                .comment("Time to lose a full heat bar without water, seconds; restart at 25%.")
                .defineInRange("engineCooldownSeconds", 30.0, 5.0, 300.0);
        // Closes engine.cooling so that fuel becomes a sibling under engine.
        b.pop();
        b.translation("config.roboleg.server.engine.fuel").push("fuel");
        // Given as a fraction: the default 0.25 is a quarter less consumption, and the ceiling of
        // 0.9 keeps the reduction below the full amount.
        ENGINE_COMPRESSION = b.translation("config.roboleg.server.engine.fuel.engineCompressorFuelSaving")
                .comment("Fuel consumption reduction with one aligned front intake compressor.")
                .defineInRange("engineCompressorFuelSaving", 0.25, 0.0, 0.9);
        // Two pops return the builder to the top level, so the five markers that follow have no
        // section prefix.
        b.pop(); b.pop();
        // Top-level marker keys appear exactly in HIDDEN_KEYS, which lists all five of them.
        ENGINE_COOLING_UPGRADE = b.translation("config.roboleg.server.engineCoolingUpgrade0128")
                .comment("One-time 0.2.128 migration of the former 1 mB/tick default to 0.25 mB/tick.")
                .define("engineCoolingUpgrade0128", false);
        // Pairs with the cooling marker: a file still at 1.0 becomes 0.25 through the first step
        // and 0.125 through this one, within the same load.
        ENGINE_WATER_UPGRADE = b.translation("config.roboleg.server.engineWaterUpgrade0160")
                .comment("One-time 0.2.160 migration of the former 0.25 mB/tick default to 0.125 mB/tick.")
                .define("engineWaterUpgrade0160", false);
        ENGINE_HEAT_UPGRADE = b.translation("config.roboleg.server.engineHeatUpgrade0157")
                .comment("One-time 0.2.157 migration of the former 60 s overheat default to 30 s (engines overheat twice as fast).")
                .define("engineHeatUpgrade0157", false);
        // A fresh file starts this marker at false as well, so the first load always runs
        // upgradeSearchHeight and saves.
        SEARCH_HEIGHT_UPGRADED = b.translation("config.roboleg.server.searchHeightUpgrade028")
                .comment("One-time 0.2.8 migration to the requested 3-block search height; leave true after upgrade.")
                .define("searchHeightUpgrade028", false);
        BUILT_STRESS_UPGRADE = b.translation("config.roboleg.server.builtStressUpgrade0320")
                .comment("One-time 0.2.320 migration doubling the former defaults of block-built leg stress.")
                .define("builtStressUpgrade0320", false);
        // Laser section, with one cooling subsection; both are popped after the two water keys.
        b.translation("config.roboleg.server.laser").push("laser");
        b.translation("config.roboleg.server.laser.cooling").push("cooling");
        // Integer mB. The default of 5 per tick at 20 ticks per second is 100 mB/s while the laser
        // emits.
        LASER_WATER_NORMAL = b.translation("config.roboleg.server.laser.cooling.laserWaterNormalMbPerTick")
                .comment("Water mB consumed per emitting laser tick in 1x1 mode (20 ticks/second). "
                        + "Water prevents new heat; no consumption while warming or idle.")
                .defineInRange("laserWaterNormalMbPerTick", 5, 1, 100);
        LASER_WATER_WIDE = b.translation("config.roboleg.server.laser.cooling.laserWaterWideMbPerTick")
                .comment("Water mB consumed per emitting laser tick in 3x3 mode.")
                .defineInRange("laserWaterWideMbPerTick", 10, 1, 200);
        // Back to the top level before the legs tree opens.
        b.pop(); b.pop();

        // The legs section holds every remaining key and is closed by the second of the two pops
        // just before build().
        b.translation("config.roboleg.server.legs").push("legs");
        b.translation("config.roboleg.server.legs.power").push("power");
        // Range 1 to 1024 stress units per RPM; the default is 32.
        STRESS = b.translation("config.roboleg.server.legs.power.stressImpact")
                .comment("Create stress units per RPM per Advanced Mechanical Leg. Restart the world after changing.")
                .defineInRange("stressImpact", 32.0, 1.0, 1024.0);
        // A lower bound of 0 lets the Leg Computer add nothing of its own.
        COMPUTER_STRESS = b.translation("config.roboleg.server.legs.power.computerStress")
                .comment("Stress units per RPM the Leg Computer takes itself, on top of its legs.")
                .defineInRange("computerStress", 16.0, 0.0, 1024.0);
        // The default of 8 is the doubled value that upgradeBuiltStress writes in place of 4.
        BUILT_BASE_STRESS = b.translation("config.roboleg.server.legs.power.builtBaseStress")
                .comment("Block-built legs (Leg Computer): stress units per RPM each leg takes before its weight.")
                .defineInRange("builtBaseStress", 8.0, 0.0, 1024.0);
        // Example: a leg carrying 100 mass units adds 0.2 × 100 = 20 on top of the base of 8. The
        // default of 0.2 replaces the retired 0.1.
        BUILT_STRESS_PER_MASS = b.translation("config.roboleg.server.legs.power.builtStressPerMass")
                .comment("Added stress units per RPM for each unit of mass on a leg: its share of the machine plus its own segments. The total moves in steps of 4.")
                .defineInRange("builtStressPerMass", 0.2, 0.0, 16.0);
        // The lower bound of 4 keeps the cap from reaching 0; the default of 512 is the doubled
        // 256.
        BUILT_MAX_STRESS = b.translation("config.roboleg.server.legs.power.builtMaxStress")
                .comment("Most stress units per RPM one block-built leg can take.")
                .defineInRange("builtMaxStress", 512.0, 4.0, 4096.0);
        b.pop();

        b.translation("config.roboleg.server.legs.suspension").push("suspension");
        // Newtons per planted leg, from 100 up to ten million.
        MAX_FORCE = b.translation("config.roboleg.server.legs.suspension.maxSupportForce")
                .comment("Maximum vertical support force per planted leg, N.")
                .defineInRange("maxSupportForce", 120000.0, 100.0, 1.0e7);
        // A per-mass value, so its effect does not grow with the machine's mass alone.
        SPRING = b.translation("config.roboleg.server.legs.suspension.springStiffness")
                .comment("Vertical stiffness per effective contact mass, s^-2.")
                .defineInRange("springStiffness", 100.0, 1.0, 400.0);
        // Zero is allowed, which means no vertical damping.
        DAMPING = b.translation("config.roboleg.server.legs.suspension.springDamping")
                .comment("Vertical damping, s^-1. Angular damping is bounded by contact count and physics timestep.")
                .defineInRange("springDamping", 20.0, 0.0, 100.0);
        b.pop();
        b.translation("config.roboleg.server.legs.movement").push("movement");
        // The default of 1.25 lets horizontal traction exceed the vertical support; the ceiling is
        // twice the support.
        FRICTION = b.translation("config.roboleg.server.legs.movement.traction")
                .comment("Maximum horizontal traction as a fraction of vertical support.")
                .defineInRange("traction", 1.25, 0.0, 2.0);
        // Example: 12 blocks/s² against 1.25 traction gives the requested acceleration, before the
        // terrain limit applies.
        DRIVE_ACCELERATION = b.translation("config.roboleg.server.legs.movement.driveAcceleration")
                .comment("Horizontal drive acceleration before the terrain traction limit, blocks/s^2.")
                .defineInRange("driveAcceleration", 12.0, 1.0, 30.0);
        // Has no description string; it only sets a range of 1 to 30 with a default of 10.
        DRIVE_RESPONSE = b.translation("config.roboleg.server.legs.movement.driveResponse")
                .defineInRange("driveResponse", 10.0, 1.0, 30.0);
        WALK_SPEED_MULTIPLIER = b.translation("config.roboleg.server.legs.movement.walkSpeedMultiplier")
                .comment("Synchronizer travel speed multiplier; 8 = 4.8 blocks/s requested at 64 RPM.")
                .defineInRange("walkSpeedMultiplier", 8.0, 0.25, 12.0);
        // Has no description string. The default of 10.8 lies below the range ceiling of 12.
        MAX_WALK_SPEED = b.translation("config.roboleg.server.legs.movement.maxWalkSpeed")
                .defineInRange("maxWalkSpeed", 10.8, 0.5, 12.0);
        // Range 0.25 to 3, default 1.6.
        TURN_SPEED_MULTIPLIER = b.translation("config.roboleg.server.legs.movement.turnSpeedMultiplier")
                .comment("A/D turning speed multiplier relative to the original controller.")
                .defineInRange("turnSpeedMultiplier", 1.6, 0.25, 3.0);
        b.pop();

        // Ledge reach: search ceiling above the chassis; walls and trees are rejected.
        b.translation("config.roboleg.server.legs.terrain").push("terrain");
        // The upper bound and the default are both 3.0, so no stored value can exceed the height
        // that upgradeSearchHeight writes.
        MAX_STEP_HEIGHT = b.translation("config.roboleg.server.legs.terrain.maxStepHeight")
                .comment("Search ceiling above the current chassis/last support baseline, blocks; walls/tree trunks are rejected.")
                .defineInRange("maxStepHeight", 3.0, 0.25, 3.0);
        b.pop();

        // Jumping: held charge, launch speed, sideways leap and crouch depth.
        b.translation("config.roboleg.server.legs.jump").push("jump");
        // Range 0.25 to 2 seconds of held key.
        JUMP_CHARGE_TIME = b.translation("config.roboleg.server.legs.jump.jumpChargeTime")
                .comment("Seconds the jump key is held before the machine leaps.")
                .defineInRange("jumpChargeTime", 1.0, 0.25, 2.0);
        // Range 4 to 25 blocks/s upward.
        JUMP_SPEED = b.translation("config.roboleg.server.legs.jump.jumpSpeed")
                .comment("Upward launch speed, blocks/s.")
                .defineInRange("jumpSpeed", 14.0, 4.0, 25.0);
        // With the defaults, 0.5 × 14 = 7 blocks/s sideways.
        JUMP_LEAP = b.translation("config.roboleg.server.legs.jump.jumpLeap")
                .comment("Sideways launch speed, as a share of the jump speed, toward the held W/A/S/D or strafe keys; 0 always jumps straight up.")
                .defineInRange("jumpLeap", 0.5, 0.0, 1.0);
        // Has no description string; the depth is bounded between 0.15 and 0.75.
        JUMP_CROUCH = b.translation("config.roboleg.server.legs.jump.jumpCrouchDepth")
                .defineInRange("jumpCrouchDepth", 0.65, 0.15, 0.75);
        b.pop();

        b.translation("config.roboleg.server.legs.gait").push("gait");
        // A plain boolean; the stride, lift and bounce values below are described as base values
        // that this option scales.
        DYNAMIC_GAIT = b.translation("config.roboleg.server.legs.gait.dynamicGait")
                .comment("Adapt stride, clearance and springy running to actual chassis speed.")
                .define("dynamicGait", true);
        // Zero switches the bounce off, and the ceiling is 0.2 blocks.
        RUN_BOUNCE = b.translation("config.roboleg.server.legs.gait.runBounceHeight")
                .comment("Fast gait suspension oscillation amplitude in blocks; 0 disables body bounce.")
                .defineInRange("runBounceHeight", 0.10, 0.0, 0.2);
        // The range is 0.4 to 3.6; the default of 2.4 is given at the 4.8 blocks/s reference
        // speed.
        STEP_LENGTH = b.translation("config.roboleg.server.legs.gait.stepLength")
                .comment("Base planted-foot travel at 4.8 blocks/s. Dynamic gait scales it within each leg's reach.")
                .defineInRange("stepLength", 2.4, 0.4, 3.6);
        STEP_HEIGHT = b.translation("config.roboleg.server.legs.gait.stepHeight")
                .comment("Base foot lift during swing at 4.8 blocks/s; dynamic gait scales it with speed.")
                .defineInRange("stepHeight", 0.45, 0.1, 1.2);
        // The ceiling of 0.4 keeps each foot in swing for less than half of the cycle.
        SWING_FRACTION = b.translation("config.roboleg.server.legs.gait.swingFraction")
                .comment("Fraction of the walking cycle spent lifting/carrying/planting each foot. Higher = deliberate high steps.")
                .defineInRange("swingFraction", 0.35, 0.15, 0.4);
        // Zero removes the limit instead of stopping the foot.
        FOOT_SPEED = b.translation("config.roboleg.server.legs.gait.footSpeed")
                .comment("Least top speed of a block-built foot carried to its next foothold, blocks/s; a faster hip shaft and a longer leg raise it. 0 = no limit.")
                .defineInRange("footSpeed", 6.0, 0.0, 40.0);
        STEP_WAIT = b.translation("config.roboleg.server.legs.gait.stepWait")
                .comment("A block-built machine slows its gait and hull while a foot lags behind its step, so it walks step by step.")
                .define("stepWait", true);
        // Degrees, from 0 to 45; the default is 15.
        PELVIS_YAW = b.translation("config.roboleg.server.legs.gait.pelvisYaw")
                .comment("Most degrees a block-built pelvis turns to bring forward the side whose foot is ahead, reached when it is a whole step ahead. 0 = the pelvis stays straight.")
                .defineInRange("pelvisYaw", 15.0, 0.0, 45.0);
        // Given as a share: the default of 0.35 means up to 35% slower for heavy legs, with a cap
        // of 60%.
        LEG_WEIGHT = b.translation("config.roboleg.server.legs.gait.legWeightSlowdown")
                .comment("Legs built of blocks weigh on the pace together with the hull. This is the most a walker loses on top of that for legs heavy beside its hull, as a share. 0 = leg mass does not slow it at all.")
                .defineInRange("legWeightSlowdown", 0.35, 0.0, 0.6);
        // The only gait range with negative values, from −30 to 30 degrees.
        PELVIS_ROLL = b.translation("config.roboleg.server.legs.gait.pelvisRoll")
                .comment("Most degrees a block-built pelvis tilts to raise the side whose foot is higher, reached at a full step lift; negative lowers that side. 0 = the pelvis stays level.")
                .defineInRange("pelvisRoll", 8.0, -30.0, 30.0);
        b.pop();
        // Stabilization holds the gyro settings and is the last subsection under legs.
        b.translation("config.roboleg.server.legs.stabilization").push("stabilization");
        // Listed before gyroEnabled, which keeps its position in the section.
        GYRO_WALKING_ASSIST = b.translation("config.roboleg.server.legs.stabilization.gyroWalkingAssist")
                .comment("Additional roll torque while walking, following the planted-foot terrain plane. Never forces a walking pose.")
                .define("gyroWalkingAssist", true);
        GYRO_ENABLED = b.translation("config.roboleg.server.legs.stabilization.gyroEnabled")
                .comment("Built-in virtual gyro: levels roll/pitch and holds heading while at least two powered feet touch terrain.")
                .define("gyroEnabled", true);
        // Has no description string. Its bound is the int literal 0, widened to 0.0, so strength
        // may be zero.
        GYRO_STRENGTH = b.translation("config.roboleg.server.legs.stabilization.gyroStrength")
                .defineInRange("gyroStrength", 14.0, 0, 100.0);
        GYRO_DAMPING = b.translation("config.roboleg.server.legs.stabilization.gyroDamping")
                .defineInRange("gyroDamping", 7.0, 0, 40.0);
        GYRO_INTEGRAL = b.translation("config.roboleg.server.legs.stabilization.gyroIntegral")
                .comment("Slow integral attitude trim: removes steady roll/pitch from uneven suspension loading.")
                .defineInRange("gyroIntegral", 20.0, 0.0, 100.0);
        GYRO_PARKING_BOOST = b.translation("config.roboleg.server.legs.stabilization.gyroParkingBoost")
                .comment("Extra levelling authority while parked; gyroMaxTorque still applies.")
                .defineInRange("gyroParkingBoost", 4.0, 1.0, 8.0);
        GYRO_LEVEL_ASSIST = b.translation("config.roboleg.server.legs.stabilization.gyroLevelAssist")
                .comment("Gentle artificial roll/pitch levelling on the ground while parked; never active in the air.")
                .define("gyroLevelAssist", true);
        // The yaw gain and damping have no descriptions; they share the 0 lower bound of the roll
        // and pitch pair.
        GYRO_YAW_STRENGTH = b.translation("config.roboleg.server.legs.stabilization.gyroYawStrength")
                .defineInRange("gyroYawStrength", 8.0, 0, 100.0);
        GYRO_YAW_DAMPING = b.translation("config.roboleg.server.legs.stabilization.gyroYawDamping")
                .defineInRange("gyroYawDamping", 8.0, 0, 40.0);
        // Radians per second squared, from 0.1 to 40.
        GYRO_MAX_ACCELERATION = b.translation("config.roboleg.server.legs.stabilization.gyroMaxAngularAcceleration")
                .comment("Limit of gyro angular acceleration, radians/s^2.")
                .defineInRange("gyroMaxAngularAcceleration", 6.0, 0.1, 40.0);
        // One ceiling per chassis, from 1 to one million.
        GYRO_MAX_TORQUE = b.translation("config.roboleg.server.legs.stabilization.gyroMaxTorque")
                .comment("Absolute torque ceiling for one chassis gyro; more legs do not multiply its strength.")
                .defineInRange("gyroMaxTorque", 5000.0, 1.0, 1.0e6);
        // Closes stabilization.
        b.pop();
        // Closes legs; the builder is back at the top level, which build() needs.
        b.pop();
        // After this line, every handle above is non-null and belongs to SPEC.
        SPEC = b.build();
    }

    /**
     * Unlike the other migrations, this one overwrites any current maxStepHeight with 3.0 instead
     * of checking for an old default. It is package-private, and the marker makes any later call a
     * no-op.
     */
    static void upgradeSearchHeight() {
        if (!SEARCH_HEIGHT_UPGRADED.get()) {
            MAX_STEP_HEIGHT.set(3.0);
            SEARCH_HEIGHT_UPGRADED.set(true);
            SPEC.save();
        }
    }

    /**
     * One-time migration doubling the former defaults of block-built leg stress.
     * Only values still at the old defaults are changed; values set by hand are
     * left alone, and the marker keeps the migration from running again.
     */
    private static void upgradeBuiltStress() {
        // A set marker ends the method before any value is compared or any save happens.
        if (BUILT_STRESS_UPGRADE.get()) return;
        // Exact comparison: only the precise old default is replaced, so 4.5 or 3.9 stays as it
        // is.
        if (BUILT_BASE_STRESS.get() == 4.0) BUILT_BASE_STRESS.set(8.0);
        if (BUILT_STRESS_PER_MASS.get() == 0.1) BUILT_STRESS_PER_MASS.set(0.2);
        if (BUILT_MAX_STRESS.get() == 256.0) BUILT_MAX_STRESS.set(512.0);
        // The marker is set even when none of the three values matched, so hand-tuned files are
        // checked only once.
        BUILT_STRESS_UPGRADE.set(true);
        SPEC.save();
    }

    /** Runs the one-time migrations when this spec is loaded. */
    public static void loading(ModConfigEvent.Loading event) {
        // The loading event carries whichever config was loaded, and the identity comparison
        // restricts the migrations to this spec.
        if (event.getConfig().getSpec() == SPEC) {
            upgradeSearchHeight();
            upgradeBuiltStress();
            // Runs before the water marker: a stored 1.0 becomes 0.25 here, and the check at the
            // water step then sees 0.25 and halves it to 0.125.
            if (!ENGINE_COOLING_UPGRADE.get()) {
                if (ENGINE_WATER.get() == 1.0) ENGINE_WATER.set(0.25);
                ENGINE_COOLING_UPGRADE.set(true);
                SPEC.save();
            }
            // Only an exact 60 changes to 30. The marker and the save follow either way, so the
            // check never repeats.
            if (!ENGINE_HEAT_UPGRADE.get()) {
                if (ENGINE_HEAT_SECONDS.get() == 60.0) ENGINE_HEAT_SECONDS.set(30.0);
                ENGINE_HEAT_UPGRADE.set(true);
                SPEC.save();
            }
            // Also catches files whose value was 0.25 before loading. A file set by hand to 0.25
            // is halved as well, because the check compares values only.
            if (!ENGINE_WATER_UPGRADE.get()) {
                if (ENGINE_WATER.get() == 0.25) ENGINE_WATER.set(0.125);
                ENGINE_WATER_UPGRADE.set(true);
                SPEC.save();
            }
        }
    }

    // All readers fall back to spec defaults when the spec is not loaded.

    /** Stress units per RPM of one Advanced Mechanical Leg. */
    static float stressPerRpm() {
        // Before loading, returns the default. For example, 32.0 becomes 32.0f. The value is
        // narrowed to float in both cases.
        return (float) (SPEC.isLoaded() ? (double) STRESS.get() : STRESS.getDefault());
    }

    /**
     * Same fallback as stressPerRpm; the default of 16 is returned before loading.
     */
    static float computerStress() {
        return (float) (SPEC.isLoaded() ? (double) COMPUTER_STRESS.get() : COMPUTER_STRESS.getDefault());
    }

    /**
     * Returns 8.0f before loading, so callers get the current default and never the retired 4.
     */
    static float builtBaseStress() {
        return (float) (SPEC.isLoaded() ? (double) BUILT_BASE_STRESS.get() : BUILT_BASE_STRESS.getDefault());
    }

    /**
     * Kept as a double. Before loading it returns 0.2.
     */
    static double builtStressPerMass() {
        return SPEC.isLoaded() ? BUILT_STRESS_PER_MASS.get() : BUILT_STRESS_PER_MASS.getDefault();
    }

    /**
     * Kept as a double; 512 before loading.
     */
    static double builtMaxStress() {
        return SPEC.isLoaded() ? BUILT_MAX_STRESS.get() : BUILT_MAX_STRESS.getDefault();
    }

    /**
     * Private and empty, so the class serves only as a holder for its static state.
     */
    private LegConfig() {
    }
}

/*
 * Exercises the flight modules inside the running game harness: hover pods that cushion a hull
 * above ground, ornithopter wings that flap and fold, the synchronizer's altitude hold and its
 * flight settings. Static helpers place motors and stone floors and assemble blocks into physics
 * sub-levels. craft() then finds each block entity again at its new place inside the sub-level's
 * plot. Tests act through Game.tick, Game.click and the shared InputConstants.HELD key set. That
 * set, the client controls and the open screen are static state shared by all tests, so letGo
 * resets them after each one.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity;
import dev.eriksonn.aeronautics.index.AeroSoundEvents;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Jobs 23-25: hover pods, ornithopter wings, altitude hold and flight settings. */
class FlightJobTest {
    /** A creative motor at pos, its shaft toward the given side, turning at rpm. */
    static BlockPos motor(BlockPos pos, Direction shaft, int rpm) {
        // The cast assumes setBlockAndUpdate has just created a creative motor block entity at
        // pos; the speed is written straight into generatedSpeed.value.
        Game.level().setBlockAndUpdate(pos, AllBlocks.CREATIVE_MOTOR.get().defaultBlockState().setValue(CreativeMotorBlock.FACING, shaft));
        ((CreativeMotorBlockEntity) Game.level().getBlockEntity(pos)).generatedSpeed.value = rpm;
        return pos;
    }

    /**
     * Lays stone on a size by size square at the corner's height, covering x and z offsets 0 to
     * size-1; a size of 0 places nothing.
     */
    static void floor(BlockPos corner, int size) {
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++) Game.level().setBlockAndUpdate(corner.offset(x, 0, z), Blocks.STONE.defaultBlockState());
    }

    /** A fresh area with a wide stone floor at its height. */
    static BlockPos floored() {
        BlockPos at = Game.area();
        // Starting at -15 with size 31 covers offsets -15 to +15, so the floor is centred on the
        // returned position.
        floor(at.offset(-15, 0, -15), 31);
        return at;
    }

    /** Assembles the blocks into a sub-level, as Simulated's physics assembler does. */
    static ServerSubLevel assemble(BlockPos origin, List<BlockPos> blocks) {
        // Hands the listed blocks to the level's sub-level container, with origin as the assembly
        // point.
        return SubLevelContainer.getContainer(Game.level()).assemble(origin, blocks);
    }

    /**
     * A hull: a motor under a bottom-shaft synchronizer at the centre, and a module on each listed side,
     * each driven by its own motor and placed with its item; wings get three sails in front.
     */
    record Craft<T extends BlockEntity>(ServerSubLevel sub, List<T> modules, SynchronizerEntity brain) {}

    /**
     * The cast is unchecked because the block entity type follows from the module item at run
     * time, not from T.
     */
    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> Craft<T> craft(BlockPos centre, int rpm, ItemLike module, List<Direction> sides) {
        // The centre motor always turns at 64 RPM; only the side motors use the rpm argument.
        motor(centre, Direction.UP, 64);
        BlockPos sync = Game.place(RoboLeg.SYNC_C_ITEM.get(), centre, Direction.UP);
        List<BlockPos> blocks = new ArrayList<>(List.of(centre, sync));
        List<BlockPos> placed = new ArrayList<>();
        for (Direction d : sides) {
            // Each side motor sits next to the centre with its shaft facing outward along d, and
            // the module is placed against that motor's d face.
            BlockPos m = motor(centre.relative(d), d, rpm);
            BlockPos at = Game.place(module, m, d);
            blocks.add(m);
            blocks.add(at);
            placed.add(at);
            // Only ornithopter bearings get sails: three blocks in a row beyond the bearing along
            // d, all assembled with the hull.
            if (module == RoboLeg.ORNITHOPTER_ITEM.get())
                for (int i = 1; i <= 3; i++) {
                    Game.level().setBlockAndUpdate(at.relative(d, i), AllBlocks.SAIL.get().defaultBlockState());
                    blocks.add(at.relative(d, i));
                }
        }
        // After assembly the blocks live in the sub-level's plot, so the world positions collected
        // above no longer address them.
        ServerSubLevel sub = assemble(centre, blocks);
        Game.tick(1);
        List<T> entities = new ArrayList<>();
        // Maps world positions into the plot. For example, if the plot centre at centre's height
        // were (1000, 66, 1000) and centre were (0, 66, 0), the offset would be (1000, 0, 1000),
        // and a pod at (1, 66, 0) would be found at (1001, 66, 1000).
        BlockPos offset = sub.getPlot().center(centre.getY()).subtract(centre);
        for (BlockPos p : placed) entities.add((T) Game.level().getBlockEntity(p.offset(offset)));
        // The player is placed four blocks south of the craft's world centre, not in the plot.
        Game.player().setPos(Vec3.atCenterOf(centre).add(0, 0, 4));
        return new Craft<>(sub, entities, (SynchronizerEntity) Game.level().getBlockEntity(sync.offset(offset)));
    }

    static Craft<HoverEntity> hoverCraft(BlockPos centre, int rpm) {
        // Modules come back in this side order, north, east, south, west, which the first hover
        // test relies on.
        return craft(centre, rpm, RoboLeg.HOVER_ITEM.get(), List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
    }

    /** A mirrored pair of wings, east and west. */
    static Craft<OrnithopterBearingEntity> ornithopter(BlockPos centre, int rpm) {
        return craft(centre, rpm, RoboLeg.ORNITHOPTER_ITEM.get(), List.of(Direction.EAST, Direction.WEST));
    }

    /** Links a module to the synchronizer with the switching key: the controller first, then the module. */
    static void link(SynchronizerEntity brain, BlockEntity module) {
        // One stack serves both clicks, so anything the first click records on it is still there
        // for the second.
        ItemStack key = new ItemStack(RoboLeg.SWITCHING_KEY.get());
        Game.click(brain.getBlockPos(), Direction.UP, key, false);
        Game.click(module.getBlockPos(), Direction.UP, key, false);
    }

    /** The player takes control with an empty hand; the client's controls then report the held keys. */
    static void pilot(SynchronizerEntity brain, Integer... keys) {
        // A non-sneaking click with an empty hand on the synchronizer is how the player takes
        // control.
        Game.click(brain.getBlockPos(), Direction.UP, ItemStack.EMPTY, false);
        hold(keys);
    }

    /**
     * Replaces the whole held set rather than adding to it; hold() with no keys releases
     * everything.
     */
    static void hold(Integer... keys) {
        InputConstants.HELD.clear();
        InputConstants.HELD.addAll(List.of(keys));
    }

    /**
     * HELD, the client controls and the current screen outlive a test, so clearing them here keeps
     * one test's input and screen from leaking into the next.
     */
    @AfterEach
    void letGo() {
        InputConstants.HELD.clear();
        ClientControls.stop(true);
        Minecraft.getInstance().setScreen(null);
    }

    static Vec3 position(ServerSubLevel sub) {
        // Reads the logical pose, which on the server holds the sub-level's current world
        // position.
        var p = sub.logicalPose().position();
        return new Vec3(p.x(), p.y(), p.z());
    }

    static double speed(ServerSubLevel sub) {
        // Horizontal speed only: Math.hypot over x and z ignores vertical velocity, so falling or
        // climbing does not count.
        var v = sub.getPhysicsHandle().getLinearVelocity();
        return Math.hypot(v.x(), v.z());
    }

    @Nested
    class Hover {
        @Test
        void podsLiftATiltedHullToTheirCushionAndLevelIt() {
            // Uses a floored area so the pods have ground to push against.
            BlockPos at = floored();
            Craft<HoverEntity> craft = hoverCraft(at.offset(0, 2, 0), 32);
            // Sides were N, E, S, W, and each pod faces opposite to its side, back toward its
            // motor.
            assertEquals(List.of(Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST),
                    craft.modules().stream().map(pod -> pod.getBlockState().getValue(HoverBlock.FACING)).toList(),
                    "each pod faces back at the motor it was placed against");
            // JOML's rotateX takes radians, so this tips the hull about 14 degrees about X before
            // the pods act.
            craft.sub().logicalPose().orientation().rotateX(0.25);
            double start = position(craft.sub()).y;
            Game.tick(120);
            HoverEntity pod = craft.modules().get(0);
            assertTrue(position(craft.sub()).y > start + 1, "the cushion lifts the hull");
            // The gap must lie strictly between the minimum gap and the reach of the default gap,
            // so the hull floats rather than resting on the floor or drifting out of range.
            assertTrue(pod.lastGap > HoverEntity.MIN_GAP && pod.lastGap < HoverEntity.reach(HoverEntity.DEFAULT_GAP), "rides on the cushion: " + pod.lastGap);
            assertEquals(0, craft.sub().getPhysicsHandle().getLinearVelocity().y(), 0.05, "and holds there");
            // The hull's transformed up vector must be vertical again within 1e-3, so the pods
            // have undone the tilt.
            assertEquals(1, craft.sub().logicalPose().transformNormal(new Vec3(0, 1, 0)).y, 1e-3, "levelled");

            // Sneaking shows the status line, and so does a plain right-click while no controller is linked.
            for (boolean sneak : new boolean[] {true, false}) {
                Game.player().messages.clear();
                Game.click(pod.getBlockPos(), Direction.UP, ItemStack.EMPTY, sneak);
                // Locale.ROOT keeps a dot as the decimal mark. For example, a gap of 1.234 and a
                // load of 0.456 would read "Gap 1.2 / 2.0 blocks, 32 RPM, load 46%".
                assertEquals(String.format(Locale.ROOT, "Gap %.1f / 2.0 blocks, 32 RPM, load %d%%", pod.lastGap, Math.round(pod.lastLoad * 100)), Game.lastMessage());
            }
        }

        @Test
        void thePilotsKeysTiltTheJetsToDriveAndBrake() {
            BlockPos at = floored();
            Craft<HoverEntity> craft = hoverCraft(at.offset(0, 2, 0), 32);
            // Lets the hull settle on its cushion before the pods are linked and piloted.
            Game.tick(40);
            for (HoverEntity pod : craft.modules()) link(craft.brain(), pod);
            // The synchronizer's facing as a unit vector; the dot product below turns the hull's
            // displacement into distance travelled along it.
            Vec3 nose = Vec3.atLowerCornerOf(craft.brain().getBlockState().getValue(SynchronizerBlock.FACING).getNormal());
            Vec3 before = position(craft.sub());
            pilot(craft.brain(), 87);
            Game.tick(30);
            HoverEntity pod = craft.modules().get(0);
            // jetX and jetZ are the jet's horizontal tilt, so their magnitude must leave zero by
            // more than 0.05 once key 87 is held.
            assertNotEquals(0, Math.hypot(pod.jetX, pod.jetZ), 0.05, "the jet swings to drive");
            double driven = position(craft.sub()).subtract(before).dot(nose);
            assertTrue(driven > 1, "moved along the synchronizer's nose: " + driven);
            double cruising = speed(craft.sub());
            // Replacing the held set releases key 87 while key 341 is held, so no drive input
            // works against the brake.
            hold(341);
            Game.tick(30);
            // Horizontal speed must fall below a third of its cruising value within 30 ticks.
            assertTrue(speed(craft.sub()) < cruising / 3, "the brake key stops it: " + cruising + " -> " + speed(craft.sub()));

            // With a controller, a right-click on the pod opens the controller's settings.
            Game.click(pod.getBlockPos(), Direction.UP, ItemStack.EMPTY, false);
            assertInstanceOf(ClientSynchronizer.SettingsScreen.class, Minecraft.getInstance().screen);
        }

        @Test
        void theCushionPushesBackOnASubLevelBelow() {
            // No floored() here: the only ground is a 9 by 9 deck that becomes a sub-level of its
            // own.
            BlockPos at = Game.area();
            List<BlockPos> deck = new ArrayList<>();
            for (int x = -4; x <= 4; x++)
                for (int z = -4; z <= 4; z++) deck.add(at.offset(x, 0, z));
            // Stone is laid on exactly the deck positions, -4 to +4 on x and z, before they are
            // assembled.
            floor(at.offset(-4, 0, -4), 9);
            ServerSubLevel ground = assemble(at, deck);
            hoverCraft(at.offset(0, 2, 0), 32);
            Game.tick(10);
            // Speed after 11 ticks of free fall at 20 ticks per second: the 10 ticks above plus
            // the one inside craft(), giving -5.3955. The deck must fall at least 0.5 faster than
            // that, so the cushion pushed it.
            double freeFall = -9.81 * 11 / 20.0;
            assertTrue(ground.getPhysicsHandle().getLinearVelocity().y() < freeFall - 0.5,
                    "pushed down beyond its own fall: " + ground.getPhysicsHandle().getLinearVelocity().y());
        }
    }

    /** A motor, an ornithopter bearing placed against it with its item, and a row of sails in front. */
    static OrnithopterBearingEntity wing(BlockPos motorPos, Direction out, int rpm, int sails) {
        motor(motorPos, out, rpm);
        // The bearing is placed against the motor's out face, and the sails continue in a row
        // beyond it.
        BlockPos bearing = Game.place(RoboLeg.ORNITHOPTER_ITEM.get(), motorPos, out);
        for (int i = 1; i <= sails; i++)
            Game.level().setBlockAndUpdate(bearing.relative(out, i), AllBlocks.SAIL.get().defaultBlockState());
        return (OrnithopterBearingEntity) Game.level().getBlockEntity(bearing);
    }

    /** Where the contraption puts the wing's tip, a block offset along the wing, relative to the anchor. */
    static Vec3 tip(OrnithopterBearingEntity wing, Direction out) {
        // Rotates a point three blocks along out by the contraption's current rotation at partial
        // tick 1; its length stays 3, which the wing test checks.
        return wing.getMovedContraption().applyRotation(Vec3.atLowerCornerOf(out.getNormal()).scale(3), 1);
    }

    @Nested
    class Wings {
        @Test
        void rightClickAssemblesTheSailsWhichFlapAtTheStrokeAndSideTheValueBoxesSet() {
            // Ten blocks above the area with no floor, so the wings flap in open air.
            BlockPos at = Game.area().offset(0, 10, 0);
            OrnithopterBearingEntity left = wing(at, Direction.EAST, 40, 3);
            // The second wing sits six blocks south and also points east, so the phase setting
            // alone makes it beat against the first.
            OrnithopterBearingEntity right = wing(at.offset(0, 0, 6), Direction.EAST, 40, 3);
            for (OrnithopterBearingEntity w : List.of(left, right)) Game.click(w.getBlockPos(), Direction.UP, ItemStack.EMPTY, false);
            Game.tick(1);
            assertTrue(left.isRunning());
            // Once assembled, the sails have left the world, so the block next to the bearing is
            // air.
            assertTrue(Game.state(left.getBlockPos().relative(Direction.EAST)).isAir(), "the sails went into the contraption");
            assertEquals(3, left.totalSailPower);
            assertEquals(0, left.foldCruiseProgress(), "no cruise fold at rest");

            var player = Game.player();
            // Both wings get box value 20, which the asserts below read back as a 20 degree
            // stroke.
            left.amplitudeControl.setValueSettings(player, new ValueSettingsBehaviour.ValueSettings(0, 20), false);
            right.amplitudeControl.setValueSettings(player, new ValueSettingsBehaviour.ValueSettings(0, 20), false);
            // Phase box value 1 on the right wing is what makes its tip height mirror the left's.
            right.phaseControl.setValueSettings(player, new ValueSettingsBehaviour.ValueSettings(0, 1), false);
            // Sixty ticks let the beat reach its full stroke before sampling.
            Game.tick(60);
            // The extremes start at 0 and are tracked over 20 ticks, which the asserts treat as
            // enough to cover both sides of the beat.
            double highest = 0, lowest = 0;
            for (int i = 0; i < 20; i++) {
                Game.tick(1);
                Vec3 a = tip(left, Direction.EAST), b = tip(right, Direction.EAST);
                highest = Math.max(highest, a.y);
                lowest = Math.min(lowest, a.y);
                assertEquals(-a.y, b.y, 1e-3, "the right wing beats opposite the left");
                assertEquals(3, a.length(), 1e-3, "the wing keeps its length");
            }
            // Turns the tip's height on an arm of length 3 into an angle. For example, a highest
            // value of 1.026 gives asin(0.342), about 20 degrees.
            assertEquals(20, Math.toDegrees(Math.asin(highest / 3)), 1.5, "up to the stroke, never round");
            assertEquals(20, Math.toDegrees(Math.asin(-lowest / 3)), 1.5);

            // The assertion below expects yaw box value 45 to turn the tip 15 degrees.
            left.yawControl.setValueSettings(player, new ValueSettingsBehaviour.ValueSettings(0, 45), false);
            Game.tick(1);
            Vec3 swung = tip(left, Direction.EAST);
            // Negating z makes the angle grow as the tip swings from east toward north, the -z
            // direction.
            assertEquals(15, Math.toDegrees(Math.atan2(-swung.z, swung.x)), 0.5, "the yaw box turns the wing");
        }

        /** A pair of wings on a hull tilted 30 degrees about X; returns the hull's velocity after some ticks. */
        Vec3 liftOfATiltedPair(int tiltLimitBox) {
            Craft<OrnithopterBearingEntity> craft = ornithopter(Game.area().offset(0, 10, 0), 40);
            // JOML takes radians, so the degrees are converted first.
            craft.sub().logicalPose().orientation().rotateX(Math.toRadians(30));
            for (OrnithopterBearingEntity wing : craft.modules()) {
                // The tilt limit is set before the click assembles the wing.
                wing.tiltControl.setValueSettings(Game.player(), new ValueSettingsBehaviour.ValueSettings(0, tiltLimitBox), false);
                Game.click(wing.getBlockPos(), Direction.UP, ItemStack.EMPTY, false);
            }
            Game.tick(10);
            var v = craft.sub().getPhysicsHandle().getLinearVelocity();
            return new Vec3(v.x(), v.y(), v.z());
        }

        @Test
        void onASubLevelTheWingLiftsAlongItsTiltWithinTheTiltLimit() {
            // Going by the assertion messages, box value 0 means a 10 degree tilt limit and 35
            // means 45 degrees.
            Vec3 held = liftOfATiltedPair(0), free = liftOfATiltedPair(35);
            assertTrue(held.y > 0 && free.y > 0, "lifts against gravity");
            // The 30 degree hull tilt is past a 10 degree limit, so the lift keeps a forward z
            // part; with a 45 degree limit, z must fall below a quarter of that.
            assertTrue(held.z > 0.5, "a 10 degree limit leaves the lift leaning with the hull: " + held);
            assertTrue(Math.abs(free.z) < held.z / 4, "a 45 degree limit stands the lift upright: " + free);
        }

        /** An ornithopter whose wings are linked to its synchronizer, assembled, and piloted. */
        Craft<OrnithopterBearingEntity> piloted(int rpm) {
            // The wings are linked before the clicks assemble them, so they start bound to the
            // synchronizer.
            Craft<OrnithopterBearingEntity> craft = ornithopter(Game.area().offset(0, 10, 0), rpm);
            for (OrnithopterBearingEntity wing : craft.modules()) {
                link(craft.brain(), wing);
                Game.click(wing.getBlockPos(), Direction.UP, ItemStack.EMPTY, false);
            }
            // Takes control holding no keys, so wing power starts at zero.
            pilot(craft.brain());
            Game.tick(1);
            return craft;
        }

        @Test
        void liftKeysPowerTheWingsTheFoldKeyFoldsThemAndCruiseFoldFollowsSpeed() {
            Craft<OrnithopterBearingEntity> craft = piloted(40);
            OrnithopterBearingEntity wing = craft.modules().get(0);
            CreativeMotorBlockEntity motor = (CreativeMotorBlockEntity) Game.level().getBlockEntity(wing.getBlockPos().relative(Direction.WEST));
            // Bound wings take their stroke from the synchronizer's power, which is still zero.
            assertEquals(0, wing.effectiveAmplitude(), "bound wings start without power");
            hold(32);
            Game.tick(20);
            hold();
            Game.tick(40);
            // After 20 ticks of key 32 and 40 ticks with it released, power must still be 0.5;
            // releasing the key leaves power where it stopped.
            assertEquals(0.5, craft.brain().wingPower, 1e-3, "20 ticks of lift key give half power");
            // The goggle line below shows a 35 degree box, so half power expects a stroke near
            // 17.5 degrees, within 0.2.
            assertEquals(wing.amplitude * 0.5, wing.effectiveAmplitude(), 0.2, "the stroke follows the power");
            assertEquals(1, wing.foldCruiseProgress(), 1e-6, "the hull moves fast, so the cruise fold is in");
            float stress = wing.calculateStressApplied();
            // The motor's stress must equal the wing's stress times the motor's 40 RPM, within 2.
            assertEquals(stress * 40, motor.stress, 2, "the wing's stress reaches its network");

            List<Component> goggles = new ArrayList<>();
            wing.addToGoggleTooltip(goggles, false);
            // The goggle lines carry a four-space indent, and the stroke line repeats the
            // half-power stroke of 17.5 out of 35 degrees.
            assertEquals(List.of("    Ornithopter Wing", "    Sail power: 3, 1.00 Hz", "    Stroke: 17.5° of 35°",
                    "    Side: Left, tilt limit 45°", "    Yaw: 0°", "    Stress: " + Math.round(motor.stress) + " SU"),
                    goggles.stream().map(Component::getString).toList());

            // Holding key 86 for two ticks sets wingsFolded on the synchronizer.
            hold(86);
            Game.tick(2);
            hold();
            assertTrue(craft.brain().wingsFolded);
            // Stress drops to zero on the tick the fold starts, before the fold motion finishes.
            assertEquals(0, motor.stress, "a folding wing frees its stress at once");
            // Fifteen more ticks are enough for foldingProgress to reach 1.
            Game.tick(15);
            assertEquals(1, wing.foldingProgress(), 1e-6);
            assertEquals(0, wing.effectiveAmplitude());
            // Folded, the contraption lists all three sails as lift providers, each with its own
            // upward normal.
            var sails = wing.getMovedContraption().sable$liftProviders();
            assertEquals(3, sails.size(), "folded, the sails lift as plain sails");
            sails.values().forEach(sail -> assertEquals(new Vec3(0, 1, 0), sail.normal(), "with their own normals"));
            assertEquals(0, craft.modules().get(1).effectiveAmplitude());
        }

        @Test
        void foldedWingsGlideWhereTheSameHullWithoutWingsFalls() {
            // Builds a second hull and clears its sails. The wing positions are already plot
            // positions, so the removals hit the assembled hull and leave it wingless.
            Craft<OrnithopterBearingEntity> bare = ornithopter(Game.area().offset(0, 10, 0), 40);
            for (OrnithopterBearingEntity wing : bare.modules())
                for (int i = 1; i <= 3; i++)
                    Game.level().setBlockAndUpdate(wing.getBlockPos().relative(wing.getBlockState().getValue(OrnithopterBearingBlock.FACING), i), Blocks.AIR.defaultBlockState());
            Craft<OrnithopterBearingEntity> craft = piloted(40);
            hold(86);
            Game.tick(2);
            hold();
            Game.tick(15);
            assertEquals(1, craft.modules().get(0).foldingProgress(), 1e-6);
            // Vertical velocities are taken once folding is done, and changes over the next 20
            // ticks are compared against them.
            double folded = craft.sub().getPhysicsHandle().getLinearVelocity().y(), wingless = bare.sub().getPhysicsHandle().getLinearVelocity().y();
            Game.tick(20);
            double fell = bare.sub().getPhysicsHandle().getLinearVelocity().y() - wingless;
            double glided = craft.sub().getPhysicsHandle().getLinearVelocity().y() - folded;
            // Twenty ticks of gravity at 9.81 divided by 20 per tick add exactly -9.81 to the
            // wingless hull's speed.
            assertEquals(-9.81, fell, 1e-6, "without wings the hull falls freely");
            // The folded hull must lose less than half that, so glided must exceed -4.905.
            assertTrue(glided > fell / 2, "the folded sails hold the fall back: " + glided);
        }
    }

    @Nested
    class Altitude {
        @Test
        void holdKeyHoldsTheTargetWhichTheLiftKeysStep() {
            // Wings is an inner class, so a fresh instance tied to this test lends its piloted
            // helper.
            Craft<OrnithopterBearingEntity> craft = new Wings().piloted(40);
            SynchronizerEntity brain = craft.brain();
            hold(32);
            // Eighteen ticks of key 32 raise wing power, so the hull is climbing when the hold is
            // engaged.
            Game.tick(18);
            // Key 72 toggles altitudeHolding on, taking the current height as its target.
            hold(72);
            Game.tick(2);
            assertTrue(brain.altitudeHolding);
            assertEquals(brain.worldPosition().y, brain.altitudeTarget, 1, "holds the height it had");
            double first = brain.altitudeTarget;
            hold(32);
            Game.tick(4);
            hold();
            // Four ticks of key 32 while holding must raise the target by more than 0 and at most
            // 2 blocks.
            assertTrue(brain.altitudeTarget > first && brain.altitudeTarget <= first + 2, "the lift key steps the target: " + brain.altitudeTarget);
            // 400 ticks to settle, then 120 ticks of samples: the mean offset must stay within 0.3
            // and the worst offset under 0.75.
            Game.tick(400);
            double sum = 0, worst = 0;
            for (int i = 0; i < 120; i++) {
                Game.tick(1);
                double off = brain.worldPosition().y - brain.altitudeTarget;
                sum += off;
                worst = Math.max(worst, Math.abs(off));
            }
            assertEquals(0, sum / 120, 0.3, "the regulator holds the hull at the target");
            assertTrue(worst < 0.75, "and settles there: " + worst);
            // Pressing key 72 again turns the hold off.
            hold(72);
            Game.tick(2);
            assertFalse(brain.altitudeHolding, "the key lets go again");
        }

        @Test
        void flightSettingsChangeResponseTimeAutoBrakeAndAutoAmplitude() {
            Craft<OrnithopterBearingEntity> craft = ornithopter(Game.area().offset(0, 10, 0), 40);
            SynchronizerEntity brain = craft.brain();
            link(brain, craft.modules().get(0));
            // A sneaking click with an empty hand on the synchronizer opens its settings screen,
            // whose data carries the session used below.
            Game.click(brain.getBlockPos(), Direction.UP, ItemStack.EMPTY, true);
            var screen = assertInstanceOf(ClientSynchronizer.SettingsScreen.class, Minecraft.getInstance().screen);
            // A random UUID does not match the screen's session, so the server keeps its defaults:
            // auto amplitude and auto brake on, with a 400 ms response.
            PacketDistributor.sendToServer(new SyncPackets.FlightConfigure(brain.getBlockPos(), UUID.randomUUID(), false, 1000, false));
            assertTrue(brain.autoAmplitude && brain.autoBrake && brain.flightResponseMs == 400, "a stale session is refused");
            // With the screen's own session, the same request turns both flags off and sets a 1000
            // ms response.
            PacketDistributor.sendToServer(new SyncPackets.FlightConfigure(brain.getBlockPos(), screen.data.session(), false, 1000, false));
            assertFalse(brain.autoAmplitude);
            assertFalse(brain.autoBrake);
            assertFalse(brain.hoverBraking(), "no braking on its own without auto-brake");
            Minecraft.getInstance().setScreen(null);
            pilot(brain, 87);
            Game.tick(10);
            // Ten ticks is 500 ms at 20 ticks per second, half of the 1000 ms response, so axis 0
            // must be above 0 but no higher than 0.5.
            assertTrue(brain.flightAxis(0) > 0 && brain.flightAxis(0) <= 0.5, "a 1000 ms response eases the axis in: " + brain.flightAxis(0));
        }
    }

    /**
     * Sums the drawn counts of every render type whose string form contains the given name, so one
     * name can match several render types.
     */
    static int drawn(String renderType) {
        return Minecraft.getInstance().renderBuffers().bufferSource().drawn.entrySet().stream()
                .filter(e -> e.getKey().toString().contains(renderType)).mapToInt(Map.Entry::getValue).sum();
    }

    /** One frame, with the drawn counts cleared first. */
    static void render() {
        Minecraft mc = Minecraft.getInstance();
        // Clearing the counts first makes drawn() report this frame only.
        mc.renderBuffers().bufferSource().drawn.clear();
        mc.gameRenderer.render(mc.getTimer());
    }

    @Nested
    class Client {
        @Test
        void hoverLoopFollowsEffortNearbyTheRendererDrawsPodAndJetAndCloudsRiseWhereTheJetMeetsTheGround() {
            BlockPos at = floored();
            Craft<HoverEntity> craft = hoverCraft(at.offset(0, 2, 0), 32);
            Game.tick(60);
            Minecraft mc = Minecraft.getInstance();
            // Moves the client player three blocks up and six south of the craft, within the
            // loop's hearing range.
            mc.player.setPos(Vec3.atCenterOf(at).add(0, 3, 6));
            // Reads the client's copy of the pod at the same position.
            HoverEntity pod = (HoverEntity) mc.level.getBlockEntity(craft.modules().get(0).getBlockPos());
            // Clearing the particles leaves only those spawned in the next 30 ticks to check.
            mc.level.particles.clear();
            Game.tick(30);

            // The loop is found by sound location and by x matching the pod's network centre,
            // which tells this pod's loop from the others'.
            var loop = mc.getSoundManager().played.stream()
                    .filter(sound -> sound.getSound().getLocation().equals(RoboLeg.HOVER_LOOP.get().getLocation())
                            && sound.getX() == ModuleNetwork.center(pod).x).findFirst().orElseThrow();
            assertTrue(mc.getSoundManager().isActive(loop));
            float effort = pod.effort(1);
            assertTrue(effort > 0, "the pod works to hold the hull");
            // Volume is 0.14 times (0.45 + 0.55 times effort). For example, an effort of 0.5 gives
            // 0.14 times 0.725, about 0.1015.
            assertEquals(0.14 * (0.45 + 0.55 * effort), ((AbstractSoundInstance) loop).getVolume(), 0.01, "loudness follows effort at full speed");

            var clouds = mc.level.particles.stream().filter(p -> p.particle() == ParticleTypes.CLOUD).toList();
            assertFalse(clouds.isEmpty());
            // Clouds sit 1.08 above the floor's base, just over the top face of the stone floor.
            for (var cloud : clouds) assertEquals(at.getY() + 1.08, cloud.y(), 1e-6, "on the ground under the jet");

            render();
            assertTrue(drawn("hover_engine") > 0 && drawn("hover_connector") > 0, "the posed pod");
            assertTrue(drawn("roboleg_hover_air") > 0, "its air jet");

            // Thirty blocks south puts the player beyond the 24-block range the message names.
            mc.player.setPos(Vec3.atCenterOf(at).add(0, 3, 30));
            Game.tick(2);
            assertFalse(mc.getSoundManager().isActive(loop), "silent beyond 24 blocks");
        }
    
        @Test
        void wingSoundPlaysWhileFlappingAndTheBearingAndItsAfterimagesDraw() {
            BlockPos at = Game.area().offset(0, 10, 0);
            // Runs the motor at the configured minimum trail RPM, so afterimages are drawn.
            OrnithopterBearingEntity wing = wing(at, Direction.EAST, ClientConfig.trailMinRpm(), 3);
            Game.click(wing.getBlockPos(), Direction.UP, ItemStack.EMPTY, false);
            Game.tick(20);
            Minecraft mc = Minecraft.getInstance();
            BlockPos pos = wing.getBlockPos();
            // Builds a client contraption entity from the server wing's contraption and points it
            // at the bearing, so the client bearing can pick it up.
            var contraption = new PropellerBearingContraptionEntity(PropellerBearingContraptionEntity.TYPE, mc.level);
            contraption.setContraption(wing.getMovedContraption().getContraption());
            contraption.setControllerPos(pos);
            mc.level.addFreshEntity(contraption);
            mc.player.setPos(Vec3.atCenterOf(pos).add(0, 0, 6));
            Game.tick(20);
            OrnithopterBearingEntity seen = (OrnithopterBearingEntity) mc.level.getBlockEntity(pos);
            assertSame(contraption, seen.getMovedContraption(), "the client's contraption joins its bearing");

            var loop = mc.getSoundManager().played.stream()
                    .filter(sound -> sound.getSound() == AeroSoundEvents.PROPELLER_SMALL_LOOP.event() && sound.getX() == pos.getX() + 0.5)
                    .findFirst().orElseThrow();
            assertTrue(mc.getSoundManager().isActive(loop) && ((AbstractSoundInstance) loop).getVolume() > 0);

            render();
            assertTrue(drawn("ornithopter_bearing") > 0, "the bearing");
            // A trail shows what the wing swept lately, which is nothing at the one moment of a beat it sweeps back
            // over the same angle: a few frames of the beat show it.
            int afterimages = drawn("roboleg_wing_copy") + drawn("roboleg_wing_afterimage");
            // Renders up to four more frames and stops as soon as any copy or afterimage is drawn.
            for (int frame = 0; frame < 4 && afterimages == 0; frame++) {
                Game.tick(1);
                render();
                afterimages = drawn("roboleg_wing_copy") + drawn("roboleg_wing_afterimage");
            }
            assertTrue(afterimages > 0, "its afterimages");

            PoseStack stack = new PoseStack();
            contraption.applyLocalTransforms(stack, 1);
            // The point three blocks out along x, shifted to its block centre, drawn through the
            // contraption's local transform.
            var corner = stack.last().pose().transformPosition(new Vector3f(3.5f, 0.5f, 0.5f));
            // The expected point comes from the client bearing's own wing rotation, shifted by the
            // same half block; only the y values are compared.
            var expected = seen.wingRotation(1).transform(new Vector3f(3, 0, 0)).add(0.5f, 0.5f, 0.5f);
            assertEquals(expected.y, corner.y, 1e-4, "the contraption is drawn with the wing's rotation");

            ((CreativeMotorBlockEntity) Game.level().getBlockEntity(at)).generatedSpeed.setValue(0);
            Game.tick(3);
            assertFalse(mc.getSoundManager().isActive(loop), "silent once the wing stops");
        }
    }

    @Nested
    class Rules {
        @Test
        void trimEvensTheMomentsOfUnevenArmsAndLeavesAOneSidedAxisAlone() {
            // Arms at x -1 and x 2 with equal weights: scales of 1 and 0.5 make the moments equal,
            // since 1×1 equals 2×0.5.
            double[] scales = WingFlight.trim(new Vector3d[] {new Vector3d(-1, 0, 0), new Vector3d(2, 0, 0)}, new double[] {1, 1});
            assertEquals(1, scales[0], 1e-3);
            assertEquals(0.5, scales[1], 1e-3, "the farther wing does half the work");
            // Both arms lie on the same side along z, so there is nothing to balance and the
            // scales stay at 1.
            assertArrayEquals(new double[] {1, 1},
                    WingFlight.trim(new Vector3d[] {new Vector3d(0, 0, 1), new Vector3d(0, 0, 3)}, new double[] {1, 1}), 1e-9);
            // Zero weights give zero scales.
            assertArrayEquals(new double[] {0, 0},
                    WingFlight.trim(new Vector3d[] {new Vector3d(-1, 0, 0), new Vector3d(1, 0, 0)}, new double[] {0, 0}));
        }

        @Test
        void cruiseFoldStartsFastEndsSlowAndEasesInTwentyTicks() {
            // Cruise engages at 1.5 but not at 1.4, stays on above 0.75, and drops at 0.75 or on
            // NaN speed, so the two thresholds differ.
            assertFalse(FoldedWingControl.cruise(false, 1.4));
            assertTrue(FoldedWingControl.cruise(false, 1.5));
            assertTrue(FoldedWingControl.cruise(true, 0.8), "keeps cruising above 0.75");
            assertFalse(FoldedWingControl.cruise(true, 0.75));
            assertFalse(FoldedWingControl.cruise(true, Double.NaN));
            float blend = 0;
            // Nineteen steps leave the blend short of 1 and the twentieth reaches it, matching the
            // twenty-tick ease.
            for (int i = 0; i < 19; i++) blend = FoldedWingControl.advance(blend, true);
            assertTrue(blend < 1);
            assertEquals(1, FoldedWingControl.advance(blend, true), 1e-6);
        }

        @Test
        void theJetMeetsWaterAboveTheGroundAndAStoppedPodGivesNoCushion() {
            BlockPos at = Game.area();
            Game.level().setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
            Game.level().setBlockAndUpdate(at.offset(0, 1, 0), Blocks.WATER.defaultBlockState());
            // Scans the column at the block's centre from four above the stone down to one below
            // it; water above the stone should stop the scan at the water's surface.
            Vec3 surface = HoverEntity.cushionSurface(Game.level(), at.getX() + 0.5, at.getZ() + 0.5, at.getY() + 4, at.getY() - 1);
            float water = Game.level().getFluidState(at.offset(0, 1, 0)).getHeight(Game.level(), at.offset(0, 1, 0));
            // The expected surface is the water block's base, one above the stone, plus the
            // fluid's own height.
            assertEquals(at.getY() + 1 + water, surface.y, 1e-6);

            BlockPos dry = Game.area();
            floor(dry.offset(-5, 0, -5), 11);
            // Pods given 0 RPM: the test expects them to give no cushion.
            Craft<HoverEntity> craft = hoverCraft(dry.offset(0, 2, 0), 0);
            double before = craft.sub().getPhysicsHandle().getLinearVelocity().y();
            Game.tick(10);
            // A lastGap of -1 marks a pod that found no cushion.
            assertEquals(-1, craft.modules().get(0).lastGap);
            // Over 10 ticks gravity adds 9.81 × 10 / 20 = -4.905, within 1e-6, so the stopped pods
            // hold nothing back.
            assertEquals(-9.81 * 10 / 20, craft.sub().getPhysicsHandle().getLinearVelocity().y() - before, 1e-6, "it falls freely");
        }
    }
}

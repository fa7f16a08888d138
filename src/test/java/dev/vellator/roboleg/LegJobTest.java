/*
 * Builds working machines in a live game world through the `Game` helper and checks how they
 * behave. Each test places stone, engines, casings and leg blocks, assembles them into a Sable
 * body, and binds the legs to a synchronizer with the switching key. It then ticks the server
 * while holding GLFW keys through the shared `InputConstants.HELD` set, and asserts on leg
 * entities, poses, sounds, particles and drawn vertices. Two pieces of static state are shared
 * between tests: `restore`, which is filled before each test and replayed after it, and `HELD`,
 * which every piloting test empties and leaves with Escape in a `finally`. After assembly, blocks
 * are reached only through `plot`, because their world positions no longer hold them.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.lwjgl.glfw.GLFW;

/** Jobs 11-18: the legs, placed, built, walking under a synchronizer, weighed, heard, shelled, levelled and shown. */
class LegJobTest {
    /**
     * World height of the floor's top face: `ground` lays stone at `FLOOR - 1`, and foot, hip,
     * sound and support heights are all measured against this value.
     */
    static final double FLOOR = 66;
    private static final List<Runnable> restore = new ArrayList<>();

    /** The players are put back where they stood and looked, and the client forgets the copies a test gave it. */
    @BeforeEach
    void keepPlayers() {
        // Both the server player from `Game` and the client's own player are captured, because
        // tests move them separately.
        for (net.minecraft.world.entity.Entity player : List.of(Game.player(), net.minecraft.client.Minecraft.getInstance().player)) {
            Vec3 at = player.position();
            float yaw = player.getYRot(), pitch = player.getXRot();
            // Position and angles are read now into locals, so later moves during the test cannot
            // change what gets put back.
            restore.add(() -> player.moveTo(at.x, at.y, at.z, yaw, pitch));
        }
    }

    @AfterEach
    void putPlayersBack() {
        // JUnit also runs these outer hooks around every `@Nested` test. Clearing after replay
        // means each test restores only the players it recorded.
        restore.forEach(Runnable::run);
        restore.clear();
    }

    /** An engine the player builds: a controller hung under a casing, three modules toward {@code back}, fuel and water. */
    static void engine(BlockPos controller, Direction back, List<BlockPos> hull) {
        // The casing directly above gives the controller a face to be placed against; clicking its
        // lower face puts the controller at `controller`.
        Game.level().setBlockAndUpdate(controller.above(), AllBlocks.ANDESITE_CASING.getDefaultState());
        hull.add(controller.above());
        // `Game.place` returns the position it placed at; the module loop below chains on that
        // value.
        hull.add(Game.place(RoboLeg.ENGINE_CONTROLLER_ITEM.get(), controller.above(), Direction.DOWN));
        BlockPos at = controller;
        // Each module is placed against the `back` face of the previous block, so for `SOUTH` they
        // land at z+1, z+2 and z+3 from the controller.
        for (int i = 0; i < 3; i++) hull.add(at = Game.place(RoboLeg.ENGINE_MODULE_ITEM.get(), at, back));
        // Eight coal go into slot 0 of the controller's item handler, not simulated. A full
        // bucket's 1000 mB of water is filled with `EXECUTE`, so both are really stored.
        Game.level().getCapability(Capabilities.ItemHandler.BLOCK, controller, null)
                .insertItem(0, new ItemStack(Items.COAL, 8), false);
        Game.level().getCapability(Capabilities.FluidHandler.BLOCK, controller, null)
                .fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
    }

    /** A fresh area with a stone floor whose top is at {@link #FLOOR} and the player standing by; returns a spot {@code up} above. */
    static BlockPos ground(int up) {
        // The origin is shifted by `FLOOR - 64 + up` from the area, while the stone itself is set
        // at the absolute height `FLOOR - 1`.
        BlockPos o = Game.area().offset(0, (int) FLOOR - 64 + up, 0);
        // A 17 by 57 slab that reaches 40 blocks to the north, enough floor for the walker, which
        // must cover more than 8 blocks northward.
        for (int x = -8; x <= 8; x++) for (int z = -40; z <= 16; z++)
            Game.level().setBlockAndUpdate(new BlockPos(o.getX() + x, (int) FLOOR - 1, o.getZ() + z), Blocks.STONE.defaultBlockState());
        // The player stands on the floor at yaw 180, facing north, which is the direction the
        // walker heads.
        Game.player().moveTo(o.getX() + 3.5, FLOOR, o.getZ() + 4.5, 180, 0);
        return o;
    }

    /** Makes a physical body of the blocks, as the game assembles one; returns where {@code o} went in its plot. */
    static ServerSubLevel body(BlockPos o, List<BlockPos> blocks) {
        // The returned body holds every listed block; a block left out of the list stays in the
        // world.
        return SubLevelContainer.getContainer(Game.level()).assemble(o, blocks);
    }

    /**
     * Maps a pre-assembly position into the plot. `o` lands on the plot's centre at `o`'s height,
     * and any other block keeps its offset from `o`; for example, `o + (0,0,8)` becomes centre +
     * (0,0,8).
     */
    static BlockPos plot(ServerSubLevel sub, BlockPos o, BlockPos p) {
        return p.offset(sub.getPlot().center(o.getY()).subtract(o));
    }

    /** Binds a module to a synchronizer with the switching key: click the synchronizer, then the module. */
    static void bind(BlockPos brain, BlockPos module) {
        // Order matters: the synchronizer is clicked first, then the module. Each click uses a
        // fresh key stack, and `false` means the player is not sneaking.
        Game.click(brain, Direction.UP, new ItemStack(RoboLeg.SWITCHING_KEY.get()), false);
        Game.click(module, Direction.UP, new ItemStack(RoboLeg.SWITCHING_KEY.get()), false);
    }

    /**
     * `legs` keeps placement order: north-west, north-east, south-west, south-east. `sync` is a
     * plot position.
     */
    record Walker(ServerSubLevel sub, BlockPos sync, SynchronizerEntity brain, List<LegEntity> legs) {
        Vec3 hip(LegEntity leg) {
            // The hip is the leg block's corner plus its local hip offset in plot space, carried
            // into the world by the body's logical pose.
            return sub.logicalPose().transformPosition(Vec3.atLowerCornerOf(leg.getBlockPos()).add(leg.localHip()));
        }

        Vec3 foot(LegEntity leg) {
            // Uses `visualFoot`, the drawn foot, rather than `supportPoint`, which the walking
            // test reads directly.
            return sub.logicalPose().transformPosition(Vec3.atLowerCornerOf(leg.getBlockPos()).add(leg.visualFoot));
        }

        Vec3 position() {
            // The pose's vector is copied into a Minecraft `Vec3` so the tests can subtract
            // positions and compare lengths.
            var p = sub.logicalPose().position();
            return new Vec3(p.x(), p.y(), p.z());
        }

        /**
         * `GyroControl.heading` returns radians; it is converted to degrees because the turning
         * test looks for a change of more than 45.
         */
        double heading() { return Math.toDegrees(GyroControl.heading(sub.logicalPose().orientation())); }

        Vec3 velocity() {
            var v = sub.getPhysicsHandle().getLinearVelocity();
            return new Vec3(v.x(), v.y(), v.z());
        }
    }

    /**
     * Four articulated legs at the corners of a hull driven by two engines, a synchronizer at the back
     * facing north, every leg bound to it, standing over a stone floor.
     */
    static Walker walker() {
        BlockPos o = ground(4);
        List<BlockPos> hull = new ArrayList<>();
        // One engine sits at the north end with its modules running south, the other at z+7 with
        // its modules running north, so the modules fill z 1 to 6 between the two controllers.
        engine(o, Direction.SOUTH, hull);
        engine(o.offset(0, 0, 7), Direction.NORTH, hull);
        // Casings at x = -1 and x = +1 along z 1 to 6 close the hull's sides next to the engine
        // modules.
        for (int z = 1; z <= 6; z++) for (int x : new int[] {-1, 1}) {
            Game.level().setBlockAndUpdate(o.offset(x, 0, z), AllBlocks.ANDESITE_CASING.getDefaultState());
            hull.add(o.offset(x, 0, z));
        }
        List<BlockPos> legs = new ArrayList<>();
        // Each controller takes one leg against its west face and one against its east face,
        // giving the four corners.
        for (BlockPos c : List.of(o, o.offset(0, 0, 7)))
            for (Direction side : List.of(Direction.WEST, Direction.EAST))
                legs.add(Game.place(RoboLeg.ARTICULATED_LEG_ITEM.get(), c, side));
        hull.addAll(legs);
        // Placed against the south face of the rear controller, the synchronizer ends at `o +
        // (0,0,8)`, which is the position mapped into the plot below.
        hull.add(Game.place(RoboLeg.SYNC_ITEM.get(), o.offset(0, 0, 7), Direction.SOUTH));
        // Two ticks before assembly and two after give the placed blocks, and then the new body,
        // time to update before they are used.
        Game.tick(2);
        ServerSubLevel sub = body(o, hull);
        Game.tick(2);
        BlockPos sync = plot(sub, o, o.offset(0, 0, 8));
        List<LegEntity> found = new ArrayList<>();
        for (BlockPos leg : legs) {
            // Binding and the block-entity lookups both use plot positions, since the legs now
            // live in the body's plot.
            bind(sync, plot(sub, o, leg));
            found.add((LegEntity) Game.level().getBlockEntity(plot(sub, o, leg)));
        }
        return new Walker(sub, sync, (SynchronizerEntity) Game.level().getBlockEntity(sync), found);
    }

    /** The pilot holds the keys for some ticks, as the client sends them in Input packets. */
    static void hold(int ticks, int... keys) {
        // `finally` empties the whole shared set, not just these keys, so a failing tick never
        // leaves a key held into the next test.
        for (int key : keys) InputConstants.HELD.add(key);
        try {
            Game.tick(ticks);
        } finally {
            InputConstants.HELD.clear();
        }
    }

    /** Escape ends piloting on the client, which tells the server. */
    static void leave() {
        // One tick with Escape held is enough for the server to stop piloting.
        hold(1, GLFW.GLFW_KEY_ESCAPE);
    }

    @Nested
    class Placing {
        @Test
        void legItemsFaceBackAtTheClickedBlockAndTheHipTakesItsShaftFromTheFace() {
            BlockPos o = Game.area();
            Game.level().setBlockAndUpdate(o, Blocks.STONE.defaultBlockState());
            BlockPos east = Game.place(RoboLeg.ARTICULATED_LEG_ITEM.get(), o, Direction.EAST);
            BlockPos north = Game.place(RoboLeg.COPYCAT_LEG_ITEM.get(), o, Direction.NORTH);
            // A leg faces back toward the block it was clicked onto: clicking the east face gives
            // `WEST`, and clicking the north face gives `SOUTH`.
            assertEquals(Direction.WEST, Game.state(east).getValue(LegBlock.FACING));
            assertEquals(Direction.SOUTH, Game.state(north).getValue(LegBlock.FACING));
            assertEquals(RoboLeg.COPYCAT_LEG.get(), Game.state(north).getBlock());
            BlockPos top = Game.place(RoboLeg.LEG_HIP_ITEM.get(), o, Direction.UP);
            BlockPos under = Game.place(RoboLeg.LEG_HIP_ITEM.get(), o, Direction.DOWN);
            BlockPos side = Game.place(RoboLeg.LEG_HIP_ITEM.get(), o, Direction.WEST);
            // The hip's shaft points toward its support: placed on top it runs `DOWN`, placed
            // underneath it runs `UP`, and any side face gives `SIDE` with facing back toward the
            // support.
            assertEquals(LegComputerBlock.Shaft.DOWN, Game.state(top).getValue(LegComputerBlock.SHAFT));
            assertEquals(LegComputerBlock.Shaft.UP, Game.state(under).getValue(LegComputerBlock.SHAFT));
            assertEquals(LegComputerBlock.Shaft.SIDE, Game.state(side).getValue(LegComputerBlock.SHAFT));
            assertEquals(Direction.EAST, Game.state(side).getValue(LegBlock.FACING));
        }

        @Test
        void clickingCyclesPhaseThenSideAndSneakingOnlyShows() {
            BlockPos o = Game.area();
            Game.level().setBlockAndUpdate(o, Blocks.STONE.defaultBlockState());
            BlockPos pos = Game.place(RoboLeg.ARTICULATED_LEG_ITEM.get(), o, Direction.EAST);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                Game.click(pos, Direction.NORTH, ItemStack.EMPTY, false);
                shown.add(Game.lastMessage());
            }
            // A new leg starts at Group A, Right side. Each plain click moves it through the next
            // combination, so the fourth click brings it back to the start.
            assertEquals(List.of("Group B, height 2.3, Right side", "Group A, height 2.3, Left side",
                    "Group B, height 2.3, Left side", "Group A, height 2.3, Right side"), shown);
            // The sneaking click reports Group A, Right side, the state left by the fourth click,
            // so sneaking only shows the settings and changes nothing.
            Game.click(pos, Direction.NORTH, ItemStack.EMPTY, true);
            assertEquals("Group A, height 2.3, Right side", Game.lastMessage());
        }

        @Test
        void onABodyWithASynchronizerTheClickOpensItsSettings() {
            BlockPos o = ground(4);
            Game.level().setBlockAndUpdate(o, AllBlocks.ANDESITE_CASING.getDefaultState());
            BlockPos leg = Game.place(RoboLeg.ARTICULATED_LEG_ITEM.get(), o, Direction.EAST);
            BlockPos sync = Game.place(RoboLeg.SYNC_ITEM.get(), o, Direction.WEST);
            ServerSubLevel sub = body(o, List.of(o, leg, sync));
            bind(plot(sub, o, sync), plot(sub, o, leg));
            LegEntity entity = (LegEntity) Game.level().getBlockEntity(plot(sub, o, leg));
            // The screen is cleared first so the assertion sees only what the click opened, and
            // cleared again at the end so it does not carry into other tests.
            net.minecraft.client.Minecraft.getInstance().setScreen(null);
            Game.click(plot(sub, o, leg), Direction.NORTH, ItemStack.EMPTY, false);
            assertInstanceOf(ClientSynchronizer.SettingsScreen.class, net.minecraft.client.Minecraft.getInstance().screen,
                    "the synchronizer's settings open");
            // The same click that opened the settings must not have moved the leg's phase away
            // from 0.
            assertEquals(0, entity.phaseOffset, "the phase is left as it was");
            net.minecraft.client.Minecraft.getInstance().setScreen(null);
        }
    }

    /** A leg hip on a support, a leg hinge beside it carrying a plank, then another hinge and plank, and a foot under the last. */
    static List<BlockPos> build(BlockPos o, int hinges, boolean foot) {
        List<BlockPos> parts = new ArrayList<>();
        Game.level().setBlockAndUpdate(o, Blocks.STONE.defaultBlockState());
        parts.add(o);
        BlockPos at = Game.place(RoboLeg.LEG_HIP_ITEM.get(), o, Direction.EAST);
        parts.add(at);
        for (int i = 0; i < hinges; i++) {
            // Against the hip the player sneaks, or the click would go to the hip.
            Game.click(at, Direction.EAST, new ItemStack(RoboLeg.LEG_HINGE_ITEM.get()), true);
            // The sneaking click returns no position, so the hinge is taken to be the block east
            // of the previous part.
            parts.add(at = at.relative(Direction.EAST));
            parts.add(at = Game.place(Items.OAK_PLANKS, at, Direction.EAST));
        }
        // The foot is placed against the last plank's underside.
        if (foot) parts.add(Game.place(RoboLeg.LEG_FOOT_ITEM.get(), at, Direction.DOWN));
        return parts;
    }

    @Nested
    class Chain {
        @Test
        void theHipAssemblesAStraightChainOneJointEveryTenTicksAndReachesItsFoot() {
            // Raised 10 blocks so the chain hangs clear of the area's ground.
            BlockPos p = Game.area().offset(0, 10, 0);
            List<BlockPos> parts = build(p, 2, true);
            // Index 6 is the foot in `build`'s order; it must face down.
            assertEquals(Direction.DOWN, Game.state(parts.get(6)).getValue(LegFootBlock.FACING));
            ServerSubLevel sub = body(p, parts);
            var hip = (LegEntity) Game.level().getBlockEntity(plot(sub, p, parts.get(1)));
            // Index 2 is the first hinge; the first tick after the click assembles it.
            var first = (TurretBearingEntity) Game.level().getBlockEntity(plot(sub, p, parts.get(2)));
            Game.click(hip.getBlockPos(), Direction.NORTH, ItemStack.EMPTY, false);
            assertEquals("Assembling the leg...", Game.lastMessage());
            Game.tick(1);
            assertTrue(first.isAssembled());
            var second = LegChain.pending(hip).get(0);
            // Once the first joint assembles, the second hinge travels with the first joint's
            // body, so it is no longer found at its plot position.
            assertNotEquals(plot(sub, p, parts.get(4)), second.getBlockPos(), "the second hinge rides on the first one's body");
            // After 9 more ticks the second joint is still waiting; the 10th tick assembles it,
            // which shows the ten-tick spacing between joints.
            Game.tick(9);
            assertFalse(second.isAssembled());
            Game.tick(1);
            assertTrue(second.isAssembled());
            assertNull(LegChain.problem(hip), "the chain reaches its foot");
            // The tree's first leg records which body and block hold its foot.
            LegChain leg = LegChain.tree(hip).legs().get(0);
            var secondBody = SubLevelContainer.getContainer(Game.level()).getSubLevel(second.getSubLevelID());
            assertSame(secondBody, leg.footBody, "the second joint's body holds the foot");
            assertTrue(Game.state(leg.foot).getBlock() instanceof LegFootBlock);
            assertTrue(Game.state(leg.foot.above()).is(Blocks.OAK_PLANKS));
            assertSame(secondBody, Sable.HELPER.getContaining(Game.level(), leg.foot.above()), "and the last plank");
        }

        @Test
        void aHipSaysWhatItsLegLacks() {
            BlockPos o = Game.area().offset(0, 10, 0);
            // A hip with no hinge, still in the world, is asked first, so the missing joint is
            // reported before anything else.
            List<BlockPos> lone = build(o, 0, false);
            Game.click(lone.get(1), Direction.NORTH, ItemStack.EMPTY, false);
            assertEquals("The leg needs a joint against the computer", Game.lastMessage());
            // The three builds sit 8 blocks apart along z so they do not overlap.
            BlockPos p = o.offset(0, 0, 8);
            ServerSubLevel sub = body(p, build(p, 1, false));
            BlockPos hip = plot(sub, p, p.relative(Direction.EAST));
            Game.click(hip, Direction.NORTH, ItemStack.EMPTY, false);
            // Twelve ticks is more than the ten one joint needs, so the second click reports the
            // missing foot on a finished chain.
            Game.tick(12);
            Game.click(hip, Direction.NORTH, ItemStack.EMPTY, false);
            assertEquals("The leg needs a Leg Foot at its end", Game.lastMessage());
            List<BlockPos> grounded = build(o.offset(0, 0, 16), 1, true);
            Game.click(grounded.get(1), Direction.NORTH, ItemStack.EMPTY, false);
            // This complete leg was never assembled into a body, so the second click reports that
            // it lacks a physical body to stand on.
            Game.tick(2);
            Game.click(grounded.get(1), Direction.NORTH, ItemStack.EMPTY, false);
            assertEquals("The leg must stand on a physical body", Game.lastMessage());
        }
    }

    @Test
    void fourLegsUnderAPoweredSynchronizerStandWalkTurnParkAndLeap() {
        Walker w = walker();
        // An empty-handed click on the synchronizer starts piloting; `leave` in `finally` always
        // ends it.
        Game.click(w.sync(), Direction.UP, ItemStack.EMPTY, false);
        try {
            Game.tick(60);
            assertTrue(w.brain().powered() && w.brain().controlled());
            for (LegEntity leg : w.legs()) {
                assertTrue(leg.grounded && leg.parked);
                // Hip height above the floor must be within 0.3 of the synchronizer's ride height.
                assertEquals(w.brain().rideHeight, w.hip(leg).y - FLOOR, 0.3, "the hips stand at the ride height");
            }
            assertEquals(0, w.velocity().length(), 0.2, "standing still");
            // Forward: the gait clock runs, each foot lifts, steps ahead and plants on the floor.
            Vec3 start = w.position();
            double cycle = GaitClock.cycle(w.sub());
            List<Vec3> steps = new ArrayList<>();
            boolean[] lifted = new boolean[4];
            Vec3[] planted = new Vec3[4];
            InputConstants.HELD.add(GLFW.GLFW_KEY_W);
            for (int t = 0; t < 80; t++) {
                Game.tick(1);
                for (int i = 0; i < 4; i++) {
                    LegEntity leg = w.legs().get(i);
                    if (!leg.grounded) {
                        // A foot counts as lifted once it is airborne and more than 0.3 above the
                        // floor; `|=` keeps the flag true afterwards.
                        lifted[i] |= w.foot(leg).y > FLOOR + 0.3;
                        continue;
                    }
                    assertEquals(FLOOR, leg.supportPoint().y, 0.1, "planted on the floor");
                    // A step is recorded only after the foot has lifted once and a previous
                    // support point exists. The reference is refreshed on every grounded tick, so
                    // each step runs from one support point to the next.
                    if (lifted[i] && planted[i] != null && leg.supportPoint() != planted[i])
                        steps.add(leg.supportPoint().subtract(planted[i]));
                    planted[i] = leg.supportPoint();
                }
            }
            InputConstants.HELD.clear();
            assertNotEquals(cycle, GaitClock.cycle(w.sub()), "the gait clock runs");
            assertArrayEquals(new boolean[] {true, true, true, true}, lifted, "every foot lifts");
            assertTrue(steps.size() >= 8, "feet plant again and again: " + steps);
            // North is negative z: every step must land more than 0.5 further north and drift less
            // than 0.2 sideways.
            for (Vec3 step : steps) assertTrue(step.z < -0.5 && Math.abs(step.x) < 0.2, "each step lands further north: " + step);
            assertTrue(w.position().subtract(start).z < -8, "the hull walks north with its feet");
            double heading = w.heading();
            // `hold` clears all keys when it ends, so the 40 ticks that follow run with no input.
            hold(60, GLFW.GLFW_KEY_A);
            assertTrue(Math.abs(w.heading() - heading) > 45, "the turning key turns the hull");
            Game.tick(40);
            // Only the horizontal speed is checked; the y part is zeroed before taking the length.
            assertEquals(0, w.velocity().multiply(1, 0, 1).length(), 0.2, "released, it stops");
            for (LegEntity leg : w.legs()) assertTrue(leg.parked && leg.grounded, "and parks its legs");
            // Jump: holding charges, the full gauge leaps, and the landing is cushioned below the ride height.
            double hip = w.hip(w.legs().get(0)).y, top = hip, cushion = Double.MAX_VALUE;
            boolean charged = false;
            InputConstants.HELD.add(GLFW.GLFW_KEY_SPACE);
            for (int t = 0; t < 100; t++) {
                Game.tick(1);
                charged |= w.brain().charging();
                // Once upward speed exceeds 5 the leap has happened, so Space is released. This
                // empties all held keys.
                if (w.velocity().y > 5) InputConstants.HELD.clear();
                top = Math.max(top, w.hip(w.legs().get(0)).y);
                // Landing readings count only after the hip has risen more than 3 blocks and all
                // four feet are down again, so ordinary standing before the leap is excluded.
                if (top > hip + 3 && w.legs().stream().allMatch(leg -> leg.grounded))
                    cushion = Math.min(cushion, w.brain().supportHeight());
            }
            assertTrue(charged, "holding jump charges");
            assertTrue(top > hip + 3, "the leap lifts the hull");
            assertTrue(cushion < w.brain().rideHeight - 0.3, "the landing crouches: " + cushion);
        } finally {
            InputConstants.HELD.clear();
            leave();
        }
    }

    @Test
    void footfallsPlayTheFloorsStepAndRaiseADustRingOnTheClient() {
        Walker w = walker();
        var level = Game.level();
        // The size before the test marks where this test's sounds begin in the level's list.
        int heard = level.sounds.size();
        var particles = net.minecraft.client.Minecraft.getInstance().particleEngine.particles;
        Game.click(w.sync(), Direction.UP, ItemStack.EMPTY, false);
        boolean ring = false;
        try {
            Game.tick(20);
            InputConstants.HELD.add(GLFW.GLFW_KEY_W);
            for (int t = 0; t < 60; t++) {
                Game.tick(1);
                ring |= particles.stream().anyMatch(p -> p instanceof FootfallRingParticle);
            }
        } finally {
            InputConstants.HELD.clear();
            leave();
        }
        // Only sounds played within 0.2 of the floor's height are kept, which keeps out sounds
        // made elsewhere.
        var steps = level.sounds.subList(heard, level.sounds.size()).stream().filter(s -> Math.abs(s.y() - FLOOR) < 0.2).toList();
        assertTrue(steps.stream().anyMatch(s -> s.sound() == net.minecraft.sounds.SoundEvents.IRON_GOLEM_STEP));
        assertTrue(steps.stream().anyMatch(s -> s.sound() == Blocks.STONE.defaultBlockState().getSoundType().getStepSound()), "the floor's own step");
        assertTrue(ring, "the client draws the dust ring");
    }

    /** A body of an engine with a leg hip on its controller's west face, and {@code extra} casings of cargo; ticked until weighed. */
    static LegEntity weighedHip(int extra) {
        BlockPos o = Game.area().offset(0, 20, 0);
        List<BlockPos> hull = new ArrayList<>();
        engine(o, Direction.SOUTH, hull);
        hull.add(Game.place(RoboLeg.LEG_HIP_ITEM.get(), o, Direction.WEST));
        for (int i = 0; i < extra; i++) {
            // Cargo is laid in rows of four, starting 3 blocks east: x = 3 + i % 4, z = i / 4. For
            // example, i = 5 lands at (4, 0, 1), and 24 casings fill six rows.
            BlockPos cargo = o.offset(3 + i % 4, 0, i / 4);
            Game.level().setBlockAndUpdate(cargo, AllBlocks.ANDESITE_CASING.getDefaultState());
            hull.add(cargo);
        }
        Game.tick(2);
        ServerSubLevel sub = body(o, hull);
        Game.tick(120);
        // The hip was placed against the controller's west face, so it sits at the controller's
        // west neighbour in the plot.
        return (LegEntity) Game.level().getBlockEntity(plot(sub, o, o.relative(Direction.WEST)));
    }

    @Test
    void aLegHipAsksTheNetworkForMoreStressUnderAHeavierHull() {
        LegEntity light = weighedHip(0);
        LegEntity heavy = weighedHip(24);
        // The hip runs at a speed of magnitude 64 whatever its direction, so `stress` scales with
        // the per-speed impact.
        assertEquals(64, Math.abs(light.getSpeed()));
        assertFalse(heavy.isOverStressed());
        assertTrue(light.stress > 0 && heavy.stress > light.stress, light.stress + " then " + heavy.stress);
        // Total stress must equal the hip's applied stress per unit of speed times that speed of
        // 64, within 1e-3.
        assertEquals(heavy.calculateStressApplied() * 64, heavy.stress, 1e-3, "the network sums the hip's weighed stress");
    }

    /** The client's copy of a block entity, as the server's packets keep it. */
    static <T extends net.minecraft.world.level.block.entity.BlockEntity> T onClient(T server) {
        // The server entity's position is looked up in the client level; the cast assumes the
        // client holds the same type there.
        @SuppressWarnings("unchecked") T copy = (T) net.minecraft.client.Minecraft.getInstance().level.getBlockEntity(server.getBlockPos());
        return copy;
    }

    static List<String> goggles(LegEntity leg) {
        List<Component> lines = new ArrayList<>();
        leg.addToGoggleTooltip(lines, false);
        // Lines are stripped so indentation in the tooltip does not affect the comparisons.
        return lines.stream().map(c -> c.getString().strip()).toList();
    }

    @Test
    void gogglesShowWeightStressPhaseSideHeightAndGyro() {
        LegEntity hip = weighedHip(0);
        Walker w = walker();
        Game.click(w.sync(), Direction.UP, ItemStack.EMPTY, false);
        try {
            Game.tick(40);
        } finally {
            leave();
        }
        List<String> built = goggles(onClient(hip));
        // The lone weighed hip with no cargo reports its weight and its stress split between
        // computer and leg; the hip's 16 and the leg's 8 add up to the total of 24.
        assertTrue(built.containsAll(List.of("Carried weight: 6", "Computer: 16 SU", "Leg: 8 SU", "Total: 24 SU",
                "Gait group: A", "Right side")), built.toString());
        LegEntity placed = w.legs().get(0);
        List<String> shown = goggles(onClient(placed));
        // The group letter is taken from `groupIndex` as 0 to 3 mapped onto A to D, and the side
        // follows `mirrored`.
        assertTrue(shown.containsAll(List.of("Gait group: " + "ABCD".charAt(placed.groupIndex),
                placed.mirrored ? "Left side" : "Right side", "Ride height: 2.3 blocks", "On the ground")), shown.toString());
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Gyro: holding (4 feet down")), shown.toString());
    }

    /** Vertices one frame draws, the way the game renders it. */
    static int frame() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var drawn = mc.renderBuffers().bufferSource().drawn;
        // `drawn` keeps running totals per buffer, so the sum before and after one render gives
        // the vertices of that frame alone.
        int before = drawn.values().stream().mapToInt(Integer::intValue).sum();
        mc.gameRenderer.render(mc.getTimer());
        return drawn.values().stream().mapToInt(Integer::intValue).sum() - before;
    }

    /** What a leg adds to a frame once a tick has brought it to the client. */
    static int drawn(java.util.function.Supplier<BlockPos> place) {
        // The baseline frame is drawn before placing; the tick lets the new block reach the client
        // before the second frame.
        int without = frame();
        place.get();
        Game.tick(1);
        return frame() - without;
    }

    /** Sable sends the walker's body to the client, which follows the server's pose as it walks and draws the legs from it. */
    @Test
    void theWalkersClientSubLevelFollowsTheServersPoseAndItsLegsAreDrawnFromIt() {
        Walker w = walker();
        var mc = net.minecraft.client.Minecraft.getInstance();
        Game.click(w.sync(), Direction.UP, ItemStack.EMPTY, false);
        try {
            Game.tick(60);
            // The client's body is found by the server body's unique id and must be a
            // `ClientSubLevel` on the same plot index.
            var copy = assertInstanceOf(ClientSubLevel.class, SubLevelContainer.getContainer(mc.level).getSubLevel(w.sub().getUniqueId()));
            assertEquals(w.sub().getPlot().getIndex(), copy.getPlot().getIndex(), "the same plot");
            hold(20, GLFW.GLFW_KEY_W);
            // After 20 ticks of walking, the client's logical pose must equal the server's within
            // 1e-9.
            assertEquals(0, w.sub().logicalPose().position().distance(copy.logicalPose().position()), 1e-9, "the server's pose");
            assertNotEquals(copy.lastPose().position(), copy.logicalPose().position(), "and the last one, to blend while it walks");
            Vec3 hull = w.position();
            // F1: the level stages of a piloted frame would otherwise reach the laser marker's direct GL call.
            mc.options.hideGui = true;
            // Six blocks east at yaw 90, the camera faces west toward the hull. The second frame
            // is drawn 200 blocks away, so the difference is what the legs add.
            mc.player.moveTo(hull.x + 6, FLOOR, hull.z, 90, 0);
            int near = frame();
            mc.player.moveTo(hull.x + 200, FLOOR, hull.z, 90, 0);
            assertTrue(near - frame() > 0, "the legs are drawn where the client's body stands");
        } finally {
            mc.options.hideGui = false;
            leave();
        }
    }

    @Test
    void theLegRendererDrawsEachKindOfLeg() {
        BlockPos o = Game.area();
        Game.level().setBlockAndUpdate(o, Blocks.STONE.defaultBlockState());
        // Both the server and client players are moved 4 blocks south, facing north toward the
        // spot, so the new blocks are in view.
        Game.player().moveTo(o.getX() + 0.5, o.getY() + 1, o.getZ() + 4.5, 180, 0);
        net.minecraft.client.Minecraft.getInstance().player.moveTo(o.getX() + 0.5, o.getY() + 1, o.getZ() + 4.5, 180, 0);
        // Each measurement adds one block on a different face of the same stone, so the frames
        // compare one kind of leg at a time.
        int leg = drawn(() -> Game.place(RoboLeg.ARTICULATED_LEG_ITEM.get(), o, Direction.EAST));
        int shelled = drawn(() -> {
            BlockPos copycat = Game.place(RoboLeg.COPYCAT_LEG_ITEM.get(), o, Direction.WEST);
            Game.click(copycat, Direction.NORTH, new ItemStack(Items.OAK_PLANKS), false);
            return copycat;
        });
        int computer = drawn(() -> Game.place(RoboLeg.LEG_HIP_ITEM.get(), o, Direction.UP));
        assertTrue(leg > 0, "the articulated leg is drawn");
        assertTrue(shelled > leg, "a copycat leg adds its base and shell");
        assertTrue(computer > 0, "the hip draws its shaft and rotor");
    }

    /** The overlay asks GL for its depth-test state, so it draws where the game window has a GL context. */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    void theHitboxViewDrawsABuiltLegsMarks() {
        BlockPos p = Game.area().offset(0, 10, 0);
        net.minecraft.client.Minecraft.getInstance().player.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 6.5, 180, 0);
        ServerSubLevel sub = body(p, build(p, 1, true));
        LegEntity built = (LegEntity) Game.level().getBlockEntity(plot(sub, p, p.relative(Direction.EAST)));
        Game.click(built.getBlockPos(), Direction.NORTH, ItemStack.EMPTY, false);
        // Thirty ticks is more than the ten one joint needs, so the single-hinge chain is
        // assembled before `chainRig` is read.
        Game.tick(30);
        assertNotNull(built.chainRig(), "the hip fits its assembled chain");
        var view = net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher();
        try {
            FlightJobTest.render();
            // The debug layer must draw nothing until the entity hitbox view is turned on;
            // `finally` turns it off again.
            assertEquals(0, FlightJobTest.drawn("roboleg_leg_debug"), "not without the hitbox view");
            view.setRenderHitBoxes(true);
            FlightJobTest.render();
            assertTrue(FlightJobTest.drawn("roboleg_leg_debug") > 0, "the marks the client was sent");
        } finally {
            view.setRenderHitBoxes(false);
        }
    }

    @Test
    void aCopycatLegTakesAFullBlockAsItsShellAndGivesItBack() {
        BlockPos o = Game.area();
        Game.level().setBlockAndUpdate(o, Blocks.STONE.defaultBlockState());
        BlockPos pos = Game.place(RoboLeg.COPYCAT_LEG_ITEM.get(), o, Direction.EAST);
        LegEntity leg = (LegEntity) Game.level().getBlockEntity(pos);
        ItemStack planks = new ItemStack(Items.OAK_PLANKS, 3);
        // The stack of three is passed in directly, so the plank the shell takes shows up as a
        // count of 2.
        Game.click(pos, Direction.NORTH, planks, false);
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), leg.shellState());
        assertEquals(2, planks.getCount(), "one plank went into the shell");
        // Emptying the inventory first means any plank found afterward came back from the shell.
        Game.player().getInventory().items.clear();
        Game.wrench(pos, Direction.NORTH, true);
        assertTrue(leg.shell.isEmpty());
        assertTrue(Game.player().getInventory().items.stream().anyMatch(i -> i.is(Items.OAK_PLANKS)), "the shell goes back to the player");
        // A new shell is put in before breaking the block, so the drops must hold both the leg
        // item and the plank.
        Game.click(pos, Direction.NORTH, new ItemStack(Items.OAK_PLANKS), false);
        Game.level().destroyBlock(pos, true, Game.player());
        var drops = Game.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(pos).inflate(1)).stream().map(e -> e.getItem().getItem()).toList();
        assertTrue(drops.containsAll(List.of(RoboLeg.COPYCAT_LEG_ITEM.get(), Items.OAK_PLANKS)), drops.toString());
    }

    @Nested
    class FootfallOnTheClient {
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

        /** The client's camera pitch in a frame drawn after a footfall the server sends from {@code at}. */
        float pitchAfter(Vec3 at, boolean light) {
            // Both players stand 2 blocks east at pitch 10. One frame is drawn before the footfall
            // and one after, so the returned pitch reflects only that footfall.
            mc.player.moveTo(at.x + 2, at.y, at.z, 0, 10);
            Game.player().moveTo(at.x + 2, at.y, at.z, 0, 10);
            mc.gameRenderer.render(mc.getTimer());
            FootfallParticles.emit(Game.level(), at, 640, light);
            mc.gameRenderer.render(mc.getTimer());
            return mc.gameRenderer.getMainCamera().getXRot();
        }

        @Test
        void aHeavyFootfallShakesTheCameraOnlyWhenConfiguredAndALightOneNever() {
            // The three cases use points 200 blocks apart along z.
            Vec3 at = Vec3.atLowerCornerOf(Game.area()).add(0.5, 0, 0.5);
            try {
                ClientConfig.CAMERA_SHAKE.set(0.0);
                // With shake set to 0, a heavy footfall leaves the pitch at 10 within 1e-4.
                assertEquals(10, pitchAfter(at, false), 1e-4);
                ClientConfig.CAMERA_SHAKE.set(1.0);
                assertEquals(10, pitchAfter(at.add(0, 0, 200), true), 1e-4, "light feet never shake");
                assertNotEquals(10, pitchAfter(at.add(0, 0, 400), false), 1e-4);
            } finally {
                // Shake is reset to 1.0 even when an assertion fails, so later tests see the same
                // setting.
                ClientConfig.CAMERA_SHAKE.set(1.0);
            }
        }

        @Test
        void aFootInWaterSplashesBesideItsRing() {
            BlockPos floor = Game.area();
            Game.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            Game.level().setBlockAndUpdate(floor.above(), Blocks.WATER.defaultBlockState());
            Game.tick(1);
            // The size before the footfall marks where new particle records start. The particle
            // engine is emptied so any ring found afterward is new.
            int splashes = mc.level.particles.size();
            mc.particleEngine.particles.clear();
            // Standing on stone, the footfall point is at the bottom of the water block above it.
            pitchAfter(Vec3.atLowerCornerOf(floor.above()).add(0.5, 0, 0.5), true);
            assertTrue(mc.level.particles.subList(splashes, mc.level.particles.size()).stream()
                    .anyMatch(p -> p.particle() == net.minecraft.core.particles.ParticleTypes.SPLASH));
            assertTrue(mc.particleEngine.particles.stream().anyMatch(p -> p instanceof FootfallRingParticle));
        }
    }

    /** Degrees between the hull's up and the world's. */
    static double tilt(Walker w) {
        // The hull's up vector is read in world space. `min(1, …)` keeps rounding above 1 from
        // making `acos` return NaN; a level hull gives 0 degrees.
        var up = w.sub().logicalPose().orientation().transform(new org.joml.Vector3d(0, 1, 0));
        return Math.toDegrees(Math.acos(Math.min(1, up.y)));
    }

    @Test
    void theChassisGyroReportsItsModeAndLevelsATiltedWalkingHull() {
        double[] left = new double[2];
        // Run 0 has the gyro on and run 1 has it off; both use the same build, walk and 12 degree
        // roll.
        for (int run = 0; run < 2; run++) {
            boolean gyro = run == 0;
            Walker w = walker();
            Game.click(w.sync(), Direction.UP, ItemStack.EMPTY, false);
            try {
                LegConfig.GYRO_ENABLED.set(gyro);
                Game.tick(40);
                InputConstants.HELD.add(GLFW.GLFW_KEY_W);
                Game.tick(20);
                var pose = w.sub().logicalPose();
                // A 12 degree roll about the local z axis is added to the current orientation,
                // then the body is teleported in place with it.
                var tilted = new org.joml.Quaterniond(pose.orientation()).rotateLocalZ(Math.toRadians(12));
                w.sub().getPhysicsHandle().teleport(pose.position(), tilted);
                Game.tick(30);
                left[run] = tilt(w);
                // Every leg must report gyro mode 5 when the gyro is enabled and 1 when it is
                // turned off in the config.
                for (LegEntity leg : w.legs()) assertEquals(gyro ? 5 : 1, leg.gyroMode, "holding, or off in the config");
            } finally {
                // The gyro is switched back on after each run, so run 1 and later tests start from
                // the default.
                LegConfig.GYRO_ENABLED.set(true);
                InputConstants.HELD.clear();
                leave();
            }
        }
        // With the gyro the tilt must fall below 3 degrees; without it the tilt must stay above
        // three times that remainder.
        assertTrue(left[0] < 3, "the gyro brings a 12 degree tilt back near level: " + left[0]);
        assertTrue(left[1] > 3 * left[0], "without it the hull stays tilted: " + left[1]);
    }
}

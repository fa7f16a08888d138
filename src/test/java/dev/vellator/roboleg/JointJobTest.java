/*
 * Drives the turret bearing, aim hinge and leg joints the way the game and a player do. Blocks are
 * placed, clicked and wrenched through `Game` on the server side, while menus are filled in
 * through the client's `Minecraft` screens. `remember` and `putBack` bracket every test by saving
 * and restoring both copies of the player, because `ground` and several tests move or turn the
 * player. Small helpers build a scene (`ground`, `engine`), assemble a joint, press widgets and
 * type rest angles. The nested `SettingsPackets` tests skip the menus and send the settings
 * packets straight to the server.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.vellator.roboleg.mixin.TurretAngleAccess;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.AxisAngle4d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 19-22: turret bearing, aim hinge, leg joints and plates, as a player and the game run them. */
class JointJobTest {
    /** Where the client's player stood, put back after each test for the tests that follow. */
    private Vec3 stood, serverStood;
    /**
     * Yaws saved on both sides, because `ground` turns the server player and some tests turn the
     * client player to aim.
     */
    private float yaw, serverYaw;

    @BeforeEach
    void remember() {
        // Snapshots are taken before each test body runs, so `putBack` restores the position the
        // previous test left behind.
        stood = Minecraft.getInstance().player.position();
        yaw = Minecraft.getInstance().player.getYRot();
        serverStood = Game.player().position();
        serverYaw = Game.player().getYRot();
    }

    @AfterEach
    void putBack() {
        Minecraft mc = Minecraft.getInstance();
        mc.player.setPos(stood);
        mc.player.setYRot(yaw);
        // Setting `yRotO` as well keeps the interpolated yaw from blending the test's yaw back
        // toward the restored one.
        mc.player.yRotO = yaw;
        // The camera is rebuilt from the restored player, so the next test's camera does not keep
        // looking where this one aimed.
        mc.gameRenderer.getMainCamera().setup(mc.level, mc.player, false, false, 1);
        // Closes any menu a failing test left open; otherwise the next test's clicks would land on
        // that menu.
        mc.setScreen(null);
        Game.player().setPos(serverStood);
        Game.player().setYRot(serverYaw);
    }

    /** A fresh patch with stone underfoot and the player standing beside it, looking {@code look}. */
    private static BlockPos ground(Direction look) {
        // `Game.area()` hands each test its own patch, so scenes from earlier tests do not overlap
        // this one.
        BlockPos floor = Game.area();
        Game.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // The player stands three blocks east of the floor block, centred on the block, with feet
        // resting on the floor's level plus one.
        Game.player().setPos(floor.getX() + 3.5, floor.getY() + 1, floor.getZ() + 0.5);
        // Converts the direction into the game's yaw with atan2(-x, z). For NORTH, (0, -1) gives
        // atan2(0, -1) = 180 degrees. For EAST, (1, 0) gives atan2(-1, 0) = -90 degrees, the same
        // yaw the turret test uses to look east.
        Game.player().setYRot((float) Math.toDegrees(Math.atan2(-look.getStepX(), look.getStepZ())));
        return floor;
    }

    /** Clicks the screen's widget whose label is the lang entry {@code key}. */
    private static AbstractWidget press(Screen screen, String key) {
        // Matches on the translated text rather than the key, because widgets carry their rendered
        // label.
        String label = Component.translatable(key).getString();
        // Takes the first widget with that label and fails with the key and screen in the message
        // if none exists, so a renamed lang entry shows up as a clear assertion.
        AbstractWidget widget = screen.children().stream().filter(w -> w.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no " + key + " on " + screen));
        // Left-clicks (button 0) one pixel inside the widget's top-left corner. The widget is
        // returned so callers can aim other input relative to it.
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
        return widget;
    }

    /** A one-module engine burning coal: its module at {@code at} thrusts toward {@code facing} and turns what stands behind it. */
    private static void engine(BlockPos at, Direction facing) {
        // The module's AXIS is Y unless the engine thrusts up or down, where X is used, so AXIS
        // never lies along the thrust direction.
        Direction.Axis up = facing.getAxis() == Direction.Axis.Y ? Direction.Axis.X : Direction.Axis.Y;
        // The controller goes one step past the module in the facing direction, and the module
        // sits at `at`.
        Game.level().setBlockAndUpdate(at.relative(facing), RoboLeg.ENGINE_CONTROLLER.get().defaultBlockState()
                .setValue(EngineFrame.FACING, facing).setValue(EngineFrame.AXIS, up));
        Game.level().setBlockAndUpdate(at, RoboLeg.ENGINE_MODULE.get().defaultBlockState()
                .setValue(EngineFrame.FACING, facing).setValue(EngineFrame.AXIS, up));
        // Fuel and water go into the controller, not the module: 16 coal into slot 0 and 4000 mB
        // of water, both through the side-less (null) capability.
        Game.level().getCapability(Capabilities.ItemHandler.BLOCK, at.relative(facing), null).insertItem(0, new ItemStack(Items.COAL, 16), false);
        Game.level().getCapability(Capabilities.FluidHandler.BLOCK, at.relative(facing), null)
                .fill(new FluidStack(Fluids.WATER, 4000), IFluidHandler.FluidAction.EXECUTE);
    }

    @Test
    void pilotAimsTheTurretWithinItsSettingsAndItReturnsHomeWhenIdle() {
        // Ground faces NORTH, so the turret placed below takes NORTH as its aim, as the first
        // assertion checks.
        BlockPos floor = ground(Direction.NORTH);
        Minecraft mc = Minecraft.getInstance();
        BlockPos module = floor.above().above();
        // An engine facing DOWN from `module` puts its controller at `floor.above()`, which stacks
        // floor, controller and module, with the turret on top.
        engine(module, Direction.DOWN);
        BlockPos pos = Game.place(RoboLeg.TURRET_ITEM.get(), module, Direction.UP);
        assertEquals(Direction.NORTH, Game.state(pos).getValue(TurretBearingBlock.AIM_FACING));
        // A stone in front of the bearing gives assembly something to carry onto the plate.
        Game.level().setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
        BlockPos brain = floor.relative(Direction.EAST, 4).above();
        // The synchronizer gets its own engine east of it, so the brain is powered independently
        // of the turret's engine.
        engine(brain.relative(Direction.EAST), Direction.EAST);
        Game.level().setBlockAndUpdate(brain, RoboLeg.SYNCHRONIZER.get().defaultBlockState().setValue(SynchronizerBlock.FACING, Direction.EAST));
        // Two ticks let the engine's speed reach the bearing before the speed check.
        Game.tick(2);
        TurretBearingEntity bearing = (TurretBearingEntity) Game.level().getBlockEntity(pos);
        assertTrue(bearing.getSpeed() >= 32, "the engine turns the bearing: " + bearing.getSpeed());
        assertTrue(bearing.addToGoggleTooltip(new ArrayList<>(), false), "a turning turret shows its goggles");
        assemble(pos);

        // One tick before clicking lets the client catch up with the assembled state, so the click
        // opens the menu.
        Game.tick(1);
        Game.click(pos, Direction.NORTH, ItemStack.EMPTY, false);
        Screen screen = mc.screen;
        // Each press focuses a field, and the characters that follow are typed into it.
        press(screen, "gui.roboleg.aim.min");
        for (char c : "-45".toCharArray()) screen.charTyped(c, 0);
        press(screen, "gui.roboleg.aim.max");
        for (char c : "45".toCharArray()) screen.charTyped(c, 0);
        AbstractWidget idle = press(screen, "gui.roboleg.turret.keep");
        // Scrolls one notch down at a point placed relative to the idle-mode button. The rpm of 16
        // checked below depends on that point falling on the screen's rpm control.
        screen.mouseScrolled(idle.getX() + 60, idle.getY() - 20, 0, -1);
        // Accept closes the screen and sends the values, which the server-side bearing reads
        // straight after.
        press(screen, "gui.roboleg.joint.accept");
        assertNull(mc.screen);
        assertEquals(-45, bearing.minimumAngle());
        assertEquals(45, bearing.maximumAngle());
        assertEquals(16, bearing.aimingRpm());
        assertEquals(TurretReturnBehaviour.Mode.RETURN, bearing.returnMode.get());

        ItemStack key = new ItemStack(RoboLeg.SWITCHING_KEY.get());
        // The key binds the brain and then the turret. The empty-hand click on the brain that
        // follows hands control to the pilot.
        Game.click(brain, Direction.UP, key, false);
        Game.click(pos, Direction.NORTH, key, false);
        Game.click(brain, Direction.UP, ItemStack.EMPTY, false);
        assertTrue(ClientControls.active(), "the pilot took control");

        // Puts the pilot's eyes at the centre of the bearing block, so the look direction alone
        // decides the aim.
        mc.player.setPos(pos.getX() + 0.5, pos.getY() + 0.5 - mc.player.getEyeHeight(), pos.getZ() + 0.5);
        // A yaw of -90 looks east (see `ground`). Both the yaw and the previous yaw are set, then
        // the camera is rebuilt from them.
        mc.player.setYRot(-90);
        mc.player.yRotO = -90;
        mc.gameRenderer.getMainCamera().setup(mc.level, mc.player, false, false, 1);
        double fastest = 0;
        // Records the largest single-tick drop in the target angle over 40 ticks. Turning east
        // makes the angle decrease.
        for (int i = 0; i < 40; i++) {
            double before = bearing.getTargetAngleDegrees();
            Game.tick(1);
            fastest = Math.max(fastest, before - bearing.getTargetAngleDegrees());
        }
        // At 16 rpm, 16 × 360 degrees per minute spread over 1200 ticks is 4.8 degrees per tick,
        // which is 16 × 0.3.
        assertEquals(16 * 0.3, fastest, 1e-6, "turns east at the chosen 16 rpm");
        // East is 90 degrees from north, but the -45 limit holds it. Forty ticks at 4.8 degrees,
        // about 192 degrees, is ample time to reach that limit.
        assertEquals(-45, bearing.getTargetAngleDegrees(), 0.5, "and stops at its limit");
        var body = Sable.HELPER.getContaining(Game.level(), bearing.getPlatePos());
        // The plate's local forward (-Z) is turned by the sub-level's pose. A 45-degree turn from
        // north toward east gives (√0.5, 0, -√0.5).
        Vec3 front = body.logicalPose().transformNormal(new Vec3(0, 0, -1));
        assertEquals(new Vec3(Math.sqrt(.5), 0, -Math.sqrt(.5)).distanceTo(front), 0, 1e-3, "the plate points north-east: " + front);

        ClientControls.stop(true);
        // Sixty idle ticks give RETURN mode time to bring the target angle back to 0.
        Game.tick(60);
        assertEquals(0, bearing.getTargetAngleDegrees(), 0.5, "idle in return mode: back to its front");
    }

    @Test
    void turretBearingIsPlacedTurnedAssembledAndOpensItsMenu() {
        BlockPos floor = ground(Direction.EAST);
        // Placed on the floor's top, facing UP, it takes the player's eastward look as its aim.
        BlockPos pos = Game.place(RoboLeg.TURRET_ITEM.get(), floor, Direction.UP);
        assertEquals(Direction.UP, Game.state(pos).getValue(TurretBearingBlock.FACING));
        assertEquals(Direction.EAST, Game.state(pos).getValue(TurretBearingBlock.AIM_FACING));

        // Wrenching the top face turns the aim one step clockwise, from EAST to SOUTH.
        Game.wrench(pos, Direction.UP, false);
        assertEquals(Direction.SOUTH, Game.state(pos).getValue(TurretBearingBlock.AIM_FACING));
        // Placed against the floor's east face, looking east along its own axis, the aim still
        // lands one step clockwise, at SOUTH.
        BlockPos side = Game.place(RoboLeg.TURRET_ITEM.get(), floor, Direction.EAST);
        assertEquals(Direction.SOUTH, Game.state(side).getValue(TurretBearingBlock.AIM_FACING), "a look along its axis turns clockwise");

        Game.level().setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
        TurretBearingEntity bearing = assemble(pos);
        assertTrue(Game.state(pos).getValue(SwivelBearingBlock.ASSEMBLED));
        assertTrue(Game.state(pos.above()).isAir(), "the block in front moved onto the plate");
        BlockPos plate = bearing.getPlatePos();
        assertTrue(Game.state(plate).is(RoboLeg.TURRET_PLATE.get()));
        assertTrue(Game.state(plate.above()).is(Blocks.STONE));
        assertNotNull(Sable.HELPER.getContaining(Game.level(), plate));

        // Wrenching after assembly keeps turning clockwise, from SOUTH to WEST, and the plate's
        // state follows the base.
        Game.wrench(pos, Direction.UP, false);
        assertEquals(Direction.WEST, Game.state(pos).getValue(TurretBearingBlock.AIM_FACING));
        assertEquals(Direction.WEST, Game.state(plate).getValue(TurretBearingBlock.AIM_FACING), "the plate turns with it");

        // A tick before the click lets the client receive the assembled state and the sub-level
        // before the menu checks.
        Game.tick(1);
        Game.click(pos, Direction.NORTH, ItemStack.EMPTY, false);
        assertInstanceOf(AimSettingsScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
        var onClient = SubLevelContainer.getContainer(Minecraft.getInstance().level);
        assertNotNull(onClient.getSubLevel(bearing.getSubLevelID()), "the client was sent the plate's body");
        Game.click(pos, Direction.NORTH, ItemStack.EMPTY, false);
        // The sub-level ID is read while the turret is still assembled, so the client's copy can
        // be looked up after disassembly.
        UUID body = bearing.getSubLevelID();
        press(Minecraft.getInstance().screen, "gui.roboleg.joint.disassemble");
        Game.tick(1);
        assertNull(onClient.getSubLevel(body), "and loses it with the server's");
        assertFalse(bearing.isAssembled());
        assertTrue(Game.state(pos.above()).is(Blocks.STONE), "the carried block is put back in front");
        assertFalse(Game.state(pos).getValue(SwivelBearingBlock.ASSEMBLED));

        // Reassembles so the sneaking-click path is exercised on a turret that is not bound to any
        // brain.
        assemble(pos);
        Game.click(pos, Direction.NORTH, ItemStack.EMPTY, true);
        Game.tick(1);
        assertFalse(bearing.isAssembled(), "an unbound turret disassembles on a sneaking right-click");
    }

    /** Assembles the joint at {@code pos} with an empty-hand right-click, as the player does, and returns it. */
    private static TurretBearingEntity assemble(BlockPos pos) {
        // An empty-hand right-click assembles the joint, and one tick later the block entity
        // reports it. Every joint kind is read as a `TurretBearingEntity`, which callers may cast
        // further.
        Game.click(pos, Direction.NORTH, ItemStack.EMPTY, false);
        Game.tick(1);
        TurretBearingEntity joint = (TurretBearingEntity) Game.level().getBlockEntity(pos);
        assertTrue(joint.isAssembled(), "assembled " + Game.state(pos));
        return joint;
    }

    /** How far, and about which axis, the sub-level a joint carries is turned. */
    private static AxisAngle4d turn(TurretBearingEntity joint) {
        // Finds the sub-level holding the plate. Its pose's orientation is turned into an axis and
        // an angle, with the angle in radians.
        var body = Sable.HELPER.getContaining(Game.level(), joint.getPlatePos());
        return new AxisAngle4d(body.logicalPose().orientation());
    }

    @Test
    void aimHingeModesWrenchAndAJointLimitedToItsRange() {
        BlockPos floor = ground(Direction.NORTH);
        // Placed against the floor's east face, the hinge enters side mode. The next check places
        // one on top and expects top mode.
        BlockPos pos = Game.place(RoboLeg.HINGE_ITEM.get(), floor, Direction.EAST);
        assertTrue(Game.state(pos).getValue(AimHingeBlock.SIDE), "placed against a side: side mode");
        assertFalse(Game.state(Game.place(RoboLeg.HINGE_ITEM.get(), floor, Direction.UP)).getValue(AimHingeBlock.SIDE));

        // Wrenching a side face toggles SIDE, and wrenching the top increments TURN, here from 0
        // to 1.
        Game.wrench(pos, Direction.NORTH, false);
        assertFalse(Game.state(pos).getValue(AimHingeBlock.SIDE), "wrenching a side toggles to top mode");
        Game.wrench(pos, Direction.UP, false);
        assertEquals(1, Game.state(pos).getValue(AimHingeBlock.TURN), "wrenching the top turns the mount");

        // The stone goes east of the hinge, in front of its side-mode mount, so assembly carries
        // it.
        Game.level().setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.STONE.defaultBlockState());
        AimHingeEntity hinge = (AimHingeEntity) assemble(pos);
        BlockState plate = Game.state(hinge.getPlatePos());
        assertTrue(plate.is(RoboLeg.HINGE_PLATE.get()));
        assertEquals(1, plate.getValue(AimHingeBlock.TURN));
        // Wrenching the plate toggles SIDE on both the plate and its base.
        Game.wrench(hinge.getPlatePos(), Direction.NORTH, false);
        assertTrue(Game.state(hinge.getPlatePos()).getValue(AimHingeBlock.SIDE), "the plate's wrench reaches its hinge");
        assertTrue(Game.state(pos).getValue(AimHingeBlock.SIDE));

        ((TurretAngleAccess) hinge).roboleg$target(120);
        // One tick applies the requested 120 degrees, which the hinge's range clamps to 90.
        Game.tick(1);
        AxisAngle4d turned = turn(hinge);
        assertEquals(90, Math.toDegrees(turned.angle), 1e-6, "held at the end of its ±90 range");
        assertEquals(1, Math.abs(turned.y), 1e-6, "about the hinge's own axis, here upright");
    }

    /** Opens the joint's menu with a right-click and types each named field's degrees, then Accept. */
    private static void rest(BlockPos pos, Object... fields) {
        // A tick first, so the client is current before the click opens the joint menu.
        Game.tick(1);
        Game.click(pos, Direction.NORTH, ItemStack.EMPTY, false);
        Screen screen = Minecraft.getInstance().screen;
        assertInstanceOf(JointSettingsScreen.class, screen);
        // `fields` alternates between a field name (a lang-key suffix) and its degrees, for
        // example "bend", 20, "side", 10.
        for (int i = 0; i < fields.length; i += 2) {
            press(screen, "gui.roboleg.joint." + fields[i]);
            // Four backspaces erase up to four characters already in the field, so the typed
            // degrees replace the old value instead of appending to it.
            for (int k = 0; k < 4; k++) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
            for (char c : fields[i + 1].toString().toCharArray()) screen.charTyped(c, 0);
        }
        press(screen, "gui.roboleg.joint.accept");
    }

    @Test
    void legChainDrivesItsJointsToTheirRestAtTheServoRateAndABendIsKeptAtAssembly() {
        BlockPos floor = ground(Direction.NORTH);
        // The leg hinge is placed on top of the floor, and the cobblestone is placed against its
        // south side to give it a sideways bend.
        BlockPos pos = Game.place(RoboLeg.LEG_HINGE_ITEM.get(), floor, Direction.UP);
        Game.click(pos, Direction.SOUTH, new ItemStack(Items.COBBLESTONE), false);
        assertTrue(Game.state(pos.relative(Direction.SOUTH)).is(Blocks.COBBLESTONE));
        LegHingeEntity hinge = (LegHingeEntity) assemble(pos);
        assertTrue(Game.state(pos.relative(Direction.SOUTH)).isAir(), "the bent side is carried");
        // The plate's FACING records the south bend, so the carried side keeps its direction after
        // assembly.
        assertEquals(Direction.SOUTH, Game.state(hinge.getPlatePos()).getValue(TurretBearingBlock.FACING), "the plate keeps the bend");

        // Stone pads two and four blocks west serve as bases for the ball and the bearing.
        Game.level().setBlockAndUpdate(floor.relative(Direction.WEST, 2), Blocks.STONE.defaultBlockState());
        Game.level().setBlockAndUpdate(floor.relative(Direction.WEST, 4), Blocks.STONE.defaultBlockState());
        BlockPos ballPos = Game.place(RoboLeg.LEG_BALL_ITEM.get(), floor.relative(Direction.WEST, 2), Direction.UP);
        Game.level().setBlockAndUpdate(ballPos.above(), Blocks.STONE.defaultBlockState());
        LegBallEntity ball = (LegBallEntity) assemble(ballPos);
        BlockPos bearingPos = Game.place(RoboLeg.LEG_BEARING_ITEM.get(), floor.relative(Direction.WEST, 4), Direction.UP);
        Game.level().setBlockAndUpdate(bearingPos.above(), Blocks.STONE.defaultBlockState());
        LegBearingEntity bearing = (LegBearingEntity) assemble(bearingPos);

        rest(pos, "bend", 30);
        rest(ballPos, "bend", 20, "side", 10, "roll", -15);
        rest(bearingPos, "turn", 40);
        assertEquals(30, hinge.restDegrees());
        assertEquals(List.of(20, 10, -15), List.of(ball.restDegrees(0), ball.restDegrees(1), ball.restDegrees(2)));

        List<Double> steps = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            double before = hinge.getTargetAngleDegrees();
            // The chain is asked to hold its rest angles at a pace of 9 degrees per tick on every
            // tick before the server tick.
            LegChain.holdRest(List.of(hinge, ball, bearing), 9);
            Game.tick(1);
            steps.add(hinge.getTargetAngleDegrees() - before);
        }
        // The first step is a third of the pace, 9 / 3 = 3 degrees. Later steps never exceed 9,
        // and by 20 ticks the hinge has reached its 30-degree rest.
        assertEquals(3, steps.getFirst(), 1e-9, "starts from rest, a third of its pace");
        assertEquals(9, steps.stream().mapToDouble(Double::doubleValue).max().orElseThrow(), 1e-9, "never past its pace");
        assertEquals(30, hinge.getTargetAngleDegrees(), 1e-9);
        assertEquals(30, Math.toDegrees(turn(hinge).angle), 1e-6, "its leg turned with it");
        // The ball's three axes land exactly on the typed rest values, 20, 10 and -15.
        assertEquals(List.of(20.0, 10.0, -15.0), List.of(ball.angle(0), ball.angle(1), ball.angle(2)));
        assertEquals(40, bearing.getTargetAngleDegrees(), 1e-9);

        // A sneaking empty-hand click disassembles it, and no tick is needed before the check.
        Game.click(pos, Direction.NORTH, ItemStack.EMPTY, true);
        assertFalse(hinge.isAssembled(), "sneak-right-click disassembles");
    }

    @Test
    void breakingAPlateTakesItsBaseAndEachPlateDropsAndPicksItsBaseItem() {
        BlockPos floor = ground(Direction.NORTH);
        // The same five joint items are assembled in turn, each on its own stone pad three blocks
        // further west.
        List<Item> items = List.of(RoboLeg.TURRET_ITEM.get(), RoboLeg.HINGE_ITEM.get(), RoboLeg.LEG_HINGE_ITEM.get(),
                RoboLeg.LEG_BALL_ITEM.get(), RoboLeg.LEG_BEARING_ITEM.get());
        for (int i = 0; i < items.size(); i++) {
            BlockPos under = floor.relative(Direction.WEST, 3 * i);
            Game.level().setBlockAndUpdate(under, Blocks.STONE.defaultBlockState());
            BlockPos pos = Game.place(items.get(i), under, Direction.UP);
            Game.level().setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
            BlockPos plate = assemble(pos).getPlatePos();
            BlockState state = Game.state(plate);
            // Pick-block on the plate must give the base's item, because the plate has no item of
            // its own.
            assertEquals(items.get(i), state.getBlock().getCloneItemStack(Game.level(), plate, state).getItem(), "pick-block");

            // Breaking the plate with drops must also remove the base and yield exactly one base
            // item near the plate, with nothing dropped near the base.
            Game.level().destroyBlock(plate, true);
            assertTrue(Game.state(pos).isAir(), "the base went with its plate");
            List<ItemEntity> drops = Game.level().getEntitiesOfClass(ItemEntity.class, new AABB(plate).inflate(1));
            assertEquals(List.of(items.get(i)), drops.stream().map(d -> d.getItem().getItem()).toList(), "one base item");
            Game.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).forEach(d -> fail("the base dropped " + d));
        }
    }

    @Test
    void plateClickReachesItsTurretBase() {
        BlockPos floor = ground(Direction.NORTH);
        BlockPos pos = Game.place(RoboLeg.TURRET_ITEM.get(), floor, Direction.UP);
        Game.level().setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
        TurretBearingEntity bearing = assemble(pos);
        // The ground faces NORTH, so the aim starts NORTH. Wrenching the plate's top turns the
        // base one step clockwise to EAST.
        Game.wrench(bearing.getPlatePos(), Direction.UP, false);
        assertEquals(Direction.EAST, Game.state(pos).getValue(TurretBearingBlock.AIM_FACING));
        Game.tick(1);
        // Clicking the plate opens the base's aim menu, as clicking the base would.
        Game.click(bearing.getPlatePos(), Direction.NORTH, ItemStack.EMPTY, false);
        assertInstanceOf(AimSettingsScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
    }

    /** Renders the client's copy of the block entity at {@code pos}, if it has a renderer, and checks it drew. */
    private static boolean draw(BlockPos pos, Set<Class<?>> renderers) {
        // Renders the client's copy, not the server block entity, so the test sees what the client
        // actually received.
        var client = Game.sent(pos);
        var renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(client);
        // With no renderer it returns false and draws nothing. Callers decide whether that counts
        // as a failure.
        if (renderer == null) return false;
        renderers.add(renderer.getClass());
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Draws at partial tick 0 with full-bright packed light, and the summed vertex counts must
        // come out above zero.
        renderer.render(client, 0, new PoseStack(), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
        buffers.endBatch();
        assertTrue(buffers.drawn.values().stream().mapToInt(Integer::intValue).sum() > 0, renderer + " drew nothing");
        return true;
    }

    @Test
    void jointTooltipsReadTheLangFileAndTheFiveRenderersDraw() {
        BlockPos floor = ground(Direction.NORTH);
        List<Item> items = List.of(RoboLeg.TURRET_ITEM.get(), RoboLeg.HINGE_ITEM.get(), RoboLeg.LEG_HINGE_ITEM.get(),
                RoboLeg.LEG_BALL_ITEM.get(), RoboLeg.LEG_BEARING_ITEM.get());
        Set<Class<?>> renderers = new HashSet<>();
        // Block models are not baked from their JSON here: the ball's plate gets a one-quad model, as the game would bake it.
        var sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.fromNamespaceAndPath(RoboLeg.ID, "block/leg_ball_joint_plate"), 0, 1, 0, 1);
        // The 32 ints hold four vertices of eight ints each. A tint index of -1 means no tint.
        var quad = new BakedQuad(new int[32], -1, Direction.UP, sprite, true);
        // One entry per FACING value, because the ball plate's state after assembly can face any
        // direction.
        for (Direction facing : Direction.values())
            Minecraft.getInstance().getBlockRenderer().blockModels.put(RoboLeg.LEG_BALL_PLATE.get().defaultBlockState()
                    .setValue(TurretBearingBlock.FACING, facing), new SimpleBakedModel(List.of(quad), Map.of(), sprite));
        for (int i = 0; i < items.size(); i++) {
            BlockPos under = floor.relative(Direction.WEST, 3 * i);
            Game.level().setBlockAndUpdate(under, Blocks.STONE.defaultBlockState());
            BlockPos pos = Game.place(items.get(i), under, Direction.UP);
            Game.level().setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
            // Every base must draw. A plate is drawn only to record its renderer class, since some
            // plates have no renderer.
            assertTrue(draw(pos, renderers));
            TurretBearingEntity joint = assemble(pos);
            draw(joint.getPlatePos(), renderers);

            List<Component> tooltip = new ArrayList<>();
            assertTrue(joint.addToTooltip(tooltip, false));
            // The first tooltip line is the block's display name, with its indentation stripped.
            assertEquals(Game.state(pos).getBlock().getName().getString(), tooltip.getFirst().getString().strip());
            // Any line still containing "roboleg" would be an untranslated key, not text from the
            // lang file.
            for (Component line : tooltip) assertFalse(line.getString().contains("roboleg"), "from the lang file: " + line.getString());
            if (joint instanceof LegJoint) assertFalse(joint.addToGoggleTooltip(new ArrayList<>(), false), "leg joints show no goggles");
        }
        // Bases and plates together must account for five distinct renderer classes.
        assertEquals(5, renderers.size(), renderers.toString());
    }

    @Nested
    class SettingsPackets {
        @Test
        void aimSettingsOutsideTheRangeOrCrossedAreRefused() {
            BlockPos floor = ground(Direction.NORTH);
            BlockPos pos = Game.place(RoboLeg.TURRET_ITEM.get(), floor, Direction.UP);
            TurretBearingEntity bearing = (TurretBearingEntity) Game.level().getBlockEntity(pos);
            // Limits are sent offset by 181, so 181 - 30 becomes -30 and 181 + 60 becomes 60. A
            // third field of 0 gives 8 rpm. The result is checked without a tick, so these checks
            // rely on the packet being applied by the time `sendToServer` returns.
            PacketDistributor.sendToServer(new SyncPackets.AimSettings(pos, 181 - 30, 181 + 60, 0, 1));
            assertEquals(List.of(-30.0, 60.0, 8f), List.of(bearing.minimumAngle(), bearing.maximumAngle(), bearing.aimingRpm()));
            // Refused, in order: crossed limits, a maximum of 181 + 181 beyond the range, a third
            // field of 5, and a last field of 2. Each refused packet leaves the earlier window in
            // place.
            for (var refused : List.of(new SyncPackets.AimSettings(pos, 181 + 60, 181 - 30, 0, 1),
                    new SyncPackets.AimSettings(pos, 0, 181 + 181, 0, 1), new SyncPackets.AimSettings(pos, 0, 0, 5, 1),
                    new SyncPackets.AimSettings(pos, 0, 0, 0, 2))) {
                PacketDistributor.sendToServer(refused);
                assertEquals(List.of(-30.0, 60.0), List.of(bearing.minimumAngle(), bearing.maximumAngle()), refused.toString());
            }
            // A minimum of 0 removes that limit, so the minimum reads -180. A third field of 4
            // gives 96 rpm.
            PacketDistributor.sendToServer(new SyncPackets.AimSettings(pos, 0, 181 + 60, 4, 0));
            assertEquals(List.of(-180.0, 60.0, 96f), List.of(bearing.minimumAngle(), bearing.maximumAngle(), bearing.aimingRpm()), "0 lifts a limit");
        }

        @Test
        void aWindowSetOnAWoundUpTurretKeepsTheEquivalentAngleInsideIt() {
            BlockPos floor = ground(Direction.NORTH);
            BlockPos pos = Game.place(RoboLeg.TURRET_ITEM.get(), floor, Direction.UP);
            TurretBearingEntity bearing = (TurretBearingEntity) Game.level().getBlockEntity(pos);
            ((TurretAngleAccess) bearing).roboleg$target(370);
            Game.tick(1);
            assertEquals(370, bearing.getTargetAngleDegrees(), "unlimited, a turn and a bit stays wound up");
            // After the -90..90 window is set, the wound-up 370 is held as its equivalent inside
            // the window, 370 - 360 = 10.
            PacketDistributor.sendToServer(new SyncPackets.AimSettings(pos, 181 - 90, 181 + 90, 2, 0));
            Game.tick(1);
            assertEquals(10, bearing.getTargetAngleDegrees(), 1e-9);
        }

        @Test
        void restAnglesNeedOneAnglePerAxisAndAPlayerInReach() {
            BlockPos floor = ground(Direction.NORTH);
            BlockPos pos = Game.place(RoboLeg.LEG_HINGE_ITEM.get(), floor, Direction.UP);
            TurretBearingEntity hinge = (TurretBearingEntity) Game.level().getBlockEntity(pos);
            // A hinge has one axis, so a list of two angles is refused.
            PacketDistributor.sendToServer(new SyncPackets.JointRest(pos, List.of(10, 20)));
            assertEquals(0, hinge.restDegrees(), "two angles for a hinge's one");
            // Twelve blocks east of the floor is out of reach. Moving back to the usual 3.5 lets
            // the same one-angle packet through.
            Game.player().setPos(floor.getX() + 12.5, floor.getY() + 1, floor.getZ() + 0.5);
            PacketDistributor.sendToServer(new SyncPackets.JointRest(pos, List.of(10)));
            assertEquals(0, hinge.restDegrees(), "out of reach");
            Game.player().setPos(floor.getX() + 3.5, floor.getY() + 1, floor.getZ() + 0.5);
            PacketDistributor.sendToServer(new SyncPackets.JointRest(pos, List.of(10)));
            assertEquals(10, hinge.restDegrees());
        }
    }
}

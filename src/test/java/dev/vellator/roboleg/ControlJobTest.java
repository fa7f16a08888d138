/*
 * Runs the control jobs end to end through the Game harness. Blocks are placed and clicked on the
 * server, packets reach the client, and the client's held keys, screens and frames reach the
 * server again on later ticks. Before each test, fresh() rebuilds a stone floor and resets both
 * players, the screen and the held keys; leave() ends any piloting session left open. The helpers
 * build the usual rigs: synchronizer(), pilotable() for an unassembled, powered synchronizer with
 * a bound laser, and machine() for an assembled walker with two legs. The nested classes add rule
 * checks, session endings, and tests that need a real display.
 */
package dev.vellator.roboleg;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import io.netty.handler.codec.DecoderException;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.lwjgl.glfw.GLFWNativeX11;
import org.lwjgl.opengl.GL11;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Jobs 31-38: the synchronizer, piloting, remote, switching key, modules, camera, advanced link, button and lever. */
class ControlJobTest {
    /**
     * Centre of the test area, renewed for each test. The synchronizer sits here, and other blocks
     * are placed at offsets from it.
     */
    private BlockPos base;

    @BeforeEach
    void fresh() {
        base = Game.area();
        // Lays a 9 by 9 stone floor one block below base. The helpers place blocks on its top
        // face, so they land at base height.
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++) Game.level().setBlockAndUpdate(base.offset(x, -1, z), Blocks.STONE.defaultBlockState());
        ServerPlayer player = Game.player();
        // Stands the server player three blocks south of base at a block centre, within reach for
        // clicks and well inside the 64-block direct control range.
        player.setPos(base.getX() + 0.5, base.getY(), base.getZ() + 3.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.messages.clear();
        player.setHealth(player.getMaxHealth());
        player.stopRiding();
        Minecraft.getInstance().player.setHealth(20);
        // The client player mirrors the server position with yaw 180, which faces north toward
        // base.
        Minecraft.getInstance().player.moveTo(player.getX(), player.getY(), player.getZ(), 180, 0);
        Minecraft mc = Minecraft.getInstance();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Marks the window as active and the GUI as shown, so client input and the HUD are handled
        // as in a visible game.
        mc.windowActive = true;
        mc.options.hideGui = false;
        ClientControls.stop(false);
        mc.setScreen(null);
        // Clears keys a previous test left held, which would otherwise feed a forward or exit
        // command into this one.
        InputConstants.HELD.clear();
    }

    /** Leaves no piloting session, held key or screen behind for the next test. */
    @AfterEach
    void leave() {
        // Ends any session left on the client before the keys and screen are cleared, so the next
        // test starts unpiloted.
        ClientControls.stop(true);
        InputConstants.HELD.clear();
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().options.hideGui = false;
    }

    private static String said() {
        var messages = Game.player().messages;
        // Returns the last chat line, or an empty string when there is none, so an assertion on a
        // missing message fails by comparison instead of throwing.
        return messages.isEmpty() ? "" : messages.getLast().getString();
    }

    private static String text(String key) {
        // Resolves the key to its displayed text, so tests compare against what the language file
        // gives rather than the raw key.
        return Component.translatable(key).getString();
    }

    /** Selects the controller with the switching key, then clicks the module with it. */
    private static void bind(BlockPos controller, BlockPos module) {
        ItemStack key = new ItemStack(RoboLeg.SWITCHING_KEY.get());
        // The first click selects the controller into the key stack. The second click, with the
        // same stack, binds the module to it.
        Game.click(controller, Direction.UP, key, false);
        Game.click(module, Direction.UP, key, false);
    }

    /** One frame drawn by the client: the level, its block entities, the stage events, then the GUI. */
    private static GuiGraphics frame() {
        // Renders one full frame and returns its GuiGraphics.
        return Minecraft.getInstance().gameRenderer.render(Minecraft.getInstance().getTimer());
    }

    private static Screen screen() { return Minecraft.getInstance().screen; }

    /** Clicks the first active widget of the open screen whose text matches. */
    private static void press(Predicate<String> text) {
        // Only active widgets count and the first match wins. When none matches, an AssertionError
        // names the open screen.
        AbstractWidget widget = screen().children().stream().filter(w -> w.active && text.test(w.getMessage().getString()))
                .findFirst().orElseThrow(() -> new AssertionError("no such widget on " + screen()));
        // Clicks one pixel inside the widget's top-left corner with button 0, and requires that
        // the screen handled the click.
        assertTrue(screen().mouseClicked(widget.getX() + 1, widget.getY() + 1, 0));
    }

    private static void press(String key) {
        // Matches the widget whose text equals the translated key exactly.
        press(text(key)::equals);
    }

    /** A machine as the host assembles it: the blocks move into one sub-level; returns where each went. */
    private static List<BlockPos> assemble(BlockPos origin, List<BlockPos> blocks) {
        // Hands the block list to the sub-level container, which assembles them into one
        // sub-level.
        ServerSubLevel sub = SubLevelContainer.getContainer(Game.level()).assemble(origin, blocks);
        // The plot centre at the origin's height, minus the origin, is the shift every block took.
        // For example, a centre at (1000, 64, 0) with the origin at (0, 64, 0) gives an offset of
        // (1000, 0, 0).
        BlockPos offset = sub.getPlot().center(origin.getY()).subtract(origin);
        // Keeps the input order, so moved.get(i) is where blocks.get(i) went.
        return blocks.stream().map(b -> b.offset(offset)).toList();
    }

    /** An assembled, powered walker: the synchronizer and two leg hips in one sub-level, the legs bound. */
    private SynchronizerEntity machine() {
        synchronizer(base);
        // The hips are placed on the floor two blocks to either side of the synchronizer.
        BlockPos left = Game.place(RoboLeg.LEG_HIP_ITEM.get(), base.offset(-2, -1, 0), Direction.UP);
        BlockPos right = Game.place(RoboLeg.LEG_HIP_ITEM.get(), base.offset(2, -1, 0), Direction.UP);
        // The motor sits just south of base with its shaft facing north into the synchronizer.
        motor(base.relative(Direction.SOUTH), Direction.NORTH, 64);
        // The synchronizer is listed first, which is why moved.get(0) is used as the controller
        // below.
        List<BlockPos> moved = assemble(base, List.of(base, left, right, base.relative(Direction.SOUTH)));
        // Binding uses the moved positions, because nothing is left at the original ones after
        // assembly.
        bind(moved.get(0), moved.get(1));
        bind(moved.get(0), moved.get(2));
        // One tick lets the bindings settle before the entity is read back from its new position.
        Game.tick(1);
        return (SynchronizerEntity) Game.level().getBlockEntity(moved.get(0));
    }

    /** A creative motor at pos, its shaft on the given side, turning at rpm. */
    private static CreativeMotorBlockEntity motor(BlockPos pos, Direction shaft, int rpm) {
        // FACING is set to the shaft side, so the motor drives the block on that side.
        Game.level().setBlockAndUpdate(pos, AllBlocks.CREATIVE_MOTOR.get().defaultBlockState().setValue(CreativeMotorBlock.FACING, shaft));
        CreativeMotorBlockEntity motor = (CreativeMotorBlockEntity) Game.level().getBlockEntity(pos);
        // Writes the motor's speed setting directly, as a player turning its value box would.
        motor.generatedSpeed.setValue(rpm);
        return motor;
    }

    /** A synchronizer turned by a motor at 64 rpm with a laser bound to it, not assembled. */
    private SynchronizerEntity pilotable() {
        SynchronizerEntity brain = synchronizer(base);
        motor(base.relative(Direction.SOUTH), Direction.NORTH, 64);
        // The laser lands three blocks north of base at base height; laserFacingStone relies on
        // that spot.
        bind(base, Game.place(RoboLeg.LASER_ITEM.get(), base.offset(0, -1, -3), Direction.UP));
        return brain;
    }

    private SynchronizerEntity synchronizer(BlockPos pos) {
        // Placed on the top face of the block below, so the synchronizer ends up at pos.
        Game.place(RoboLeg.SYNC_ITEM.get(), pos.below(), Direction.UP);
        return (SynchronizerEntity) Game.level().getBlockEntity(pos);
    }

    @Test
    void variantsPlaceAndTheWrenchCyclesThem() {
        BlockPos plain = Game.place(RoboLeg.SYNC_ITEM.get(), base.below(), Direction.UP);
        BlockPos wheel = Game.place(RoboLeg.SYNC_B_ITEM.get(), base.offset(1, -1, 0), Direction.UP);
        BlockPos bottom = Game.place(RoboLeg.SYNC_C_ITEM.get(), base.offset(2, -1, 0), Direction.UP);
        // The plain variant has neither WHEEL nor BOTTOM set.
        assertFalse(Game.state(plain).getValue(SynchronizerBlock.WHEEL) || Game.state(plain).getValue(SynchronizerBlock.BOTTOM));
        assertTrue(Game.state(wheel).getValue(SynchronizerBlock.WHEEL));
        assertTrue(Game.state(bottom).getValue(SynchronizerBlock.BOTTOM));
        assertFalse(Game.state(bottom).getValue(SynchronizerBlock.WHEEL));
        // Each wrench use steps plain to WHEEL, WHEEL to BOTTOM, and BOTTOM back to plain, as the
        // assertions after each use show.
        Game.wrench(plain, Direction.UP, false);
        assertTrue(Game.state(plain).getValue(SynchronizerBlock.WHEEL));
        Game.wrench(plain, Direction.UP, false);
        assertTrue(Game.state(plain).getValue(SynchronizerBlock.BOTTOM));
        Game.wrench(plain, Direction.UP, false);
        assertFalse(Game.state(plain).getValue(SynchronizerBlock.WHEEL) || Game.state(plain).getValue(SynchronizerBlock.BOTTOM));
        // The block entity survives all three state changes.
        assertInstanceOf(SynchronizerEntity.class, Game.level().getBlockEntity(plain));
    }

    @Test
    void rightClickTakesAndReleasesControlOnlyWithPower() {
        SynchronizerEntity brain = synchronizer(base);
        BlockPos laser = Game.place(RoboLeg.LASER_ITEM.get(), base.offset(2, -1, 0), Direction.UP);
        // Clicking before anything is bound gives the assemble_first message.
        Game.click(base, Direction.UP, ItemStack.EMPTY, false);
        assertEquals(text("message.roboleg.assemble_first"), said());
        bind(base, laser);
        assertEquals(text("message.roboleg.module.bound"), said());
        // 16 rpm is below the 32 rpm threshold, so control is refused with a power message.
        CreativeMotorBlockEntity motor = motor(base.relative(Direction.SOUTH), Direction.NORTH, 16);
        Game.click(base, Direction.UP, ItemStack.EMPTY, false);
        assertEquals(text("message.roboleg.synchronizer_power"), said(), "16 rpm is below the 32 it needs");
        assertFalse(brain.controlled());
        // Exactly 32 rpm is accepted, so the threshold is inclusive.
        motor.generatedSpeed.setValue(32);
        Game.click(base, Direction.UP, ItemStack.EMPTY, false);
        assertTrue(brain.controlled(), said());
        // The Open packet has reached the client, which is now piloting this synchronizer's
        // position.
        assertTrue(ClientControls.active(), "Open reached the client and piloting started");
        assertEquals(base, ClientControls.position());
        // A second click on the same block releases control on both sides.
        Game.click(base, Direction.UP, ItemStack.EMPTY, false);
        assertFalse(brain.controlled());
        assertFalse(ClientControls.active(), "Close reached the client");
    }

    @Test
    void settingsScreenSavesKeysAndConfiguration() {
        SynchronizerEntity brain = machine();
        BlockPos at = brain.getBlockPos();
        assertEquals(2, brain.legs().size());

        // The last argument makes this a sneaking click, which opens the settings instead of
        // taking control.
        Game.click(at, Direction.UP, ItemStack.EMPTY, true);
        assertInstanceOf(ClientSynchronizer.SettingsScreen.class, screen(), "sneak-use opens the settings");
        assertFalse(brain.controlled());
        // Key bindings: modules list, then the legs' control keys; forward moves from W to I.
        press("gui.roboleg.bindings");
        // Labels with a format argument are matched on their text before the first '%', since the
        // filled-in part varies.
        press(s -> s.startsWith(text("gui.roboleg.module_legs").split("%")[0].trim()));
        press("W"::equals);
        screen().keyPressed(73, 0, 0);
        press("gui.roboleg.save");
        // The forward key is the first entry, and the saved list holds 17 entries.
        assertEquals(73, brain.controlKeys.getFirst());
        assertEquals(17, brain.controlKeys.size());
        assertInstanceOf(ClientSynchronizer.SettingsScreen.class, screen());

        // Toggles slope slowdown on, as the assertion after saving shows.
        press(s -> s.startsWith(text("gui.roboleg.slope_slowdown").split("%")[0].trim()));
        press("gui.roboleg.advanced");
        // Turns automatic grouping off.
        press(s -> s.startsWith(text("gui.roboleg.auto").split("%")[0].trim()));
        EditBox limit = (EditBox) screen().children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
        // Focuses the yaw limit box, clears it with two backspaces and types 45.
        screen().mouseClicked(limit.getX() + 1, limit.getY() + 1, 0);
        screen().keyPressed(259, 0, 0);
        screen().keyPressed(259, 0, 0);
        screen().charTyped('4', 0);
        screen().charTyped('5', 0);
        int before = brain.legs().getFirst().groupIndex;
        // Each leg's group button shows its letter, and a click advances it. For example, group 3
        // shows D and wraps to group 0.
        press(s -> s.equals(String.valueOf("ABCD".charAt(before))));
        press("gui.roboleg.save");
        // Saving closes the screen and sends the collected settings.
        assertNull(screen());
        assertEquals(45, brain.maxYaw);
        assertTrue(brain.slopeSlowdown);
        assertFalse(brain.autoGroups);
        assertEquals((before + 1) % 4, brain.legs().getFirst().groupIndex);
        assertEquals(text("message.roboleg.saved"), said());

        // Taking control afterwards shows the saved key set in use.
        Game.click(at, Direction.UP, ItemStack.EMPTY, false);
        InputConstants.HELD.add(87);
        Game.tick(2);
        // Holding W (87) no longer moves the machine forward, because forward was rebound to I.
        assertEquals(0, brain.command().forward(), "W is no longer this synchronizer's forward key");
        InputConstants.HELD.add(73);
        Game.tick(2);
        assertEquals(1, brain.command().forward(), "its own saved key is");
    }

    @Test
    void pilotKeysAimAndModuleKeysReachTheMachine() {
        SynchronizerEntity brain = machine();
        BlockPos laser = Game.place(RoboLeg.LASER_ITEM.get(), base.offset(0, -1, -3), Direction.UP);
        bind(brain.getBlockPos(), laser);
        // The module's link behaviour, which holds the name, key and mode checked below.
        ModuleLinkBehaviour link = ModuleNetwork.link(Game.level().getBlockEntity(laser));

        // The module's own settings: sneak-use with an empty hand, then name, key L and toggle mode.
        Game.click(laser, Direction.UP, ItemStack.EMPTY, true);
        // Sneak-use with an empty hand on a bound module opens that module's own settings.
        assertNotNull(screen(), "OpenModule opened the module's settings");
        EditBox name = (EditBox) screen().children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
        screen().mouseClicked(name.getX() + 1, name.getY() + 1, 0);
        for (char c : "Drill".toCharArray()) screen().charTyped(c, 0);
        AbstractWidget key = screen().children().stream().filter(w -> w instanceof RoboGui.KeyButton).findFirst().orElseThrow();
        screen().mouseClicked(key.getX() + 1, key.getY() + 1, 0);
        // Pressing L (76) while the key button is focused records it as the module's key.
        screen().keyPressed(76, 0, 0);
        press(s -> s.startsWith(text("gui.roboleg.module_mode")));
        press("gui.roboleg.save");
        assertNull(screen());
        assertEquals("Drill", link.name);
        assertEquals(76, link.key);
        // Mode 1 is the toggle mode, as the release check below relies on.
        assertEquals(1, link.mode);

        frame();
        Game.click(brain.getBlockPos(), Direction.UP, ItemStack.EMPTY, false);
        assertTrue(ClientControls.active());
        InputConstants.HELD.add(87);
        InputConstants.HELD.add(76);
        // Two ticks let the held keys reach the server as the current command.
        Game.tick(2);
        assertEquals(1, brain.command().forward(), "the held forward key became the command");
        // A non-null aim point means the client's view direction reached the machine.
        assertNotNull(brain.aimPoint(), "the client's aim reached the machine");
        assertTrue(brain.firing(), "the laser's key pressed it");
        InputConstants.HELD.clear();
        // With every key released, forward returns to zero.
        Game.tick(2);
        assertEquals(0, brain.command().forward());
        // The laser keeps firing after release because its mode is toggle.
        assertTrue(brain.firing(), "toggle mode keeps it on after release");

        // The HUD stage of a frame (the level stages call GL directly while piloting, which needs a real context).
        GuiGraphics hud = new GuiGraphics(320, 240);
        // Posts only the post-GUI event with its own GuiGraphics, so the strings drawn can be
        // checked.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud, Minecraft.getInstance().getTimer()));
        assertTrue(hud.strings.contains(text("gui.roboleg.control")), "the HUD draws");
    }

    /**
     * Uses the item in the air through the server game mode, not on a block. Sneak is cleared
     * afterwards so later clicks are not sneaking.
     */
    private static void use(ItemStack held, boolean sneak) {
        ServerPlayer player = Game.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setShiftKeyDown(sneak);
        player.gameMode.useItem(player, Game.level(), held, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
    }

    @Test
    void analogRemoteBindsPilotsWithinRangeAndClears() {
        SynchronizerEntity brain = pilotable();
        ItemStack remote = new ItemStack(RoboLeg.ANALOG_REMOTE.get());
        // An unbound remote used in the air only reports that it is unbound.
        use(remote, false);
        assertEquals(text("message.roboleg.remote.unbound"), said());
        // Clicking the synchronizer with the remote binds it without taking control.
        Game.click(base, Direction.UP, remote, false);
        assertEquals(text("message.roboleg.remote.bound"), said());
        assertFalse(brain.controlled(), "binding does not take control");
        Game.tick(10);

        ServerPlayer player = Game.player();
        // Moves the player 100 blocks south, past the 64-block limit for direct control.
        player.setPos(base.getX() + 0.5, base.getY(), base.getZ() + 100.5);
        use(remote, false);
        assertTrue(brain.controlled() && ClientControls.active(), "remote control reaches past the direct 64 blocks");
        InputConstants.HELD.add(87);
        // Holding W keeps the pilot live, so the server records this player as pilotPlayer.
        Game.tick(11);
        assertSame(player, brain.pilotPlayer());
        use(remote, false);
        assertFalse(brain.controlled() || ClientControls.active(), "using it again releases control");

        // At 130 blocks the remote refuses, so its range lies between 100 and 130 blocks.
        player.setPos(base.getX() + 0.5, base.getY(), base.getZ() + 130.5);
        Game.tick(10);
        use(remote, false);
        assertEquals(text("message.roboleg.remote.range"), said());
        assertFalse(brain.controlled());

        Game.tick(10);
        // Sneak-use clears the remote's binding, and bound then returns null.
        use(remote, true);
        assertEquals(text("message.roboleg.remote.cleared"), said());
        assertNull(AnalogRemoteItem.bound(remote));
    }

    @Test
    void switchingKeyClicksBindDetachAndCancel() {
        SynchronizerEntity brain = synchronizer(base);
        BlockPos laser = Game.place(RoboLeg.LASER_ITEM.get(), base.offset(0, -1, -3), Direction.UP);
        ItemStack key = new ItemStack(RoboLeg.SWITCHING_KEY.get());
        // Clicking a module with nothing selected is refused as invalid.
        Game.click(laser, Direction.UP, key, false);
        assertEquals(text("message.roboleg.module.invalid"), said(), "nothing selected yet");
        Game.click(base, Direction.UP, key, false);
        assertEquals(text("message.roboleg.module.selected"), said());
        // Once the controller is selected, the key stack is in binding mode.
        assertTrue(SwitchingKeyItem.binding(key));
        Game.click(laser, Direction.UP, key, false);
        assertEquals(text("message.roboleg.module.bound"), said());
        assertSame(brain, ModuleNetwork.controller(Game.level().getBlockEntity(laser)));
        // A sneak-click on a bound module detaches it from its controller.
        Game.click(laser, Direction.UP, key, true);
        assertEquals(text("message.roboleg.module.detached"), said());
        assertNull(ModuleNetwork.controller(Game.level().getBlockEntity(laser)));
        // Sneak-use in the air cancels the selection and leaves binding mode.
        use(key, true);
        assertEquals(text("message.roboleg.module.cancelled"), said());
        assertFalse(SwitchingKeyItem.binding(key));
    }

    /** Turns the client's player to look at a point. */
    private static void look(Vec3 at) {
        // Only the client player is turned. The server learns of the aim through the drag's own
        // packets.
        LocalPlayer local = Minecraft.getInstance().player;
        Vec3 d = at.subtract(local.getEyePosition());
        // Yaw follows Minecraft's convention. For example, a target straight north (dx 0, dz -1)
        // gives atan2(0, -1), which is 180 degrees.
        local.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // Pitch is negative for targets above the eye.
        local.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z))));
    }

    @Test
    void switchingKeyDragFromControllerToModuleBindsIt() {
        SynchronizerEntity brain = synchronizer(base);
        // This laser sits two blocks east of the one pilotable uses, so the key has to be aimed at
        // it.
        BlockPos laser = Game.place(RoboLeg.LASER_ITEM.get(), base.offset(2, -1, -3), Direction.UP);
        Game.tick(1);
        // The key is held on both sides: the client starts the drag and the server checks the item
        // when the link arrives.
        Game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RoboLeg.SWITCHING_KEY.get()));
        Minecraft mc = Minecraft.getInstance();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RoboLeg.SWITCHING_KEY.get()));
        look(Vec3.atCenterOf(base));
        // Presses the use key, which stays down until setDown(false) below, so this acts as a
        // press and hold.
        KeyMapping.click(mc.options.keyUse.getKey());
        Game.tick(1);
        assertEquals(base, TunerDrag.from(), "the drag starts on the aimed controller");
        look(Vec3.atCenterOf(laser));
        Game.tick(1);
        // While the button is held, aiming at the module only moves the drag and links nothing.
        assertEquals(base, TunerDrag.from(), "held: nothing is linked yet");
        assertNull(ModuleNetwork.controller(Game.level().getBlockEntity(laser)));
        // Releasing the use key ends the drag. The client then sends the link, and the server
        // binds and reports it.
        mc.options.keyUse.setDown(false);
        Game.tick(1);
        assertNull(TunerDrag.from());
        assertSame(brain, ModuleNetwork.controller(Game.level().getBlockEntity(laser)), "TunerLink bound it on release");
        assertEquals(text("message.roboleg.module.bound"), said());
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** With a display the game window has a GL context and takes the mouse, so these draw and press as in the game. */
    @Nested
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    class OnADisplay {
        private final Minecraft mc = Minecraft.getInstance();

        /** The laser that {@link #pilotable} binds, with stone five blocks ahead of it. */
        private BlockPos laserFacingStone() {
            BlockPos laser = base.offset(0, 0, -3);
            // Puts stone five blocks ahead along the laser's FACING, so the laser has a block to
            // target.
            Game.level().setBlockAndUpdate(laser.relative(Game.state(laser).getValue(LaserDrillBlock.FACING), 5), Blocks.STONE.defaultBlockState());
            return laser;
        }

        @Test
        void aPilotedFrameDrawsTheLasersTargetBracketsAndPutsTheDepthTestBack() {
            pilotable();
            laserFacingStone();
            Game.click(base, Direction.UP, ItemStack.EMPTY, false);
            InputConstants.HELD.add(87);
            Game.tick(2);
            assertTrue(ClientControls.active());
            FlightJobTest.render();
            assertTrue(FlightJobTest.drawn("roboleg_laser_target") > 0, "the target brackets");
            // The overlay must turn the depth test back on after drawing, or later level rendering
            // would be drawn without depth.
            assertTrue(GL11.glIsEnabled(GL11.GL_DEPTH_TEST), "the depth test is on again after the overlay");
        }

        @Test
        void theSwitchingKeyInHandDrawsTheLinks() {
            pilotable();
            Game.tick(1);
            FlightJobTest.render();
            // With no switching key in hand, the link overlay draws nothing.
            assertEquals(0, FlightJobTest.drawn("roboleg_module_lines"), "no key, no overlay");
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RoboLeg.SWITCHING_KEY.get()));
            FlightJobTest.render();
            assertTrue(FlightJobTest.drawn("roboleg_module_lines") > 0, "the line from the laser to its synchronizer");
        }

        /** xdotool presses the mouse in the game window, as a player's hand would. */
        private void mouse(String action) throws Exception {
            // Gets the X11 window id of the game window, so xdotool acts on that window.
            long window = GLFWNativeX11.glfwGetX11Window(mc.getWindow().getWindow());
            // Moves the pointer to (32, 32) inside the window and sends the given action for mouse
            // button 1.
            Process xdotool = new ProcessBuilder("xdotool", "mousemove", "--window", Long.toString(window), "32", "32", action, "1")
                    .inheritIO().start();
            // A non-zero exit from xdotool fails the test.
            assertEquals(0, xdotool.waitFor());
        }

        /** Ticks until the machine fires or stops, as the button's events reach the window. */
        private void tickUntil(SynchronizerEntity brain, boolean firing) throws InterruptedException {
            // Waits at most 100 rounds of a 10 ms sleep plus one tick, a bit over a second, for
            // the window's events to arrive.
            for (int i = 0; i < 100 && brain.firing() != firing; i++) {
                Thread.sleep(10);
                Game.tick(1);
            }
        }

        @Test
        void aLaserOnItsDefaultLeftButtonFiresWhileTheButtonIsHeld() throws Exception {
            SynchronizerEntity brain = pilotable();
            // A laser's default key is -100, which stands for the left mouse button.
            assertEquals(-100, ModuleNetwork.link(Game.level().getBlockEntity(laserFacingStone())).key, "the left button");
            Game.click(base, Direction.UP, ItemStack.EMPTY, false);
            InputConstants.HELD.add(87);
            Game.tick(2);
            assertFalse(brain.firing());
            try {
                mouse("mousedown");
                tickUntil(brain, true);
                assertTrue(brain.firing(), "held, the laser fires");
            } finally {
                // Always releases the button, so a failure does not leave it held for later tests.
                mouse("mouseup");
            }
            tickUntil(brain, false);
            assertFalse(brain.firing(), "let go, it stops");
        }
    }

    @Test
    void cameraMountsOnEveryFaceAndTheWrenchTurnsItsRest() {
        // A stone block two above base, so the camera can be mounted on all six of its faces.
        BlockPos block = base.relative(Direction.UP, 2);
        Game.level().setBlockAndUpdate(block, Blocks.STONE.defaultBlockState());
        // Yaw 0 faces south, so the floor and ceiling mounts are expected to look back north at
        // the placer.
        Game.player().setYRot(0);
        for (Direction face : Direction.values()) {
            BlockPos at = Game.place(RoboLeg.CAMERA_ITEM.get(), block, face);
            assertEquals(face, Game.state(at).getValue(CameraBlock.FACING));
            assertEquals(face.getAxis().isVertical() ? Direction.NORTH : face, CameraPose.forward(Game.state(at)),
                    "floor and ceiling mounts look back at the placer, wall mounts out of the wall");
        }
        // The camera mounted on the top face, used below for the wrench and easing checks.
        BlockPos top = block.relative(Direction.UP);
        // The head's starting yaw matches the rest pose of its state.
        assertEquals(CameraPose.rest(Game.state(top))[0], ((CameraEntity) Game.level().getBlockEntity(top)).yaw(1), 1e-6, "the head starts at rest");
        // Each wrench use turns the rest direction, here from north to south and then to west.
        Game.wrench(top, Direction.UP, false);
        assertEquals(Direction.SOUTH, CameraPose.forward(Game.state(top)));
        Game.wrench(top, Direction.UP, false);
        assertEquals(Direction.WEST, CameraPose.forward(Game.state(top)));
        // Thirty ticks give the head time to ease to the new rest, within 0.01 degrees.
        Game.tick(30);
        assertEquals(CameraPose.rest(Game.state(top))[0], ((CameraEntity) Game.level().getBlockEntity(top)).yaw(1), 0.01,
                "the head eases to its new rest");
    }

    /** The client's copy of a block entity from its update packet, as the chunk brings it. */
    @Test
    void cameraKeyViewsThroughTheCameraWhoseHeadFollowsTheAim() {
        SynchronizerEntity brain = pilotable();
        BlockPos at = Game.place(RoboLeg.CAMERA_ITEM.get(), base.offset(2, -1, -2), Direction.UP);
        bind(base, at);
        CameraEntity camera = (CameraEntity) Game.level().getBlockEntity(at);
        // Gives the camera its own key, so holding it switches the pilot's view to this camera.
        ModuleNetwork.link(camera).key = 67;
        Game.tick(10);
        Minecraft mc = Minecraft.getInstance();
        // F1: the level stages of a piloted frame would otherwise reach the laser marker's direct GL call.
        mc.options.hideGui = true;
        frame();
        Game.click(base, Direction.UP, ItemStack.EMPTY, false);
        InputConstants.HELD.add(67);
        Game.tick(1);
        // A non-null view means the held key selected the camera.
        assertNotNull(CameraView.view(1), "the camera key selected the camera");
        frame();
        // Reads the client level's copy of the entity, since the view position is computed on the
        // client.
        CameraEntity seen = (CameraEntity) mc.level.getBlockEntity(at);
        assertTrue(mc.gameRenderer.getMainCamera().getPosition().distanceTo(seen.localEye()) < 1e-6,
                "CameraViewMixin moved the view to the camera's eye");
        float rest = camera.yaw(1);
        // Turns the pilot's aim 60 degrees. Over 14 frames and ticks the head should follow to
        // rest minus 60, wrapped, within 2 degrees.
        mc.player.setYRot(mc.player.getYRot() + 60);
        for (int i = 0; i < 14; i++) {
            frame();
            Game.tick(1);
        }
        assertEquals(Mth.wrapDegrees(rest - 60), camera.yaw(1), 2, "the head turned with the pilot's aim");
        // Holding Escape (256) ends the session, as in the Session tests.
        InputConstants.HELD.add(256);
        Game.tick(30);
        assertFalse(brain.controlled());
        // With no pilot aim left, the head eases back to its rest yaw within 0.1 degrees.
        assertEquals(rest, camera.yaw(1), 0.1, "and eased back to rest once the aim stopped");
    }

    @Test
    void advancedLinkRampsItsSignalIntoTheBlockItIsMountedOn() {
        SynchronizerEntity brain = pilotable();
        // The block the link is placed on, which is the one that receives its strong power.
        BlockPos mount = base.offset(-2, -1, -2);
        BlockPos at = Game.place(RoboLeg.ADVANCED_LINK_ITEM.get(), mount, Direction.UP);
        bind(base, at);
        AdvancedLinkEntity link = (AdvancedLinkEntity) Game.level().getBlockEntity(at);
        ModuleNetwork.link(link).key = 76;
        // Sets the value box to 20, which becomes a 20-tick transition time.
        link.signalControl.setValueSettings(Game.player(), new ValueSettingsBehaviour.ValueSettings(0, 20), false);
        assertEquals(20, ModuleNetwork.link(link).riseTicks, "the value box sets the transition time");
        Game.click(base, Direction.UP, ItemStack.EMPTY, false);
        InputConstants.HELD.add(87);
        InputConstants.HELD.add(76);
        Game.tick(10);
        int half = link.signal();
        // Ten ticks into a 20-tick rise the signal should be near half of 15 (7.5). The bounds 4
        // to 11 allow for rounding and tick offset.
        assertTrue(half > 3 && half < 12, "half way up: " + half);
        assertEquals(half, Game.level().getDirectSignalTo(mount), "strong power into the mounted-on block");
        assertTrue(Game.state(at).getValue(AdvancedLinkBlock.POWERED));
        // After 22 ticks in all, the 20-tick rise has finished at full strength, 15.
        Game.tick(12);
        assertEquals(15, Game.level().getDirectSignalTo(mount));
        InputConstants.HELD.remove(76);
        // Twelve ticks after release the signal is partway down; after another 12 it is zero and
        // POWERED clears.
        Game.tick(12);
        assertTrue(link.signal() > 0 && link.signal() < 15, "released, it ramps down");
        Game.tick(12);
        assertEquals(0, Game.level().getDirectSignalTo(mount));
        assertFalse(Game.state(at).getValue(AdvancedLinkBlock.POWERED));
        // The session is still live, since only the link's key changed.
        assertTrue(brain.controlled());
    }

    @Test
    void advancedButtonAndLeverDriveTheirBoundModules() {
        BlockPos button = Game.place(RoboLeg.ADVANCED_BUTTON_ITEM.get(), base.offset(-2, -1, 0), Direction.UP);
        BlockPos lever = Game.place(RoboLeg.ADVANCED_LEVER_ITEM.get(), base.offset(2, -1, 0), Direction.UP);
        BlockPos laser = Game.place(RoboLeg.LASER_ITEM.get(), base.offset(-2, -1, -3), Direction.UP);
        BlockPos link = Game.place(RoboLeg.ADVANCED_LINK_ITEM.get(), base.offset(2, -1, -3), Direction.UP);
        // The button and lever act as controllers themselves, so their modules are bound without
        // any synchronizer.
        bind(button, laser);
        bind(lever, link);
        var laserEntity = Game.level().getBlockEntity(laser);
        assertFalse(ModuleNetwork.directActive(laserEntity));
        Game.click(button, Direction.UP, ItemStack.EMPTY, false);
        assertTrue(ModuleNetwork.directActive(laserEntity), "the pressed button drives its laser");
        // The laser is still active at tick 39 and stops at tick 40, so a press lasts exactly 40
        // ticks.
        Game.tick(39);
        assertTrue(ModuleNetwork.directActive(laserEntity));
        Game.tick(1);
        assertFalse(ModuleNetwork.directActive(laserEntity), "released after 40 ticks");

        // A pulled lever drives its link to full signal within one tick; pushing it back drops the
        // signal to zero.
        Game.click(lever, Direction.UP, ItemStack.EMPTY, false);
        Game.tick(1);
        assertEquals(15, ((AdvancedLinkEntity) Game.level().getBlockEntity(link)).signal(), "the pulled lever drives its link");
        Game.click(lever, Direction.UP, ItemStack.EMPTY, false);
        Game.tick(1);
        assertEquals(0, ((AdvancedLinkEntity) Game.level().getBlockEntity(link)).signal());
    }

    /** Vertices a block entity's registered renderer gives, as the level renderer calls it. */
    private static int drawn(BlockPos pos) {
        // Uses the client's copy of the entity, as the level renderer would.
        var be = Minecraft.getInstance().level.getBlockEntity(pos);
        var out = new MultiBufferSource.BufferSource();
        Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be).render(be, 0.5f, new PoseStack(), out, 0xF000F0, OverlayTexture.NO_OVERLAY);
        // Flushes every pending batch, so the drawn counts are complete before they are summed.
        out.endBatch();
        // Sums the vertices over all render types.
        return out.drawn.values().stream().mapToInt(Integer::intValue).sum();
    }

    @Test
    void synchronizerCameraAndRemoteRenderersDraw() {
        synchronizer(base);
        BlockPos camera = Game.place(RoboLeg.CAMERA_ITEM.get(), base.offset(2, -1, -2), Direction.UP);
        Game.tick(1);
        // Each face is one quad of four vertices, so 42 faces give 168 vertices.
        assertEquals(42 * 4, drawn(base), "every face of geometry/synchronizer.json");
        assertTrue(drawn(camera) > 0);

        // The game bakes the remote's five standalone models; here each is baked as one quad.
        Minecraft mc = Minecraft.getInstance();
        // One shared sprite is enough, because only vertex counts are checked.
        var sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("missingno"), 0, 1, 0, 1);
        // Each of the remote's part models is given a baked model of one quad.
        for (String part : AnalogRemoteRenderer.MODELS)
            mc.getModelManager().models.put(ModelResourceLocation.standalone(AnalogRemoteRenderer.modelId(part)), new SimpleBakedModel(
                    List.of(new BakedQuad(new int[32], -1, Direction.UP, sprite, false)), java.util.Map.of(), sprite));
        ItemStack remote = new ItemStack(RoboLeg.ANALOG_REMOTE.get());
        var out = new MultiBufferSource.BufferSource();
        RegisterClientExtensionsEvent.registeredItems().get(RoboLeg.ANALOG_REMOTE.get()).getCustomRenderer()
                .renderByItem(remote, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), out, 0xF000F0, OverlayTexture.NO_OVERLAY);
        out.endBatch();
        // Five single-quad models at four vertices each give 20 vertices.
        assertEquals(5 * 4, out.drawn.values().stream().mapToInt(Integer::intValue).sum(), "body and four controls");
    }

    /** The rules the synchronizer's jobs rest on. */
    @Nested
    class Rules {
        @Test
        void aSettingsSessionRefusesBadValuesAndCannotBeReplayed() {
            SynchronizerEntity brain = machine();
            Game.click(brain.getBlockPos(), Direction.UP, ItemStack.EMPTY, true);
            var data = ((ClientSynchronizer.SettingsScreen) screen()).data;
            // A Configure with a yaw limit of 80 is sent within the open settings session.
            var configure = new SyncPackets.Configure(data.brain(), data.session(), 2.3f, 80, data.rows(), true, true);
            PacketDistributor.sendToServer(configure);
            // Values above 75 are refused, so the limit stays at its earlier 60.
            assertEquals(60, brain.maxYaw, "a yaw limit above 75 is refused");
            PacketDistributor.sendToServer(new SyncPackets.Configure(data.brain(), data.session(), 2.3f, 30, data.rows(), true, true));
            assertEquals(30, brain.maxYaw);
            PacketDistributor.sendToServer(new SyncPackets.Configure(data.brain(), data.session(), 2.3f, 40, data.rows(), true, true));
            // Once a save is accepted the session is spent, and a later packet with the same
            // session changes nothing.
            assertEquals(30, brain.maxYaw, "the saved session is spent");
            // Builds a full 17-entry key list with -1 in every slot but the first, which holds 20.
            List<Integer> keys = new java.util.ArrayList<>(java.util.Collections.nCopies(17, -1));
            keys.set(0, 20);
            PacketDistributor.sendToServer(new SyncPackets.ControlKeys(data.brain(), data.session(), keys));
            // A key of 20 is outside 32..348, so the whole list is refused and controlKeys stays
            // empty.
            assertEquals(List.of(), brain.controlKeys, "keys outside 32..348 are refused");
            // A one-key list fails decoding, so a partial set never reaches the handler.
            assertThrows(DecoderException.class, () -> PacketDistributor.sendToServer(
                    new SyncPackets.ControlKeys(data.brain(), data.session(), List.of(87))), "a partial key set does not decode");
        }

        @Test
        void onlyALinkKeepsSeveralKeysAndModesAreHoldOrToggle() {
            pilotable();
            BlockPos laser = base.offset(0, 0, -3);
            BlockPos linkAt = Game.place(RoboLeg.ADVANCED_LINK_ITEM.get(), base.offset(2, -1, -3), Direction.UP);
            bind(base, linkAt);
            Game.click(base, Direction.UP, ItemStack.EMPTY, true);
            var data = ((ClientSynchronizer.SettingsScreen) screen()).data;
            ModuleLinkBehaviour drill = ModuleNetwork.link(Game.level().getBlockEntity(laser));
            ModuleLinkBehaviour link = ModuleNetwork.link(Game.level().getBlockEntity(linkAt));
            // A laser keeps only its single key, so a key list sent for it changes nothing.
            PacketDistributor.sendToServer(new SyncPackets.ModuleConfigure(data.brain(), data.session(), drill.id, "a", 76, 0, List.of(76, 77)));
            assertEquals(-100, drill.key, "a laser takes one key");
            PacketDistributor.sendToServer(new SyncPackets.ModuleConfigure(data.brain(), data.session(), link.id, "b", 76, 0, List.of(76, 77)));
            assertEquals(List.of(76, 77), link.keys());
            // This packet sets mode 2, which is refused as a whole, so the name stays b.
            PacketDistributor.sendToServer(new SyncPackets.ModuleConfigure(data.brain(), data.session(), link.id, "c", 78, 2));
            assertEquals("b", link.name, "mode 2 is refused");
        }

        @Test
        void withoutShaftPowerABasicModuleStillGrantsControlAndWorks() {
            // No motor is placed, so the synchronizer is unpowered.
            SynchronizerEntity brain = synchronizer(base);
            BlockPos at = Game.place(RoboLeg.ADVANCED_LINK_ITEM.get(), base.offset(2, -1, 0), Direction.UP);
            bind(base, at);
            AdvancedLinkEntity link = (AdvancedLinkEntity) Game.level().getBlockEntity(at);
            ModuleNetwork.link(link).key = 76;
            BlockPos pos = Game.place(RoboLeg.TURRET_ITEM.get(), base.offset(-2, -1, 0), Direction.UP);
            bind(base, pos);
            TurretBearingEntity turret = (TurretBearingEntity) Game.level().getBlockEntity(pos);
            ModuleNetwork.link(turret).key = -1;
            // Control is granted even without shaft power.
            Game.click(base, Direction.UP, ItemStack.EMPTY, false);
            assertTrue(brain.controlled());
            assertFalse(brain.powered());
            InputConstants.HELD.add(87);
            InputConstants.HELD.add(76);
            // Twenty-five ticks let the link's signal reach 15 while the machine itself does not
            // move.
            Game.tick(25);
            assertEquals(0, brain.command().forward(), "but the unpowered machine stands still");
            assertEquals(15, link.signal(), "the pilot's key raises the advanced link's signal");
            assertNull(turret.aimDirection(), "while a turret needs the shaft power to aim");
        }

        @Test
        void aDirectPilotLosesControlBeyondSixtyFourBlocks() {
            SynchronizerEntity brain = pilotable();
            Game.click(base, Direction.UP, ItemStack.EMPTY, false);
            // At 63 blocks the pilot keeps control; at 66 it is lost on the next tick, so the
            // limit lies between the two.
            Game.player().setPos(base.getX() + 0.5, base.getY(), base.getZ() + 63);
            Game.tick(2);
            assertTrue(brain.controlled());
            Game.player().setPos(base.getX() + 0.5, base.getY(), base.getZ() + 66);
            Game.tick(1);
            assertFalse(brain.controlled() || ClientControls.active());
        }

        @Test
        void theSwitchingKeyRefusesTwoControllersOrAFarModule() {
            synchronizer(base);
            BlockPos button = Game.place(RoboLeg.ADVANCED_BUTTON_ITEM.get(), base.offset(2, -1, 0), Direction.UP);
            BlockPos laser = Game.place(RoboLeg.LASER_ITEM.get(), base.offset(-2, -1, 0), Direction.UP);
            Game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RoboLeg.SWITCHING_KEY.get()));
            // The button is a controller itself, so linking it to the synchronizer is refused as
            // invalid.
            PacketDistributor.sendToServer(new SyncPackets.TunerLink(base, button));
            assertEquals(text("message.roboleg.module.invalid"), said());
            // Thirty blocks away is past the 20-block drag limit, so the link to the laser is
            // dropped.
            Game.player().setPos(base.getX() + 0.5, base.getY(), base.getZ() + 30);
            PacketDistributor.sendToServer(new SyncPackets.TunerLink(base, laser));
            assertNull(ModuleNetwork.controller(Game.level().getBlockEntity(laser)), "a drag ends more than 20 blocks away");
        }
    }

    /** What ends a piloting session, and what does not. */
    @Nested
    class Session {
        private SynchronizerEntity brain;

        @BeforeEach
        void pilot() {
            brain = pilotable();
            // Holds W before the session starts, so steady input keeps the pilot live.
            InputConstants.HELD.add(87);
        }

        private void take() {
            Game.click(base, Direction.UP, ItemStack.EMPTY, false);
            Game.tick(2);
            assertTrue(brain.controlled() && ClientControls.active());
            assertSame(Game.player(), brain.pilotPlayer(), "input keeps the pilot live");
        }

        private void endsBothSides() {
            // One tick lets the client end its session and send Close to the server.
            Game.tick(1);
            assertFalse(ClientControls.active());
            assertFalse(brain.controlled(), "Close reached the server");
        }

        @Test
        void escapeEndsIt() {
            take();
            InputConstants.HELD.add(256);
            endsBothSides();
        }

        @Test
        void theExitKeyOfThisSynchronizerEndsIt() {
            // Copies the default key set and puts 88 in slot 7, this synchronizer's exit key, so
            // only that key should end the session.
            List<Integer> keys = new java.util.ArrayList<>(java.util.Arrays.stream(ControlBindings.defaults()).boxed().toList());
            keys.set(7, 88);
            // Set directly on the server entity, so the session picks up this key set when it
            // opens.
            brain.controlKeys = List.copyOf(keys);
            take();
            InputConstants.HELD.add(88);
            endsBothSides();
        }

        @Test
        void openingAScreenEndsIt() {
            take();
            // Opening any screen ends the session at once, on both sides, with no tick in between.
            Minecraft.getInstance().setScreen(new Screen(Component.empty()) {});
            assertFalse(ClientControls.active());
            assertFalse(brain.controlled());
        }

        @Test
        void deathEndsIt() {
            take();
            Minecraft.getInstance().player.setHealth(0);
            endsBothSides();
        }

        @Test
        void silenceEndsItAfterAHundredTicks() {
            take();
            // Ticks only the server and its level, not through Game.tick, so the client sends no
            // input during these ticks.
            var game = Game.boot();
            for (int i = 0; i < 100; i++) {
                game.server.tickServer();
                game.serverLevel.tick();
            }
            assertTrue(brain.controlled());
            // After 100 silent ticks the machine is still controlled but has no live pilot.
            assertNull(brain.pilotPlayer(), "stale input idles the machine first");
            game.serverLevel.tick();
            // The 101st silent tick ends control, and Close reaches the client.
            assertFalse(brain.controlled());
            assertFalse(ClientControls.active(), "Close reached the client");
        }

        @Test
        void sneakingDoesNotDismountThePilot() {
            ServerPlayer player = Game.player();
            // A bare anonymous entity serves as the seat the player rides.
            Entity seat = new Entity(EntityType.ITEM, Game.level()) {};
            Game.level().addFreshEntity(seat);
            player.startRiding(seat);
            take();
            // Sneaking while piloting keeps the player on the seat.
            player.setShiftKeyDown(true);
            Game.tick(1);
            assertSame(seat, player.getVehicle());
            InputConstants.HELD.add(256);
            Game.tick(1);
            // Once Escape has ended control, sneaking dismounts as usual.
            player.setShiftKeyDown(true);
            Game.tick(1);
            assertNull(player.getVehicle(), "once control ends, sneaking gets off");
            // Removes the seat so it does not stay in the shared level for later tests.
            seat.discard();
        }
    }
}

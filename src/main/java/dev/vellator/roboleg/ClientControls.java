/*
 * Runs the pilot side of a remote-control session. start stores the server's open payload, and
 * while it is set, each client tick turns the bound keys into a bit mask, sends input, module-key
 * and aim packets, and suppresses the matching vanilla key mappings. The static fields hold the
 * state of one session at a time. stop clears them and can tell the server. An open screen, death,
 * Escape, the exit action or an eligible right click ends the session. Other handlers cancel
 * vanilla interaction and movement input, and the HUD handler draws status, engine and laser
 * windows from the payload and loaded block entities.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Client-side remote control: while active, vanilla movement and bound key mappings are suppressed and pilot input is sent to the server. */
@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class ClientControls {
    /**
     * data is non-null exactly while a session runs, and every handler tests it first. keys maps
     * action indexes to key codes, and a negative entry means unbound. Index 16 is read, so the
     * array needs at least 17 slots.
     */
    private static SyncPackets.Open data; private static int[] keys;
    /**
     * ticks drives the every-other-tick packets, and lastMask holds the last mask sent. The brake
     * counter is reset to 12 on each tick the brake bit is held, then drops by one per tick, so
     * the HUD label lingers after release.
     */
    private static int ticks, lastMask, brakeNoticeTicks; static void airBrakeNotice(int mask) { if ((mask & ControlMath.AIR_BRAKE) != 0) brakeNoticeTicks = 12; else if (brakeNoticeTicks > 0) brakeNoticeTicks--; }
    /**
     * The pose and raise values ease toward their targets each tick, and the previous copies allow
     * partial-tick interpolation. 2.3 is the height restored on every stop.
     */
    private static float targetHeight = 2.3F; private static final float[] remote = new float[4], previousRemote = new float[4]; private static float raise, previousRaise;
    /**
     * Interpolates between the last two ticks' values. For example, previous 0.2, current 0.4 and
     * partial 0.5 give 0.3.
     */
    static float remotePose(int index, float partial) { return Mth.lerp(partial, previousRemote[index], remote[index]); }
    static float remoteRaise(float partial) { return Mth.lerp(partial, previousRaise, raise); }
    /**
     * raise moves 20% of the way toward 1 while a session exists and toward 0 otherwise, e.g. 0,
     * then 0.2, then 0.36. Each of the four pose values moves 35% toward the target decoded from
     * the mask. It is called on inactive ticks too, so the pose settles back after a session ends.
     */
    private static void animateRemote(int mask) { previousRaise = raise; raise += ((data != null ? 1F : 0F) - raise) * 0.2F; var target = SynchronizerEntity.controlTargets(ControlMath.decode(mask));
        for (int i = 0; i < 4; i++) { previousRemote[i] = remote[i]; remote[i] += (target[i] - remote[i]) * 0.35F; } }
    public static boolean active() { return data != null; }
    public static BlockPos position() { return data == null ? null : data.brain(); }
    /**
     * A repeat of the current session is ignored. Otherwise the previous session is closed with a
     * notice to the server before the new payload's height, bindings and counters take effect.
     */
    public static void start(SyncPackets.Open payload) { if (data != null && data.session().equals(payload.session())) return; stop(true);
        assistantActive = false; sprinting = false; targetHeight = payload.height(); data = payload; keys = ControlBindings.of(payload.controlKeys()); ticks = 0;
        // Resetting lastMask to -1 and ticks to 0 restarts the change test and the even-tick
        // cadence for the new session.
        lastMask = -1; var mc = Minecraft.getInstance(); mc.setScreen(null); mc.mouseHandler.grabMouse();
        // Right click can end the session only after it has been seen released, so a button still
        // held when the session opens does not stop it at once.
        rightReady = GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_RELEASE; }
    /**
     * This is a server-side close: only the matching session ends, and no Close packet is sent
     * back.
     */
    public static void close(UUID session) { if (data != null && data.session().equals(session)) stop(false); }
    /**
     * data is cleared before sending, so handlers see the session as inactive. The Close packet
     * goes out only when notify is set and a connection exists, and it carries the old brain and
     * session.
     */
    public static void stop(boolean notify) { CameraView.reset(); PilotView.reset(); var old = data; data = null; brakeNoticeTicks = 0; assistantActive = false; sprinting = false; targetHeight = 2.3F;
        if (old != null && notify && Minecraft.getInstance().getConnection() != null)
            PacketDistributor.sendToServer(new SyncPackets.Close(old.brain(), old.session())); }
    /**
     * Status for another brain or session is dropped, so a late status from an ended session
     * cannot change the current HUD state.
     */
    public static void assistStatus(SyncPackets.AssistStatus status) { if (data != null && data.brain().equals(status.brain()) && data.session().equals(status.session())) {
        PilotView.set(status.seatBody(), status.hullBody()); assistantActive = status.active(); sprinting = status.sprinting(); targetHeight = status.targetHeight(); } }
    /**
     * The assistant appears only when the payload enables slope slowdown. assistantActive also
     * needs the server to report it active.
     */
    static float targetHeight() { return targetHeight; } static boolean assistantVisible() { return data != null && data.slopeSlowdown(); }
    static boolean assistantActive() { return assistantVisible() && assistantActive; }
    private static boolean sprinting, assistantActive; private static boolean down(int key) { return InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), key); }
    /**
     * Negative bindings count as unbound and are never polled.
     */
    private static boolean bound(int action) { return keys[action] >= 0 && down(keys[action]); }

    /**
     * The exit checks run before any input is read. A missing player, level or connection ends the
     * session silently. An open screen, death, Escape or action 7 ends it with a Close to the
     * server.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Pre event) {
        var mc = Minecraft.getInstance(); if (data == null) { animateRemote(0); return; }
        if (mc.player == null || mc.level == null || mc.getConnection() == null) { stop(false); return; }
        if (mc.screen != null || !mc.player.isAlive() || down(GLFW.GLFW_KEY_ESCAPE) || bound(7)) { stop(true); return; }
        // ticks increments before the packet tests, so the periodic packets go out on even ticks,
        // starting at tick 2.
        CameraView.tick(data); int mask = 0; ticks++;
        if (mc.isWindowActive()) {
            boolean wings = data.modules().stream().anyMatch(m -> m.kind().equals("wings")), hover = data.modules().stream().anyMatch(m -> m.kind().equals("hover"));
            // Action i sets bit i, e.g. holding action 2 gives mask 4. With leg rows, actions 0–6
            // all work. With only wings or hover, action 6 is dropped.
            for (int i = 0; i < 7; i++) if ((!data.rows().isEmpty() || ((wings || hover) && i < 6)) && bound(i)) mask |= 1 << i;
            // Raise and lower need legs or hover, and sprint needs legs. Lift, fold and altitude
            // hold need wings. The air brake needs wings or hover.
            if ((!data.rows().isEmpty() || hover) && bound(8)) mask |= ControlMath.RAISE; if ((!data.rows().isEmpty() || hover) && bound(9)) mask |= ControlMath.LOWER;
            if (wings && bound(10)) mask |= ControlMath.LIFT_UP; if (wings && bound(11)) mask |= ControlMath.LIFT_DOWN; if ((wings || hover) && bound(12)) mask |= ControlMath.AIR_BRAKE;
            if (wings && bound(13)) mask |= ControlMath.FOLD_WINGS; if (wings && bound(14)) mask |= ControlMath.ALTITUDE_HOLD; if (!data.rows().isEmpty() && bound(16)) mask |= ControlMath.SPRINT;
            // FIRE is set when any key of any laser module is down, regardless of the action
            // bindings.
            if (data.modules().stream().anyMatch(m -> m.kind().equals("laser") && m.keys().stream().anyMatch(ModuleBindingScreen::down))) mask |= ControlMath.FIRE;
        } airBrakeNotice(mask); animateRemote(mask);
        // Input is sent whenever the mask changes and on every even tick anyway, so the server
        // keeps receiving held input. Module keys and aim are sent on even ticks only, with an
        // empty key list while the window is unfocused.
        if (mask != lastMask || ticks % 2 == 0) { PacketDistributor.sendToServer(new SyncPackets.Input(data.brain(), data.session(), mask)); lastMask = mask; }
        if (ticks % 2 == 0) { PacketDistributor.sendToServer(new SyncPackets.ModuleInput(data.brain(), data.session(), mc.isWindowActive()
                ? data.modules().stream().filter(m -> m.keys().stream().anyMatch(ModuleBindingScreen::down)).map(SyncPackets.ModuleRow::id).toList() : List.of()));
            var camera = mc.gameRenderer.getMainCamera(); var forward = camera.getLookVector();
            PacketDistributor.sendToServer(new SyncPackets.Aim(data.brain(), data.session(), camera.getPosition(), new Vec3(forward.x(), forward.y(), forward.z()))); }
        // Any vanilla mapping that shares a key with a pilot binding is forced up and its queued
        // clicks are drained, so a pilot key that is also a vanilla key does not trigger both.
        for (var mapping : mc.options.keyMappings) if (mapping != null && Arrays.stream(keys).anyMatch(k -> k == mapping.getKey().getValue())) { mapping.setDown(false); while (mapping.consumeClick()) {} }
        // Movement, jump and sneak are forced up whatever keys they use. movement also zeroes the
        // resulting input.
        mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(false); mc.options.keyLeft.setDown(false); mc.options.keyRight.setDown(false); mc.options.keyJump.setDown(false); mc.options.keyShift.setDown(false);
    }

    private static boolean rightReady;
    /**
     * Only the right button matters. A press after a release ends the session and is cancelled,
     * unless some module's key list contains -101, in which case the press passes through.
     */
    @SubscribeEvent public static void mouse(InputEvent.MouseButton.Pre event) {
        if (data == null || Minecraft.getInstance().screen != null) return;
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return;
        if (event.getAction() == GLFW.GLFW_RELEASE) rightReady = true;
        else if (event.getAction() == GLFW.GLFW_PRESS && rightReady && data.modules().stream().noneMatch(m -> m.keys().contains(-101))) { stop(true); event.setCanceled(true); }
    }
    /**
     * While piloting, interaction key triggers are cancelled without a hand swing.
     */
    @SubscribeEvent public static void interaction(InputEvent.InteractionKeyMappingTriggered event) { if (data != null) { event.setCanceled(true); event.setSwingHand(false); } }
    @SubscribeEvent public static void movement(MovementInputUpdateEvent event) { if (data == null) return; var input = event.getInput(); input.forwardImpulse = 0; input.leftImpulse = 0; input.up = false; input.down = false; input.left = false; input.right = false; input.jumping = false; input.shiftKeyDown = false; }
    /**
     * Any screen opening during a session ends it with a Close notice. tick also catches a screen
     * that is already open.
     */
    @SubscribeEvent public static void screen(ScreenEvent.Opening event) { if (data != null && event.getNewScreen() != null) stop(true); }

    /**
     * The HUD is hidden when the vanilla hide-GUI option is on.
     */
    static boolean hudVisible() { return data != null && !Minecraft.getInstance().options.hideGui; }
    @SubscribeEvent public static void hud(RenderGuiEvent.Post event) {
        if (!hudVisible()) return; var mc = Minecraft.getInstance(); var g = event.getGuiGraphics();
        // All windows are drawn at 65% scale, so the layout numbers below are in scaled units. The
        // brake notice is drawn after popPose, at full scale.
        g.pose().pushPose(); g.pose().scale(.65f, .65f, 1);
        // Lasers count only when their controller sits at the session brain. They are sorted by
        // id, and at most six get rows.
        var lasers = ModuleNetwork.loaded(mc.level).stream().filter(m -> m.blockEntity instanceof LaserDrillEntity && ModuleNetwork.controller(m.blockEntity) != null
                && ModuleNetwork.controller(m.blockEntity).getBlockPos().equals(position())).sorted(Comparator.comparing(m -> m.id)).toList();
        int shown = Math.min(6, lasers.size());
        var flightBrain = mc.level.getBlockEntity(data.brain()) instanceof SynchronizerEntity b ? b : null;
        boolean hold = flightBrain != null && flightBrain.altitudeHolding;
        boolean legs = !data.rows().isEmpty();
        int x = 9, y = 9;
        var lines = new ArrayList<Line>();
        // A leg row counts as powered when its hip leg turns at speed 1 or more in either
        // direction. The first line shows powered and total rows, or the module count without
        // legs, and it is green when anything is powered.
        long powered = data.rows().stream().filter(r -> mc.level.getBlockEntity(r.hip()) instanceof LegEntity leg && Math.abs(leg.getSpeed()) >= 1).count();
        lines.add(new Line(data.rows().isEmpty() ? tr("gui.roboleg.module_count", data.modules().size()) : tr("gui.roboleg.power", powered, data.rows().size()), powered > 0 ? 0xFFA9DFB5 : 0xFFFFAA86));
        if (!legs && data.modules().stream().anyMatch(m -> m.kind().equals("wings")) && flightBrain != null)
            lines.add(new Line(flightBrain.wingsFolded ? tr("gui.roboleg.wings_folded") : tr("gui.roboleg.wing_power", Math.round(flightBrain.wingPower * 100)), 0xFFB7D9EC));
        if (legs || data.modules().stream().anyMatch(m -> m.kind().equals("hover")))
            lines.add(new Line(tr(legs ? "gui.roboleg.target_height" : "gui.roboleg.target_hover_height", targetHeight < 0 ? "\u2014" : String.format(Locale.ROOT, "%.2f", targetHeight)), 0xFFB7D9EC));
        if (assistantVisible()) lines.add(new Line(tr(assistantActive() ? "gui.roboleg.assistant_active" : "gui.roboleg.assistant_wait"), assistantActive() ? 0xFFA9DFB5 : 0xFFB7C7D0));
        if (legs) lines.add(new Line(tr(sprinting ? "gui.roboleg.sprint_on" : "gui.roboleg.sprint_off", ControlBindings.name(keys[16])), sprinting ? 0xFFFFD284 : 0xFFB7C7D0));
        if (hold) lines.add(new Line(tr(flightBrain.altitudeLimited ? "gui.roboleg.altitude_limited" : "gui.roboleg.altitude_target", String.format(Locale.ROOT, "%.0f", flightBrain.altitudeTarget)), flightBrain.altitudeLimited ? 0xFFFFAA86 : 0xFFA9DFB5));
        var control = tr("gui.roboleg.control"); var engines = ModuleNetwork.loaded(mc.level).stream()
                .filter(m -> m.blockEntity instanceof EngineControllerEntity && ModuleNetwork.controller(m.blockEntity) != null && ModuleNetwork.controller(m.blockEntity).getBlockPos().equals(position()))
                .sorted(Comparator.comparing(m -> m.id)).map(m -> (EngineControllerEntity) m.blockEntity).toList();
        var engine = engines.isEmpty() ? null : enginePanel(engines, engineKeys()); Component laserTitle = tr("gui.roboleg.laser.title");
        // All windows share one width: the widest title or line plus padding, and at least 130.
        // When lasers are shown, it also fits the laser title and a clipped name plus the cooling
        // label.
        Component cooling = tr("gui.roboleg.laser.cooling"); int width = Math.max(MIN_WIDTH, Math.max(fit(mc, control, lines), engine == null ? 0 : fit(mc, engine.title(), engine.lines())));
        if (shown > 0) width = Math.max(width, Math.max(mc.font.width(laserTitle) + 12, LASER_NAME + 70 + mc.font.width(cooling)));
        // Each window starts 6 units below the previous window's bottom.
        int windowY = textWindow(g, mc, "hud_title", control, lines, x, y, width) + 6; if (engine != null) windowY = textWindow(g, mc, "hud_window", engine.title(), engine.lines(), x, windowY, width) + 6;
        // The laser body is 6 units tall plus 25 per row, e.g. three lasers give 81.
        int laserTop = shown > 0 ? window(g, mc, "hud_window", laserTitle, x, windowY, width, 6 + shown * 25) : 0;
        for (int i = 0; i < shown; i++) {
            // Each row sits 25 units below the one before, and its heat bar lies 12 to 17 units
            // under the text.
            var module = lasers.get(i); var laser = (LaserDrillEntity) module.blockEntity; int top = laserTop + 5 + i * 25;
            float heat = laser.temperature(event.getPartialTick().getGameTimeDeltaPartialTick(false));
            // An unnamed module falls back to the block name. The name is clipped to 110 units,
            // then followed by the heat percentage and a 3×3 mark for wide lasers.
            String name = module.name.isBlank() ? laser.getBlockState().getBlock().getName().getString() : module.name;
            var label = Component.literal(mc.font.plainSubstrByWidth(name, LASER_NAME) + " \u00b7 " + Math.round(heat * 100) + "%" + (laser.wide() ? " \u00b7 3\u00d73" : ""));
            g.drawString(mc.font, label, x + 5, top, laser.thermal.overheated() ? 0xFFFF785A : 0xFFDDCCFF);
            if (laser.thermal.overheated()) g.drawString(mc.font, cooling, x + width - 5 - mc.font.width(cooling), top, 0xFFFF785A);
            g.fill(x + 5, top + 12, x + width - 5, top + 17, 0xFF101820);
            // Bar length scales with heat across the inner width, e.g. width 130 and heat 0.5 give
            // 60 units. The bar is red when overheated, orange above 0.7 and violet otherwise.
            g.fill(x + 5, top + 12, x + 5 + Math.round((width - 10) * heat), top + 17, laser.thermal.overheated() ? 0xFFFF542E : heat > .7 ? 0xFFFF813A : 0xFFBA8AFF);
        }
        g.pose().popPose();
        if (brakeNoticeTicks > 0) {
            // Opacity is 45 per remaining tick, capped at 255. The label stays opaque until 5
            // ticks remain (225), then fades. The backdrop uses three quarters of that alpha, e.g.
            // 191 at full.
            int alpha = Math.min(255, brakeNoticeTicks * 45);
            var label = tr("gui.roboleg.air_brake"); int tw = mc.font.width(label);
            int cx = g.guiWidth() / 2, cy = g.guiHeight() - 76, bg = (alpha * 3 / 4) << 24 | 0x19252E;
            g.fill(cx - tw / 2 - 8, cy - 5, cx + tw / 2 + 8, cy + 14, bg); g.drawCenteredString(mc.font, label, cx, cy, alpha << 24 | 0xFFD284);
        }
    }
    private static final int MIN_WIDTH = 130, LASER_NAME = 110;
    /**
     * The width is the widest text plus 14 units of padding.
     */
    private static int fit(Minecraft mc, Component title, List<Line> lines) { int widest = mc.font.width(title); for (var row : lines) widest = Math.max(widest, mc.font.width(row.text())); return widest + 14; }
    /**
     * Draws an 18-unit header strip and then a body at 70% opacity, restoring full colour before
     * the title. It returns the y of the body's top.
     */
    private static int window(GuiGraphics g, Minecraft mc, String strip, Component title, int x, int y, int width, int bodyHeight) {
        RoboGui.slice(g, strip, x, y, width, 18, true); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); g.setColor(1, 1, 1, .7f);
        RoboGui.slice(g, "hud_body", x, y + 18, width, bodyHeight, true); g.setColor(1, 1, 1, 1); g.drawString(mc.font, title, x + 6, y + 5, 0xFFDDCCFF); return y + 18;
    }
    private static record Line(Component text, int color) {} private static record Panel(Component title, List<Line> lines) {}
    /**
     * The body is 12 units per line plus 6, and the method returns the window's bottom, e.g. three
     * lines at y 9 give 69.
     */
    private static int textWindow(GuiGraphics g, Minecraft mc, String strip, Component title, List<Line> lines, int x, int y, int width) {
        int height = lines.size() * 12 + 6, line = window(g, mc, strip, title, x, y, width, height) + 5;
        for (var row : lines) { g.drawString(mc.font, row.text, x + 6, line, row.color); line += 12; } return y + 18 + height;
    }
    /**
     * Joins the distinct key names bound to engine modules with slashes. When none are bound, it
     * uses the name for key -1.
     */
    private static Component engineKeys() {
        var names = data.modules().stream().filter(m -> m.kind().equals("engine")).flatMap(m -> m.keys().stream()).distinct()
                .map(key -> ModuleBindingScreen.keyName(key).getString()).toList(); return names.isEmpty() ? ModuleBindingScreen.keyName(-1) : Component.literal(String.join(" / ", names));
    }
    /**
     * Counts running engines and takes the highest heat. Remaining time is the minimum over
     * running engines when any run, otherwise over all engines. For example, engines with 200 and
     * 80 ticks where only the first runs show 200.
     */
    private static Panel enginePanel(List<EngineControllerEntity> engines, Component keys) {
        int on = 0; float heat = 0; for (var e : engines) { if (e.on()) on++; heat = Math.max(heat, e.heat()); }
        boolean any = on > 0; double left = engines.stream().filter(e -> !any || e.on()).mapToDouble(EngineControllerEntity::remainingTicks).min().orElse(0);
        var title = engines.size() > 1 ? tr("gui.roboleg.engine.title_n", engines.size()) : tr("gui.roboleg.engine.title");
        var state = on == 0 ? tr("gui.roboleg.engine.off") : on == engines.size() ? tr("gui.roboleg.engine.on") : tr("gui.roboleg.engine.partial", on, engines.size());
        return new Panel(title, List.of(new Line(tr("gui.roboleg.engine.status", state, keys), on > 0 ? 0xFFA9DFB5 : 0xFFB7C7D0),
                new Line(tr("gui.roboleg.engine.heat", Math.round(heat * 100)), heat >= .75f ? 0xFFFF785A : 0xFFB7D9EC),
                new Line(tr("gui.roboleg.engine.remaining", EngineFuelBudget.time(left)), 0xFFB7D9EC)));
    }
    /**
     * All HUD text goes through ClientSynchronizer's translation helper.
     */
    private static Component tr(String key, Object... value) { return ClientSynchronizer.tr(key, value); }

    /**
     * The class holds only static state and handlers and is never instantiated.
     */
    private ClientControls() { }
}

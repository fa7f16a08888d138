/*
 * A client screen that edits a turret joint's pitch stops, aiming speed and idle mode. The values
 * are copied from the block entity when the screen is built, changed through sliders, number
 * fields, toggle buttons and the scroll wheel, and sent to the server only by accept as an
 * AimSettings packet. Cancel, Escape or the joint disappearing drop the edits. Each Stop pairs a
 * value and an on flag with its own EditBox and toggle button. show writes into a box with the
 * writing flag raised, so the box's responder does not treat the change as player input. init
 * computes the layout that the input and drawing methods read, so it must run before any of them.
 */
package dev.vellator.roboleg;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The pitch limits, aiming speed and idle mode of a turret joint.
 *
 * <p>Both stops have draggable handles and numeric fields, each can be switched on or off, and values are clamped to the joint's range. When the
 * two stops cross, {@link #order} moves the one the player did not touch last onto the other.
 */
final class AimSettingsScreen extends Screen {

    /**
     * Sizes are in GUI pixels. TRAVEL is the handle's path on the 82-wide track, 82 - 2*5 = 72.
     * NAME_X = 29 and NAME_WIDTH = 82 - 29 - 4 = 49. LIMITS and SPEED are the heights of the two
     * panels.
     */
    private static final int WIDTH = 120, MIDDLE = 94, MARGIN = 4, SQUARE = 82, STRIP = 20, INSET = 5, TRAVEL = SQUARE - 2 * INSET,
            HANDLE = 10, NUMBER_WIDTH = 24, NAME_X = 5 + NUMBER_WIDTH, NAME_WIDTH = SQUARE - NAME_X - 4, HALF = (SQUARE - 2) / 2, GAP = 2,
            LIMITS = 95, SPEED = 49;

    private final BlockPos pos;
    /**
     * The joint's aim range in degrees; every stop is clamped to -range..range.
     */
    private final int range;
    private final Stop minimum, maximum;

    /**
     * speed is an index into AimingSpeedBehaviour's steps, from 0 to count()-1; idle is an index
     * into TurretReturnBehaviour.Mode.values().
     */
    private int speed, idle;
    /**
     * The stop the player raised, lowered or typed into last; when the stops cross, the other one is moved onto it. When nothing has been touched
     * yet, the minimum is.
     */
    private Stop last;
    /**
     * The stop whose handle is held, or null; draggingSpeed is set instead while the speed handle
     * is held.
     */
    private Stop dragged;
    /**
     * writing is true only inside show. assembled is the joint state init laid the screen out for;
     * tick rebuilds the screen when it changes.
     */
    private boolean draggingSpeed, writing, assembled;

    /**
     * Layout positions set by init and read by the input and drawing methods.
     */
    private int left, top, total, limitsY, speedY, rowLeft;
    private List<FormattedCharSequence> titleLines;

    private static final class Stop {
        final String name;
        /** Whether the limit applies at all. */
        boolean on;
        int degrees;
        EditBox box;
        RoboGui.Button toggle;
        /**
         * Top of this stop's number row, set in init and used for scroll hits and drawing.
         */
        int fieldY;

        Stop(String name, boolean on, int degrees) {
            this.name = name;
            this.on = on;
            this.degrees = degrees;
        }
    }

    private AimSettingsScreen(TurretBearingEntity joint) {
        super(joint.getBlockState().getBlock().getName());
        this.pos = joint.getBlockPos();
        this.range = joint.aimRange();
        // A stop that is off starts at its end of the range, so with range 90 switching the
        // minimum on first shows -90.
        this.minimum = new Stop("min", joint.minAngle.enabled(), joint.minAngle.enabled() ? joint.minAngle.degrees() : -range);
        this.maximum = new Stop("max", joint.maxAngle.enabled(), joint.maxAngle.enabled() ? joint.maxAngle.degrees() : range);
        this.speed = joint.aimingSpeed.getValue();
        this.idle = joint.returnMode.getValue();
        this.last = minimum;
    }

    static void open(TurretBearingEntity joint) {
        // No screen opens when minAngle is null.
        if (joint.minAngle != null) Minecraft.getInstance().setScreen(new AimSettingsScreen(joint));
    }

    private TurretBearingEntity joint() {
        // Looks the block entity up again at pos on every call. It gives null when there is no
        // level, when the entity is not a turret joint, or when it is a LegJoint, and tick then
        // closes the screen.
        return minecraft.level != null && minecraft.level.getBlockEntity(pos) instanceof TurretBearingEntity joint && !(joint instanceof LegJoint) ? joint : null;
    }

    private static Component tr(String key) {
        return Component.translatable("gui.roboleg.aim." + key);
    }

    @Override
    protected void init() {
        TurretBearingEntity joint = joint();
        assembled = joint != null && joint.isAssembled();

        titleLines = font.split(title, WIDTH - 2 * MARGIN);
        int header = RoboGui.headerHeight(titleLines, false);
        // The height adds the header, both panels, the idle row and the cancel/accept row, plus 22
        // pixels for the disassemble button when assembled.
        total = header + GAP + LIMITS + GAP + SPEED + GAP + STRIP + GAP + STRIP + (assembled ? 22 : 0);
        left = (width - WIDTH) / 2;
        // When the window is shorter than the screen, the top stays MARGIN below the window edge
        // instead of going off-screen.
        top = Math.max(MARGIN, (height - total) / 2);
        limitsY = top + header + GAP;
        speedY = limitsY + LIMITS + GAP;
        rowLeft = left + (WIDTH - SQUARE) / 2;

        // The toggle row sits below the limits track at limitsY + 4 + 20 + 2 + 1.
        int fieldY = limitsY + MARGIN + STRIP + GAP + 1, buttonX = rowLeft;
        for (Stop stop : new Stop[] { minimum, maximum }) {
            // A toggle flips the stop and marks it last, so order moves the other stop if the two
            // now cross; then the box and colour are refreshed.
            stop.toggle = addRenderableWidget(new RoboGui.Button(buttonX, fieldY, WIDTH / 3, tr(stop.name + "_short"), metal(stop), () -> {
                stop.on = !stop.on;
                last = stop;
                order();
                show(stop);
            }));
            stop.toggle.setTooltip(Tooltip.create(tr("stop_hint")));
            buttonX += WIDTH / 3 + 2;
        }

        fieldY += STRIP + GAP + 1;
        for (Stop stop : new Stop[] { minimum, maximum }) {
            stop.fieldY = fieldY;
            // Room for a minus sign and three digits.
            EditBox box = new EditBox(font, rowLeft + 3, fieldY + 6, 30, 9, tr(stop.name));
            box.setBordered(false);
            box.setMaxLength(4);
            box.setTextColor(0xFFFFFFFF);
            // The filter admits partial input such as "" or "-" while typing, up to a sign and
            // three digits.
            box.setFilter(text -> text.matches("-?\\d{0,3}"));
            box.setResponder(text -> {
                // Only complete numbers typed by the player count. A number switches the stop on
                // and is clamped, so with range 90, "-120" gives -90. The box keeps the typed text
                // until focus leaves, when tick rewrites it. order is not called here.
                if (!writing && text.matches("-?\\d+")) {
                    stop.on = true;
                    stop.degrees = Math.clamp(Integer.parseInt(text), -range, range);
                    stop.toggle.metal = metal(stop);
                    last = stop;
                }
                // Keep the number centred in its slot.
                if (stop.box != null) centre(stop);
            });
            stop.box = addRenderableWidget(box);
            show(stop);
            fieldY += STRIP + 1;
        }

        int y = speedY + SPEED + GAP;
        RoboGui.Button idleButton = new RoboGui.Button(left, y, WIDTH, idleLabel(), RoboGui.Metal.BRASS, () -> {}) {
            @Override
            public void onPress() {
                // Cycles through the modes and wraps to 0 after the last one.
                idle = (idle + 1) % TurretReturnBehaviour.Mode.values().length;
                setMessage(idleLabel());
            }
        };
        idleButton.setTooltip(Tooltip.create(Component.translatable("gui.roboleg.turret.idle")));
        addRenderableWidget(idleButton);
        y += STRIP + GAP;

        addRenderableWidget(new RoboGui.Button(left, y, WIDTH / 2 - GAP, CommonComponents.GUI_CANCEL, RoboGui.Metal.BRASS, this::onClose));
        addRenderableWidget(new RoboGui.Button(left + WIDTH - (WIDTH / 2 - GAP), y, WIDTH / 2 - GAP, Component.translatable("gui.roboleg.joint.accept"),
                RoboGui.Metal.BRASS, this::accept));
        if (assembled) addRenderableWidget(new RoboGui.Button(left, y + STRIP + GAP, WIDTH, Component.translatable("gui.roboleg.joint.disassemble"), RoboGui.Metal.COPPER, () -> {
            // Disassembly is sent at once, without accept, and the edited limits are dropped.
            PacketDistributor.sendToServer(new SyncPackets.JointDisassemble(pos));
            onClose();
        }));
    }

    private Component idleLabel() {
        // Clamping makes an out-of-range idle value still produce a label instead of throwing.
        return Component.translatable(TurretReturnBehaviour.Mode.values()[Math.clamp(idle, 0, TurretReturnBehaviour.Mode.values().length - 1)].getTranslationKey());
    }

    private static RoboGui.Metal metal(Stop stop) {
        return stop.on ? RoboGui.Metal.BRASS : RoboGui.Metal.DARK;
    }

    /** Centres the number in its slot; text wider than the slot starts at the slot's left edge. */
    private void centre(Stop stop) {
        // With NUMBER_WIDTH 24, text 12 pixels wide is offset by 6; text 30 wide gives max(0,
        // -6)/2 = 0.
        stop.box.setX(rowLeft + 3 + Math.max(0, NUMBER_WIDTH - font.width(stop.box.getValue())) / 2);
    }

    private static String text(Stop stop) {
        // A stop that is off shows an empty box; renderBackground draws a dash in its place.
        return stop.on ? Integer.toString(stop.degrees) : "";
    }

    private void show(Stop stop) {
        writing = true;
        stop.box.setValue(text(stop));
        writing = false;
        stop.toggle.metal = metal(stop);
    }

    /** Moves the stop the player did not just set onto the other one whenever both are on and have crossed. */
    private void order() {
        // For example, with the minimum on at 30, the maximum on at 10 and last being the minimum,
        // the maximum becomes 30.
        if (!minimum.on || !maximum.on || minimum.degrees <= maximum.degrees) return;
        Stop other = last == minimum ? maximum : minimum;
        other.degrees = last.degrees;
        show(other);
    }

    private void set(Stop stop, int degrees) {
        stop.on = true;
        stop.degrees = Math.clamp(degrees, -range, range);
        // last is set before order, so the stop being set keeps its value and the other one
        // follows it.
        last = stop;
        order();
        show(stop);
    }

    private void accept() {
        // Crossing is resolved again here because a typed value may have left the stops crossed
        // without calling order.
        order();
        PacketDistributor.sendToServer(new SyncPackets.AimSettings(pos,
                minimum.on ? minimum.degrees + 181 : 0, maximum.on ? maximum.degrees + 181 : 0, speed, idle));
        onClose();
    }

    @Override
    public void tick() {
        TurretBearingEntity joint = joint();
        // Closes the screen when the joint is gone or is a leg joint.
        if (joint == null) {
            onClose();
            return;
        }
        if (assembled != joint.isAssembled()) {
            // rebuildWidgets runs init again, which adds or removes the disassemble button and
            // resizes the panel; the Stop values survive because they are fields.
            rebuildWidgets();
            return;
        }
        // Leave the fields alone while one of them is being typed into.
        if (minimum.box.isFocused() || maximum.box.isFocused()) return;
        // Once no box has focus, crossing is resolved and any box that differs from its stop, such
        // as a clamped typed value, is rewritten.
        order();
        for (Stop stop : new Stop[] { minimum, maximum })
            if (!stop.box.getValue().equals(text(stop))) show(stop);
    }

    // Handle position on the limits track; a stop that is off sits at its end of the range.
    private double place(Stop stop) {
        // JointDial.place maps degrees onto the track, which starts at rowLeft + INSET and is
        // TRAVEL pixels long.
        return JointDial.place(stop.on ? stop.degrees : stop == minimum ? -range : range, rowLeft + INSET, TRAVEL, range);
    }

    private double speedPlace(int value) {
        // With count() = 5 there are 4 steps, so value 2 sits 72 * 2 / 4 = 36 pixels along the
        // travel.
        return rowLeft + INSET + (double) TRAVEL * value / (AimingSpeedBehaviour.count() - 1);
    }

    private boolean over(double px, double py, int track) {
        // A half-open box, SQUARE wide and STRIP tall, starting at the given track's top edge.
        return px >= rowLeft && px < rowLeft + SQUARE && py >= track && py < track + STRIP;
    }

    private int limitTrack() {
        return limitsY + MARGIN;
    }

    private int speedTrack() {
        return speedY + MARGIN;
    }

    private void drag(double px) {
        if (draggingSpeed)
            speed = Math.clamp(Math.round((px - rowLeft - INSET) * (AimingSpeedBehaviour.count() - 1) / (double) TRAVEL), 0, AimingSpeedBehaviour.count() - 1);
        else set(dragged, JointDial.at(px, rowLeft + INSET, TRAVEL, hasShiftDown() ? 1 : 5, range));
    }

    @Override
    public boolean mouseClicked(double px, double py, int button) {
        if (button == 0 && (over(px, py, limitTrack()) || over(px, py, speedTrack()))) {
            // Take focus off the number fields before dragging.
            setFocused(null);
            draggingSpeed = over(px, py, speedTrack());
            if (!draggingSpeed) {
                double mine = Math.abs(px - place(minimum)), theirs = Math.abs(px - place(maximum));
                // The nearer handle wins. On a tie, for example both stops at the same degree, a
                // click left of them takes the minimum and any other click the maximum, so the
                // pair can be pulled apart in either direction.
                dragged = mine < theirs || (mine == theirs && px < place(minimum)) ? minimum : maximum;
            }
            drag(px);
            return true;
        }
        return super.mouseClicked(px, py, button);
    }

    @Override
    public boolean mouseDragged(double px, double py, int button, double dx, double dy) {
        // Only continues a drag that mouseClicked started.
        if (button == 0 && (dragged != null || draggingSpeed)) {
            drag(px);
            return true;
        }
        return super.mouseDragged(px, py, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double px, double py, int button) {
        if (button == 0 && (dragged != null || draggingSpeed)) {
            // Both are cleared so later drags without a press fall through to the widgets.
            dragged = null;
            draggingSpeed = false;
            return true;
        }
        return super.mouseReleased(px, py, button);
    }

    @Override
    public boolean mouseScrolled(double px, double py, double dx, double dy) {
        // The vertical wheel is used; horizontal scrolling counts only when the vertical amount is
        // 0.
        double turn = dy != 0 ? dy : dx;
        if (turn != 0) {
            for (Stop stop : new Stop[] { minimum, maximum })
                if (over(px, py, stop.fieldY)) {
                    set(stop, stop.degrees + (int) Math.signum(turn) * (hasShiftDown() ? 1 : 5));
                    return true;
                }
            // The speed responds both on its track and on the rpm row drawn just below it.
            if (over(px, py, speedTrack()) || over(px, py, speedTrack() + STRIP + 1)) {
                speed = Math.clamp(speed + (int) Math.signum(turn), 0, AimingSpeedBehaviour.count() - 1);
                return true;
            }
        }
        return super.mouseScrolled(px, py, dx, dy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
            // Enter accepts even while a number field has focus.
            accept();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game from pausing while the screen is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        RoboGui.Metal metal = RoboGui.Metal.BRASS;
        RoboGui.backing(graphics, left, top, WIDTH, total);
        RoboGui.header(graphics, font, metal, left, top, WIDTH, titleLines, null, 0);

        // The panel is centred: (120 - 94) / 2 = 13.
        RoboGui.panel(graphics, metal, left + 13, limitsY, MIDDLE, LIMITS);
        graphics.blitSprite(RoboGui.sprite("slider_horizontal"), rowLeft, limitTrack(), SQUARE, STRIP);
        for (Stop stop : new Stop[] { minimum, maximum }) {
            // A stop that is off draws its handle dimmed.
            if (!stop.on) graphics.setColor(0.5f, 0.5f, 0.5f, 1);
            handle(graphics, place(stop), limitTrack(), mouseX, mouseY, dragged == stop);
            graphics.setColor(1, 1, 1, 1);
            row(graphics, stop.fieldY, tr(stop.name));
            // The dash is hidden while the box has focus so it does not overlap what the player
            // types.
            if (!stop.on && !stop.box.isFocused())
                RoboGui.centred(graphics, font, "\u2014", rowLeft + 3 + NUMBER_WIDTH / 2, stop.fieldY + STRIP / 2, NUMBER_WIDTH,
                        0xFFD8CDBA, false);
        }

        RoboGui.panel(graphics, metal, left + 13, speedY, MIDDLE, SPEED);
        graphics.blitSprite(RoboGui.sprite("slider_horizontal"), rowLeft, speedTrack(), SQUARE, STRIP);
        handle(graphics, speedPlace(speed), speedTrack(), mouseX, mouseY, draggingSpeed);
        int fieldY = speedTrack() + STRIP + 1;
        row(graphics, fieldY, tr("speed"));
        RoboGui.centred(graphics, font, Integer.toString(AimingSpeedBehaviour.rpm(speed)), rowLeft + 3 + NUMBER_WIDTH / 2, fieldY + STRIP / 2,
                NUMBER_WIDTH, 0xFFFFFFFF, false);
    }

    private void row(GuiGraphics graphics, int fieldY, Component name) {
        graphics.blitSprite(RoboGui.sprite("field"), rowLeft, fieldY, SQUARE, STRIP);
        RoboGui.centred(graphics, font, name.getString(), rowLeft + NAME_X + NAME_WIDTH / 2, fieldY + STRIP / 2,
                NAME_WIDTH, 0xFF442406, false);
    }

    /** Draws a slider handle centred on the given point of the track, lit while held or hovered. */
    private void handle(GuiGraphics graphics, double px, int track, int mouseX, int mouseY, boolean held) {
        double py = track + HANDLE;
        // HANDLE / 2 is the integer 5. The handle counts as hovered when the centre of the mouse
        // pixel is within 5 pixels of the handle centre, which sits HANDLE pixels below the
        // track's top, in the middle of the 20-pixel strip.
        boolean hovered = held || Math.abs(mouseX + .5 - px) < HANDLE / 2 && Math.abs(mouseY + .5 - py) < HANDLE / 2;
        graphics.blitSprite(RoboGui.sprite(hovered ? "handle_hover" : "handle"), (int) Math.round(px - HANDLE / 2), (int) Math.round(py - HANDLE / 2), HANDLE, HANDLE);
    }
}

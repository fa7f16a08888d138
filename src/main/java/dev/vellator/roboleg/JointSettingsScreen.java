/*
 * Shows a client screen for setting a leg joint's rest angles with a slider, a pad and number
 * fields, then sends them to the server. open reads each axis's JointFrame to give it a control
 * and a screen-direction sign; init lays out the panels top to bottom and builds one EditBox per
 * Value; and the mouse, scroll and field handlers all write into that Value's degrees. Those
 * degrees are the shared state: rendering and the fields read them, accept turns them back into
 * joint direction and sends a JointRest packet, and tick closes the screen once the block is no
 * longer a LegJoint.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

final class JointSettingsScreen extends Screen {
    /**
     * Width of the whole screen; the two bottom buttons sit at its two edges and the disassemble
     * button spans it.
     */
    private static final int WIDTH = 120;
    private static final int MIDDLE = 94;
    // a panel frame's inset, each side
    private static final int FRAME = 4;
    private static final int LINE = 9;
    private static final int GAP = 2;
    /** Breathing room inside a panel before its first control. */
    private static final int MARGIN = 4;
    /** The pad's size. */
    private static final int SQUARE = 82;
    /** The slider rail's height, and the inset of the handle's travel at either end. */
    private static final int STRIP = 20;
    /**
     * Pixels at each end of a rail that the handle never travels into, leaving TRAVEL = 82 - 10 =
     * 72 pixels of usable track.
     */
    private static final int INSET = 5;
    private static final int TRAVEL = SQUARE - 2 * INSET;
    /**
     * Side of a handle's sprite and of its square hover zone, which lit tests as half this on each
     * axis.
     */
    private static final int HANDLE = 10;
    /** The combined ball handle's height, and its pivot from the top. */
    private static final int ROLL_HEIGHT = 12;
    private static final int ROLL_PIVOT = 7;
    /** The digits field's width. */
    private static final int NUMBER_WIDTH = 24;
    private static final int NAME_X = INSET + NUMBER_WIDTH;
    private static final int NAME_WIDTH = 49;
    /** One button's width and height. */
    private static final int BUTTON_WIDTH = 58;
    private static final int BUTTON_HEIGHT = 20;
    private final BlockPos pos;
    private final Component side;
    /** Flips the horizontal dials so they read the same way on either side of the craft. */
    private final int across;
    /**
     * One Value per joint axis, ordered tilt, bend, then twist by open; slider, padX and padY
     * point at the first value on each control, or are null when the joint has no such axis.
     */
    private final List<Value> values;
    private final Value slider, padX, padY;
    private final boolean ball, copper;
    /**
     * Layout in screen pixels, recomputed by every init, so a resize or rebuildWidgets lays the
     * screen out afresh.
     */
    private int left, top, total, header, controlsY, controlsHeight, fieldsY, fieldsHeight, buttonsY,
            trackY, rowLeft, padLeft, padTop, padWidth, padHeight;
    private List<FormattedCharSequence> titleLines;
    /**
     * The control being dragged with the left button, or null; the pad always records PAD_X, so
     * both of its axes move together.
     */
    private Control dragged;
    /**
     * writing is true only while set fills a box, so the responder does not parse that text back;
     * assembled is the state the current layout was built for.
     */
    private boolean writing, assembled;

    private enum Control { SLIDER, PAD_X, PAD_Y }

    /** One editable axis, kept in screen direction: its sign times the joint's rest degrees. */
    private static final class Value {
        final int index;
        final Control control;
        final String name;
        /**
         * range bounds degrees to plus or minus itself; sign is the frame's ±1, so multiplying by
         * it again converts between screen and joint direction.
         */
        final int range, sign;
        int degrees;
        EditBox box;
        int fieldY;

        Value(int index, Control control, String name, int range, int sign, int rest) {
            this.index = index;
            this.control = control;
            this.name = name;
            this.range = range;
            this.sign = sign;
            this.degrees = sign * rest;
        }
    }

    private JointSettingsScreen(BlockPos pos, Component title, Component side, boolean ball,
                                boolean copper, int across, List<Value> values) {
        super(title);
        this.pos = pos;
        this.side = side;
        this.ball = ball;
        this.copper = copper;
        this.across = across;
        this.values = values;
        slider = find(Control.SLIDER);
        padX = find(Control.PAD_X);
        padY = find(Control.PAD_Y);
    }

    /**
     * Returns null when no value uses that control, which the layout and drawing code take to mean
     * the control is absent.
     */
    private Value find(Control control) {
        return values.stream().filter(v -> v.control == control).findFirst().orElse(null);
    }

    /** Opens the settings for the joint at {@code pos}. */
    static void open(BlockPos pos) {
        var level = Minecraft.getInstance().level;
        // Does nothing when no world is loaded or the block is not a joint; leg joints get this
        // screen, other joints the aim screen.
        if (level != null && level.getBlockEntity(pos) instanceof TurretBearingEntity joint) {
            if (joint instanceof LegJoint) open(joint);
            else AimSettingsScreen.open(joint);
        }
    }

    private boolean assembledNow() {
        return minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof TurretBearingEntity joint
                && joint.isAssembled();
    }

    static void open(TurretBearingEntity joint) {
        var values = new ArrayList<Value>();
        boolean ball = joint instanceof LegBallEntity;
        // Aim hinges swing through plus or minus 90 degrees, every other joint through plus or
        // minus 180.
        int range = joint instanceof AimHingeEntity ? 90 : 180;
        // Looping over kinds on the outside orders the values tilt, bend, twist whatever axis each
        // sits on; each axis has exactly one kind, so every axis gets exactly one value.
        for (var kind : new JointFrame.Kind[]{JointFrame.Kind.TILT, JointFrame.Kind.BEND, JointFrame.Kind.TWIST})
            for (int axis = 0; axis < (ball ? 3 : 1); axis++) {
                var frame = joint.frame(axis);
                if (frame.kind() != kind) continue;
                var control = kind == JointFrame.Kind.TILT ? Control.PAD_X
                        : kind == JointFrame.Kind.BEND ? Control.PAD_Y : Control.SLIDER;
                var name = kind == JointFrame.Kind.TILT ? "side" : kind == JointFrame.Kind.BEND ? "bend"
                        : ball ? "roll" : "turn";
                values.add(new Value(axis, control, name, range, frame.sign(), joint.restDegrees(axis)));
            }
        var side = Component.translatable("gui.roboleg.joint." + (joint.craftFront == null ? "no_front"
                : joint.craftSide < 0 ? "left" : joint.craftSide > 0 ? "right" : "middle"));
        // Only a joint with a front on the left side mirrors the horizontal dials.
        int across = joint.craftFront != null && joint.craftSide < 0 ? -1 : 1;
        Minecraft.getInstance().setScreen(new JointSettingsScreen(joint.getBlockPos(),
                joint.getBlockState().getBlock().getName(), side, ball, joint instanceof LegJoint,
                across, values));
    }

    @Override
    protected void init() {
        // Both pad axes give an 82-pixel square; one alone gives a 20-pixel rail, horizontal for
        // tilt and vertical for bend; neither gives no pad.
        padWidth = padX != null ? SQUARE : padY != null ? STRIP : 0;
        padHeight = padY != null ? SQUARE : padX != null ? STRIP : 0;
        // A ball joint with a slider and a full pad gets 8 + 20 + 82 + 3 = 113 pixels.
        controlsHeight = 2 * FRAME + (slider != null ? STRIP : 0) + padHeight
                + (slider != null && padHeight > 0 ? 3 : 0);
        boolean apart = slider != null && values.size() > 1;
        // Each field row takes 21 pixels, less one after the last; three values with a slider give
        // 8 + 63 - 1 + 3 = 73.
        fieldsHeight = 2 * FRAME + values.size() * 21 - 1 + (apart ? 3 : 0);
        titleLines = font.split(title, WIDTH - 8);
        header = RoboGui.headerHeight(titleLines, true);
        // Kept so tick can tell when the assembled state changes and the disassemble row must
        // appear or go.
        assembled = assembledNow();
        total = header + GAP + controlsHeight + GAP + fieldsHeight + GAP + BUTTON_HEIGHT
                + (assembled ? BUTTON_HEIGHT + GAP : 0);
        left = (width - WIDTH) / 2;
        // Centres the stack vertically but never lets it start above the frame inset on a short
        // window.
        top = Math.max(FRAME, (height - total) / 2);
        controlsY = top + header + GAP;
        fieldsY = controlsY + controlsHeight + GAP;
        buttonsY = fieldsY + fieldsHeight + GAP;
        rowLeft = left + (WIDTH - SQUARE) / 2;
        trackY = controlsY + MARGIN;
        padLeft = left + (WIDTH - padWidth) / 2;
        // The pad sits 3 pixels below the slider rail, or takes the rail's place when there is no
        // slider.
        padTop = trackY + (slider != null ? STRIP + 3 : 0);
        int y = fieldsY + MARGIN;
        for (var value : values) {
            // the gap between the pad's fields and the slider's field
            if (apart && value.control == Control.SLIDER) y += 3;
            value.fieldY = y;
            var box = new EditBox(font, rowLeft + 3, y + 6, 30, 9, name(value));
            box.setBordered(false);
            box.setMaxLength(4);
            box.setTextColor(RoboGui.NUMBER);
            // Lets through partial input such as empty text or a lone minus sign, which the
            // responder ignores until it is a whole number.
            box.setFilter(text -> text.matches("-?\\d{0,3}"));
            box.setValue(Integer.toString(value.degrees));
            box.setResponder(text -> {
                // Numbers beyond the range are stored clamped, so typing 250 stores 180 while the
                // box keeps showing 250 until tick resyncs it after focus leaves.
                if (!writing && text.matches("-?\\d+"))
                    value.degrees = Math.clamp(Integer.parseInt(text), -value.range, value.range);
                if (value.box != null) centre(value);
            });
            value.box = addRenderableWidget(box);
            // The responder was attached after the first setValue, so the initial text is centred
            // here instead.
            centre(value);
            y += 21;
        }
        addRenderableWidget(new RoboGui.Button(left, buttonsY, BUTTON_WIDTH, CommonComponents.GUI_CANCEL,
                RoboGui.Metal.BRASS, this::onClose));
        addRenderableWidget(new RoboGui.Button(left + WIDTH - BUTTON_WIDTH, buttonsY, BUTTON_WIDTH,
                Component.translatable("gui.roboleg.joint.accept"), RoboGui.Metal.BRASS, this::accept));
        // Appears only while the joint is assembled; it sends a JointDisassemble packet and closes
        // without sending rest angles.
        if (assembled)
            addRenderableWidget(new RoboGui.Button(left, buttonsY + BUTTON_HEIGHT + GAP, WIDTH,
                    Component.translatable("gui.roboleg.joint.disassemble"), RoboGui.Metal.COPPER, () -> {
                        PacketDistributor.sendToServer(new SyncPackets.JointDisassemble(pos));
                        onClose();
                    }));
    }

    private static Component name(Value value) { return Component.translatable("gui.roboleg.joint." + value.name); }

    private static ResourceLocation sprite(String name) { return RoboGui.sprite(name); }

    /**
     * Shifts the text right by half the unused part of the 24-pixel digits area, so text 12 pixels
     * wide moves in by 6; wider text is not shifted.
     */
    private void centre(Value value) {
        value.box.setX(rowLeft + 3 + Math.max(0, NUMBER_WIDTH - font.width(value.box.getValue())) / 2);
    }

    /**
     * Drags, scrolls and resyncs all go through here, so degrees stays within plus or minus range
     * before it is shown.
     */
    private void set(Value value, int degrees) {
        value.degrees = Math.clamp(degrees, -value.range, value.range);
        writing = true;
        value.box.setValue(Integer.toString(value.degrees));
        writing = false;
    }

    private void accept() {
        // Sized by the value count, which equals the joint's axis count, so every slot is filled
        // before List.of, which rejects nulls.
        var angles = new Integer[values.size()]; // indexed by axis
        // Multiplying by sign again undoes the screen-direction flip made in the Value
        // constructor.
        for (var value : values) angles[value.index] = value.sign * value.degrees;
        PacketDistributor.sendToServer(new SyncPackets.JointRest(pos, List.of(angles)));
        onClose();
    }

    @Override
    public void tick() {
        // Closes once the world is gone or the block is no longer a leg joint, so nothing is sent
        // for a removed block.
        if (minecraft.level == null || !(minecraft.level.getBlockEntity(pos) instanceof LegJoint)) {
            onClose();
            return;
        }
        // Rebuilding reruns init, which recomputes the height with or without the disassemble
        // button.
        if (assembled != assembledNow()) rebuildWidgets(); // assembled or disassembled while open
        // A focused box is skipped so text being typed is not overwritten.
        for (var value : values)
            if (!value.box.isFocused() && !value.box.getValue().equals(Integer.toString(value.degrees)))
                set(value, value.degrees); // resync an unfocused field with its value
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Copper trim when the joint is a LegJoint, brass otherwise; the whole panel art is drawn
        // here beneath the widgets.
        var backing = copper ? RoboGui.Metal.COPPER : RoboGui.Metal.BRASS;
        RoboGui.backing(g, left, top, WIDTH, total);
        RoboGui.header(g, font, backing, left, top, WIDTH, titleLines, side.getString(), RoboGui.SIDE);

        RoboGui.panel(g, backing, left + (WIDTH - MIDDLE) / 2, controlsY, MIDDLE, controlsHeight);
        if (slider != null) {
            g.blitSprite(sprite("slider_horizontal"), rowLeft, trackY, SQUARE, STRIP);
            // across mirrors the slider for a left-side joint; at 0 degrees the handle sits
            // mid-track, 5 + 36 pixels from rowLeft.
            handle(g, JointDial.place(across * slider.degrees, rowLeft + INSET, TRAVEL, slider.range),
                    trackY + STRIP / 2.0, mouseX, mouseY, Control.SLIDER);
        }
        if (padWidth > 0) {
            g.blitSprite(sprite(padX == null ? "slider_vertical"
                    : padY == null ? "slider_horizontal" : "pad"), padLeft, padTop, padWidth, padHeight);
            // A one-axis rail keeps its fixed coordinate on the rail's centre line.
            double x = padX == null ? padLeft + STRIP / 2.0
                    : JointDial.place(across * padX.degrees, padLeft + INSET, TRAVEL, padX.range);
            double y = padY == null ? padTop + STRIP / 2.0
                    : JointDial.place(-padY.degrees, padTop + INSET, TRAVEL, padY.range);
            // A ball joint with all three axes shows one handle that the pad moves and the roll
            // rotates.
            if (ball && slider != null && padX != null && padY != null)
                rollHandle(g, x, y, across * slider.degrees, mouseX, mouseY);
            else handle(g, x, y, mouseX, mouseY, Control.PAD_X);
        }

        RoboGui.panel(g, backing, left + (WIDTH - MIDDLE) / 2, fieldsY, MIDDLE, fieldsHeight);
        for (var value : values) {
            g.blitSprite(sprite("field"), rowLeft, value.fieldY, SQUARE, STRIP);
            RoboGui.centred(g, font, name(value).getString(), rowLeft + NAME_X + NAME_WIDTH / 2,
                    value.fieldY + STRIP / 2, NAME_WIDTH, RoboGui.TEXT, false);
        }
    }

    private boolean lit(double x, double y, int mouseX, int mouseY, Control control) {
        // Stays lit through a whole drag even after the pointer leaves; the 0.5 measures from the
        // centre of the pointer's pixel.
        return dragged == control || Math.abs(mouseX + 0.5 - x) < HANDLE / 2.0
                && Math.abs(mouseY + 0.5 - y) < HANDLE / 2.0;
    }

    private void handle(GuiGraphics g, double x, double y, int mouseX, int mouseY, Control control) {
        g.blitSprite(sprite(lit(x, y, mouseX, mouseY, control) ? "handle_hover" : "handle"),
                (int) Math.round(x - HANDLE / 2.0), (int) Math.round(y - HANDLE / 2.0), HANDLE, HANDLE);
    }

    /** The combined roll-and-aim handle, placed by the pad and turned by the roll. */
    private void rollHandle(GuiGraphics g, double x, double y, int degrees, int mouseX, int mouseY) {
        g.pose().pushPose();
        // Translating to the rounded centre before rotating turns the sprite about the point
        // ROLL_PIVOT pixels below its top; the push and pop keep the transform to this sprite.
        g.pose().translate(Math.round(x), Math.round(y), 0.0F);
        g.pose().mulPose(Axis.ZP.rotationDegrees(degrees));
        g.blitSprite(sprite(lit(x, y, mouseX, mouseY, Control.PAD_X) ? "handle_roll_hover" : "handle_roll"),
                -HANDLE / 2, -ROLL_PIVOT, HANDLE, ROLL_HEIGHT);
        g.pose().popPose();
    }

    private void drag(double x, double y) {
        // Shift snaps to single degrees, otherwise to steps of 5.
        int step = hasShiftDown() ? 1 : 5;
        // Multiplying by across again undoes the mirror used in drawing: with range 180, a pointer
        // 50 of 72 pixels along the travel gives 250 - 180 = 70 degrees, or -70 on the left side.
        if (dragged == Control.SLIDER) set(slider, across * JointDial.at(x, rowLeft + INSET, TRAVEL, step, slider.range));
        else {
            // A pad drag sets both axes from one point, each inverted the same way it was drawn.
            if (padX != null) set(padX, across * JointDial.at(x, padLeft + INSET, TRAVEL, step, padX.range));
            if (padY != null) set(padY, -JointDial.at(y, padTop + INSET, TRAVEL, step, padY.range));
        }
    }

    private boolean overTrack(double x, double y) {
        // Covers the whole rail including its insets, where at clamps the setting to the range's
        // end.
        return slider != null && x >= rowLeft && x < rowLeft + SQUARE && y >= trackY && y < trackY + STRIP;
    }

    private boolean overPad(double x, double y) {
        return padWidth > 0 && x >= padLeft && x < padLeft + padWidth && y >= padTop && y < padTop + padHeight;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (button == 0 && (overTrack(x, y) || overPad(x, y))) {
            // Clears field focus so tick may resync the boxes during the drag.
            setFocused(null);
            // The track is tested first; the two never overlap, since the pad starts 3 pixels
            // below the rail.
            dragged = overTrack(x, y) ? Control.SLIDER : Control.PAD_X;
            drag(x, y);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragged != null && button == 0) {
            drag(x, y);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (dragged != null && button == 0) {
            dragged = null;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Vertical scrolling wins, and horizontal scrolling counts only when there is none.
        double wheel = scrollY != 0 ? scrollY : scrollX;
        // The first value whose field row, or slider track, is under the pointer moves by 5, or 1
        // with shift, clamped by set; the pad does not scroll.
        if (wheel != 0)
            for (var value : values)
                if ((value == slider && overTrack(x, y)) || x >= rowLeft && x < rowLeft + SQUARE
                        && y >= value.fieldY && y < value.fieldY + STRIP) {
                    set(value, value.degrees + (int) Math.signum(wheel) * (hasShiftDown() ? 1 : 5));
                    return true;
                }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Checked before the widgets see the key, so Enter applies the settings even while a field
        // has focus.
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
            accept();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }
}

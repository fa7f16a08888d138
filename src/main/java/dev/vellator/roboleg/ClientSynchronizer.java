/*
 * Client side of the synchronizer. It turns the open, open-module and close packets into a control
 * session, a settings screen or a module binding panel. SettingsScreen keeps editable Draft copies
 * of the leg rows plus the shared yaw limit and the slope and auto-group flags, and sends them all
 * back in one Configure packet. BindingScreen edits a clone of its parent's key array, sends
 * ControlKeys, and copies the array into the parent only after a valid save. Both screens lay
 * themselves out in init(), which rebuildWidgets reruns on every view or page change, so anything
 * that must survive a rebuild is kept in fields rather than in widgets.
 */
package dev.vellator.roboleg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import dev.vellator.roboleg.RoboGui.Button;
import dev.vellator.roboleg.RoboGui.KeyButton;
import dev.vellator.roboleg.RoboGui.Metal;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ClientSynchronizer {
    /**
     * Starts the control session or opens the settings screen described by a synchronizer scan.
     */
    public static void open(SyncPackets.Open p) {
        ModuleBindingScreen.reset();

        if (p.control()) {
            ClientControls.start(p);
        } else {
            // Any running control session is stopped before the settings screen replaces it.
            ClientControls.stop(true);

            Minecraft.getInstance().setScreen(new SettingsScreen(p));
        }
    }

    /**
     * Jump straight to one module's setup. A leg opens the advanced table on that leg's page; anything
     * else opens its binding panel with a settings screen as the parent.
     */
    public static void openModule(SyncPackets.OpenModule p) {
        ModuleBindingScreen.reset();

        ClientControls.stop(true);

        var mc = Minecraft.getInstance();
        var data = p.data();
        var parent = new SettingsScreen(data);

        var mod = data.modules().stream().filter(m -> m.id().equals(p.module())).findFirst().orElse(null);
        // An unknown module id ends here with the controls already stopped and no screen opened.
        if (mod == null)
            return;

        if (mod.kind().equals("legs")) {
            // These fields must be set before setScreen, because init() reads them when the screen
            // is shown.
            parent.advanced = true;
            parent.focusLeg = mod.pos();

            mc.setScreen(parent);
        } else
            new ModuleBindingScreen(data, parent, () -> mc.setScreen(new BindingScreen(parent))).openDirect(p.module());
    }

    public static void close(SyncPackets.Close p) {
        ClientControls.close(p.session());
    }

    /** The synchronizer GUI: a short summary first, the full leg table only when asked for. */
    public static final class SettingsScreen extends Screen {
        /** Most leg rows shown on one page. */
        private static final int PER_PAGE = 6;

        /** Panel widths, row height and the gap between footer buttons. */
        private static final int NARROW = 200, WIDE = 280, ROW = 22, HALF_GAP = 4;

        /**
         * The scan this screen was opened with. It is read-only here and supplies the brain,
         * session, facing, modules and assembly state.
         */
        final SyncPackets.Open data;

        /**
         * Editable copies of the scan's rows, in scan order. That order sets each leg's page and
         * its "#n" label.
         */
        final List<Draft> rows = new ArrayList<>();

        /**
         * Current binding array. BindingScreen works on a clone and writes a new clone back here
         * only after a save.
         */
        private int[] keys;

        /**
         * The last limit that passed capture(); this is the value sent on save.
         */
        float maxYaw;

        /**
         * Exists only in the advanced view. It is null otherwise, and capture() uses that null to
         * skip parsing.
         */
        EditBox limit;

        boolean advanced, slopeSlowdown, autoGroups;

        /** Hip of the leg whose page the advanced table should open on. */
        BlockPos focusLeg;

        /**
         * Layout values recomputed by every init() call from the current screen size and view.
         */
        int page, perPage, x, y, pw, ph, top, header, tableY;

        /**
         * An empty component means no error; otherwise the header shows it in place of the
         * subtitle.
         */
        Component error = Component.empty();

        private List<FormattedCharSequence> titleLines;

        SettingsScreen(SyncPackets.Open data) {
            super(tr("block.roboleg.analog_synchronizer"));

            this.data = data;

            keys = ControlBindings.of(data.controlKeys());
            maxYaw = data.maxYaw();
            slopeSlowdown = data.slopeSlowdown();
            autoGroups = data.autoGroups();

            data.rows().forEach(r -> rows.add(new Draft(r)));
        }

        @Override
        protected void init() {
            // Width is capped by the screen. For example, the advanced view on a 250-wide screen
            // gets min(280, 234) = 234.
            pw = Math.min(advanced ? WIDE : NARROW, width - 16);
            titleLines = font.split(title, pw - 8);
            header = RoboGui.headerHeight(titleLines, true);

            limit = null;

            // One row per leg, as many per page as the height allows, stepped through by a pager.
            var chrome = header + 4 + 82 + 20;
            // The chrome is the header plus 106 for the settings block, pager and footer. With
            // header 20 and height 240 that is (240 - 8 - 126) / 22 = 4 rows. The floor of 1 keeps
            // the later divisions by perPage defined.
            perPage = Math.max(1, Math.min(PER_PAGE, (height - 8 - chrome) / ROW));

            // The page becomes index / perPage of the last row whose hip matches. focusLeg is then
            // cleared so later rebuilds keep the page the user chose.
            if (focusLeg != null) {
                for (int i = 0; i < rows.size(); i++)
                    if (rows.get(i).hip.equals(focusLeg))
                        page = i / perPage;

                focusLeg = null;
            }
            // Keeps the page in range after a resize shrinks perPage. For example, 7 rows at 3 per
            // page give a last index of 2. With no rows, Java's truncating division yields 0.
            page = Math.min(page, Math.max(0, (rows.size() - 1) / perPage));

            // The simple view's height follows the buttons it shows, plus a line when there are no modules.
            var summary = rows.isEmpty() ? 1 : 3;
            // The simple view stacks either one button (bindings only, when there are no legs) or
            // three (slope, bindings, advanced), plus 14 for the empty-modules line.
            ph = advanced ? chrome + perPage * ROW
                : header + 2 + summary * ROW + (data.modules().isEmpty() ? 14 : 0) + 2 + 20;
            x = (width - pw) / 2;
            // The top is held at least 4 pixels down so the panel stays reachable when it is
            // taller than the screen.
            y = Math.max(4, (height - ph) / 2);
            top = y + header + 2;
            // The table starts 54 below the panel top, leaving room for the limit and height
            // lines.
            tableY = top + 54;

            var foot = y + ph - 20;
            // For pw 280 this gives third = 90 and half = 138.
            int third = (pw - HALF_GAP * 2) / 3, half = (pw - HALF_GAP) / 2;

            if (advanced) {
                // While automatic grouping is on, every advanced rebuild overwrites each row's
                // group and side with the computed layout.
                if (autoGroups)
                    // Reapply the automatic layout so the table shows it.
                    autoGroups();

                var auto = new Button(x + pw - 116, top + 6, 110, autoLabel(), autoGroups ? Metal.BRASS : Metal.DARK,
                    () -> {
                        // The toggle happens only if the typed limit parses, since the rebuild
                        // discards the edit box. An invalid limit blocks the toggle and shows the
                        // error instead.
                        if (capture()) {
                            autoGroups = !autoGroups;

                            rebuildWidgets();
                        }
                    });
                // With no rows there is nothing to assign.
                auto.active = !rows.isEmpty();
                addRenderableWidget(auto);

                limit = new EditBox(font, x + pw - 156, top + 12, 24, 9, tr("gui.roboleg.limit"));
                limit.setMaxLength(5);
                limit.setBordered(false);
                limit.setTextColor(-1);
                limit.setTooltip(Tooltip.create(tr("gui.roboleg.angle_hint")));
                // The stored limit is shown as a whole number; for example, 37.6 is displayed as
                // "38".
                limit.setValue(String.format(Locale.ROOT, "%.0f", maxYaw));
                addRenderableWidget(limit);

                // Only the current page's rows get buttons. For example, page 1 with 4 per page
                // and 6 rows covers indices 4 and 5.
                for (int i = page * perPage; i < Math.min(rows.size(), (page + 1) * perPage); i++) {
                    var row = rows.get(i);
                    int ry = tableY + (i - page * perPage) * ROW;

                    var group = new Button(x + (int) (pw * 0.47), ry + 1, 36,
                        Component.literal(String.valueOf("ABCD".charAt(row.group))), Metal.BRASS, () -> {}) {
                        @Override
                        public void onPress() {
                            // Cycles A, B, C, D, A. The value indexes "ABCD", so groups must stay
                            // within 0..3. Only the label changes, so no rebuild is needed.
                            row.group = (row.group + 1) % 4;

                            setMessage(Component.literal(String.valueOf("ABCD".charAt(row.group))));
                        }
                    };

                    // Groups can't be changed by hand while automatic grouping is on.
                    group.active = !autoGroups;

                    addRenderableWidget(group);
                }

                // Page buttons below the table.
                int pagerY = tableY + perPage * ROW + 2;
                // Like the other rebuilding buttons, paging first saves the typed limit through
                // capture().
                var back = new Button(x + 6, pagerY, 30, Component.literal("<"), Metal.DARK, () -> {
                    if (capture()) {
                        page--;

                        rebuildWidgets();
                    }
                });
                // Disabled on the first page so the page never drops below 0.
                back.active = page > 0;
                addRenderableWidget(back);

                var forward = new Button(x + pw - 36, pagerY, 30, Component.literal(">"), Metal.DARK, () -> {
                    if (capture()) {
                        page++;

                        rebuildWidgets();
                    }
                });
                // Enabled only while the next page would start inside the list. With 6 rows and 4
                // per page: page 0 gives 4 < 6, on; page 1 gives 8 < 6, off.
                forward.active = (page + 1) * perPage < rows.size();
                addRenderableWidget(forward);

                // Returns to the simple view, where the rebuild leaves limit null.
                addRenderableWidget(new Button(x, foot, third, tr("gui.roboleg.back"), Metal.DARK, () -> {
                    if (capture()) {
                        advanced = false;

                        rebuildWidgets();
                    }
                }));
            } else {
                // y0 moves down one ROW per button shown, so the buttons stack without gaps.
                int y0 = top;

                if (!rows.isEmpty()) {
                    addRenderableWidget(new Button(x, y0, pw, slopeLabel(), slopeSlowdown ? Metal.BRASS : Metal.DARK,
                        () -> {}) {
                        @Override
                        public void onPress() {
                            // The button updates its own colour and label in place, with no
                            // rebuild. No capture is needed because this view has no limit box.
                            slopeSlowdown = !slopeSlowdown;
                            metal = slopeSlowdown ? Metal.BRASS : Metal.DARK;
                            setMessage(slopeLabel());
                        }
                    });
                    y0 += ROW;
                }
                // The binding panel gets this screen as its parent and a callback that opens the
                // key bindings over it.
                addRenderableWidget(new Button(x, y0, pw, tr("gui.roboleg.bindings"), Metal.BRASS, () ->
                        minecraft.setScreen(new ModuleBindingScreen(data, this,
                            () -> minecraft.setScreen(new BindingScreen(this)))))); y0 += ROW;
                // The advanced table is offered only when there are legs to show.
                if (!rows.isEmpty()) addRenderableWidget(new Button(x, y0, pw, tr("gui.roboleg.advanced"), Metal.BRASS, () -> {
                    advanced = true;

                    rebuildWidgets();
                }));
            }

            // In the advanced view Back, Save and Cancel split the footer into thirds. In the
            // simple view Save and Cancel take halves. Cancel is right-aligned using the same
            // width.
            int saveX = (advanced ? x + third + HALF_GAP : x), saveW = (advanced ? third : half);
            var save = new Button(saveX, foot, saveW, tr("gui.roboleg.save"), Metal.BRASS, () -> {
                // The limit is parsed first, so an invalid entry keeps the screen open with the
                // error shown. Rows are converted back through Draft::row in their current order.
                if (capture()) {
                    PacketDistributor.sendToServer(
                        new SyncPackets.Configure(data.brain(), data.session(), 2.3f, maxYaw,
                            rows.stream().map(Draft::row).toList(), slopeSlowdown, autoGroups));

                    onClose();
                }
            });

            // Saving requires an assembled machine and at least one leg.
            save.active = data.assembled() && !rows.isEmpty();

            addRenderableWidget(save);
            addRenderableWidget(new Button(x + pw - saveW, foot, saveW, tr("gui.roboleg.cancel"), Metal.BRASS, this::onClose));
        }

        private Component autoLabel() {
            return tr("gui.roboleg.auto", tr(autoGroups ? "gui.roboleg.on" : "gui.roboleg.off"));
        }

        private Component slopeLabel() {
            return tr("gui.roboleg.slope_slowdown", tr(slopeSlowdown ? "gui.roboleg.on" : "gui.roboleg.off"));
        }

        /**
         * Returns true when there is no box. Otherwise it parses the text, accepting a comma as
         * the decimal mark ("12,5" becomes 12.5). NumberFormatException is an
         * IllegalArgumentException, so unparsable text and rejected limits both land in the catch.
         * The error message stays until a later capture succeeds.
         */
        private boolean capture() {
            if (limit == null)
                return true;

            try {
                float value = Float.parseFloat(limit.getValue().replace(',', '.'));
                // Limits the leg pose rejects are reported on the screen instead of being kept.
                if (!LegPose.validLimit(value))
                    throw new IllegalArgumentException();

                maxYaw = value;
                error = Component.empty();

                return true;
            } catch (IllegalArgumentException ignored) {
                error = tr("gui.roboleg.invalid");

                return false;
            }
        }

        private Component mountLabel(Draft row) {
            // Without a loaded level there is no state, and the stored side is shown.
            var state = minecraft.level == null ? null : minecraft.level.getBlockState(row.pos);

            // When the leg block is loaded, its side comes from the way it faces relative to the assembly;
            // otherwise the stored side is shown.
            if (state == null || !state.hasProperty(LegBlock.FACING)) return tr(row.left ? "gui.roboleg.left" : "gui.roboleg.right");

            // The outward direction is compared with the assembly's facing. The counter-clockwise
            // side reads as left, and any remaining horizontal or vertical case reads as right.
            var outward = MountFrame.outward(state.getValue(LegBlock.FACING));

            return tr(outward == data.facing() ? "gui.roboleg.front"
                : outward == data.facing().getOpposite() ? "gui.roboleg.rear"
                : outward == data.facing().getCounterClockWise() ? "gui.roboleg.left" : "gui.roboleg.right");
        }

        private void autoGroups() {
            // Positions are sent to AutoGroups in row order, and each row reads its assignment
            // back by position.
            var assigned = AutoGroups.assign(rows.stream().map(r -> r.pos).toList(), data.facing());
            for (var row : rows) {
                var assignment = assigned.get(row.pos);

                row.group = assignment.group();
                row.left = assignment.left();
            }
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        // Resizing rebuilds the widgets and throws away whatever was typed with the scale change, so
        // the numbers are read off the GUI first.
        @Override
        public void resize(Minecraft mc, int width, int height) {
            // Only the advanced view has typed input to save. An invalid entry leaves maxYaw
            // unchanged and sets the error.
            if (limit != null)
                capture();

            super.resize(mc, width, height);
        }

        @Override
        public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
            RoboGui.backing(g, x, y, pw, ph);

            // Any non-empty error replaces the subtitle and switches the header to the error
            // colour.
            var wrong = !error.getString().isEmpty();

            RoboGui.header(g, font, Metal.BRASS, x, y, pw, titleLines,
                (wrong ? error
                    : advanced ? tr("gui.roboleg.subtitle", rows.size())
                    : rows.isEmpty() ? tr("gui.roboleg.module_count", data.modules().size())
                    : tr("gui.roboleg.summary", rows.size())).getString(),
                wrong ? -25455 : -5990);

            // The simple view draws only the backing, the header and, when there are no modules,
            // the empty line above the footer.
            if (!advanced) {
                if (data.modules().isEmpty())
                    RoboGui.centred(g, font, tr("gui.roboleg.modules_empty").getString(), x + pw / 2, y + ph - 29,
                        pw, -5990, true);

                return;
            }

            // The panel covers everything between the header and the footer.
            RoboGui.panel(g, Metal.BRASS, x, top, pw, ph - header - 4 - 20);

            // Settings shared by every leg sit above the table.
            RoboGui.fitted(g, font, tr("gui.roboleg.limit").getString(), x + 8, top + 16, pw - 174, -12311546, false);
            // Frames the limit box, which sits 6 pixels inside this outline.
            RoboGui.hollow(g, x + pw - 162, top + 6, 40, 20);
            RoboGui.fitted(g, font, tr("gui.roboleg.height", String.format(Locale.ROOT, "%.1f", data.height())).getString(),
                x + 8, top + 33, pw - 16, -12311546, false);

            RoboGui.fitted(g, font, tr("gui.roboleg.leg").getString(), x + 10, tableY - 5, (int) (pw * 0.47) - 16, -13297908, false);
            RoboGui.fitted(g, font, tr("gui.roboleg.group").getString(), x + (int) (pw * 0.47), tableY - 5, (int) (pw * 0.25), -13297908, false);
            RoboGui.fitted(g, font, tr("gui.roboleg.side").getString(), x + (int) (pw * 0.68), tableY - 5, pw - (int) (pw * 0.68) - 8, -13297908, false);

            for (int i = page * perPage; i < Math.min(rows.size(), (page + 1) * perPage); i++) {
                int ry = tableY + (i - page * perPage) * ROW;
                var row = rows.get(i);

                RoboGui.panel(g, Metal.DARK, x + 5, ry, pw - 10, 22);

                // Leg positions are shown relative to the brain block.
                var rel = row.pos.subtract(data.brain());

                RoboGui.fitted(g, font, "#" + (i + 1) + "  " + rel.getX() + "," + rel.getY() + "," + rel.getZ(),
                    x + 10, ry + 11, (int) (pw * 0.47) - 14, -2568774, false);
                RoboGui.fitted(g, font, mountLabel(row).getString(), x + (int) (pw * 0.68), ry + 11,
                    pw - (int) (pw * 0.68) - 10, -2568774, false);
            }

            if (rows.isEmpty())
                RoboGui.centred(g, font, tr("gui.roboleg.no_legs").getString(), x + pw / 2, tableY + 11, pw - 12, -13297908, false);

            // Ceiling division with a minimum of one: 7 rows at 3 per page give 3 pages, and no
            // rows give 1.
            int pages = Math.max(1, (rows.size() + perPage - 1) / perPage);
            RoboGui.centred(g, font, tr("gui.roboleg.page", page + 1, pages).getString(), x + pw / 2,
                tableY + perPage * ROW + 12, pw - 90, -12311546, false);
        }
    }

    /** Key bindings for the controls. */
    private static final class BindingScreen extends Screen {
        /**
         * Width of each key button. The action labels start just to the right of it.
         */
        private static final int KEY = 58;

        private final SettingsScreen parent;

        /**
         * Working copy. The parent's keys stay untouched until Save.
         */
        private int[] keys;
        /**
         * Index of the action waiting for a key press, or -1 when none is.
         */
        private int selected = -1;

        private int x, y, pw, ph, top, header, pitch, lines;

        private final List<KeyButton> buttons = new ArrayList<>();

        // The reserved action is left out of this list.
        private final int[] actions =
            IntStream.range(0, ControlBindings.ACTIONS.length).filter(i -> i != ControlBindings.RESERVED).toArray();

        private Component error = Component.empty();

        private List<FormattedCharSequence> titleLines;

        BindingScreen(SettingsScreen parent) {
            super(tr("gui.roboleg.bindings"));

            this.parent = parent;
            keys = parent.keys.clone();
        }

        private Component label(int action) {
            // A button waiting for input shows "..." instead of its key name.
            return selected == action ? Component.literal("...") : ControlBindings.name(keys[action]);
        }

        private void refresh() {
            // Button i belongs to actions[i], because init() adds the buttons in that same order.
            for (int i = 0; i < buttons.size(); i++)
                buttons.get(i).setMessage(label(actions[i]));
        }

        @Override
        protected void init() {
            pw = Math.min(420, width - 16);
            titleLines = font.split(title, pw - 8);
            header = RoboGui.headerHeight(titleLines, true);
            // init() reruns on resize, so the old button list is dropped before it is refilled.
            buttons.clear();

            // The actions are laid out in two columns.
            lines = (actions.length + 1) / 2;

            // The row pitch follows the screen height, between 14 and 22.
            var chrome = header + 4 + 10 + 20;
            // For example, header 20, height 240 and 9 actions give 5 lines and (240 - 8 - 54) / 5
            // = 35, which is clamped to 22.
            pitch = Math.clamp((height - 8 - chrome) / lines, 14, 22);
            ph = chrome + lines * pitch;
            x = (width - pw) / 2;
            y = Math.max(4, (height - ph) / 2);
            top = y + header + 2;

            for (int i = 0; i < actions.length; i++) {
                var action = actions[i];
                // Even indices go in the left column and odd ones in the right; i / 2 gives the
                // row, so i = 3 is the right column, second row.
                var key = new KeyButton(x + 6 + (i % 2) * (pw / 2 - 3), top + 5 + (i / 2) * pitch, KEY,
                    Math.min(20, pitch), label(action), () -> {
                        selected = action;

                        refresh();
                    });

                buttons.add(key);
                addRenderableWidget(key);
            }

            int third = (pw - 8) / 3, footer = y + ph - 20;
            addRenderableWidget(new Button(x, footer, third, tr("gui.roboleg.defaults"), Metal.DARK, () -> {
                // Only the working copy is replaced; nothing is sent until Save.
                keys = ControlBindings.defaults();
                selected = -1;

                refresh();
            }));
            addRenderableWidget(new Button(x + third + 4, footer, third, tr("gui.roboleg.save"), Metal.BRASS, () -> {
                // An invalid set keeps the screen open and shows the error in the header.
                if (!ControlBindings.valid(keys)) {
                    error = tr("gui.roboleg.key_save_error");

                    return;
                }

                var saved = Arrays.stream(keys).boxed().toList();
                PacketDistributor.sendToServer(
                    new SyncPackets.ControlKeys(parent.data.brain(), parent.data.session(), saved));

                // A fresh clone is stored so the parent does not share this screen's array.
                parent.keys = keys.clone();

                onClose();
            }));
            addRenderableWidget(
                new Button(x + pw - third, footer, third, tr("gui.roboleg.cancel"), Metal.BRASS, this::onClose));
        }

        @Override
        public boolean keyPressed(int key, int scan, int modifiers) {
            // With no action waiting, keys behave normally, so Escape closes the screen.
            if (selected < 0)
                return super.keyPressed(key, scan, modifiers);

            // Escape cancels the wait and leaves the binding unchanged.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                selected = -1;

                refresh();

                return true;
            }

            // Delete and backspace clear the binding.
            int value = key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE ? -1 : key;

            // Key codes outside 32..348 are ignored while waiting for a key.
            if (value != -1 && (value < 32 || value > 348))
                return true;

            // The key is taken from any other action it may not be shared with.
            for (int other = 0; other < keys.length; other++)
                if (other != selected && keys[other] == value && !ControlBindings.shared(other, selected))
                    keys[other] = -1;
            // Other actions have already given up this key unless the two actions may share it.
            keys[selected] = value;
            selected = -1;

            refresh();

            return true;
        }

        @Override
        public void onClose() {
            // Save and Cancel both return to the settings screen rather than closing the GUI.
            minecraft.setScreen(parent);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
            RoboGui.backing(g, x, y, pw, ph);

            var wrong = !error.getString().isEmpty();
            RoboGui.header(g, font, Metal.BRASS, x, y, pw, titleLines,
                (wrong ? error : tr("gui.roboleg.bindings_info")).getString(),
                wrong ? -25455 : -5990);

            RoboGui.panel(g, Metal.BRASS, x, top, pw, lines * pitch + 10);

            // Each label is placed beside its button, centred on the button's height.
            for (int i = 0; i < actions.length; i++)
                RoboGui.fitted(g, font,
                    tr("key.roboleg." + ControlBindings.ACTIONS[actions[i]]).getString(), x + 6 + (i % 2) * (pw / 2 - 3) + KEY + 3,
                    top + 5 + (i / 2) * pitch + Math.min(20, pitch) / 2, pw / 2 - KEY - 12, -12311546, false);
        }
    }

    /** Mutable per-row state while the editor is open. */
    private static final class Draft {
        /**
         * pos identifies the leg block. hip is matched against focusLeg to choose the opening
         * page.
         */
        final BlockPos pos, hip;

        int group;
        boolean left;

        Draft(SyncPackets.Row row) {
            pos = row.pos();
            hip = row.hip();
            group = row.group();
            left = row.left();
        }

        /**
         * Rebuilds the packet row from the edited group and side. The Row argument order (pos,
         * group, left, hip) differs from the field order.
         */
        SyncPackets.Row row() {
            return new SyncPackets.Row(pos, group, left, hip);
        }
    }

    static Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ClientSynchronizer() {}
}

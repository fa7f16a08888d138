/*
 * Client screen that turns a synced module list into group buttons for legs, wings and hover, plus
 * a paged list of the remaining modules. Each entry opens a flight settings or per-module detail
 * subscreen. Choices are kept in static maps, keyed by session or module id, so a rebuilt screen
 * shows them until reset() clears them. Subscreens send FlightConfigure or ModuleConfigure packets
 * to the server. They return here, or close to no screen when reached through openDirect. Key
 * codes use -1 for unbound, -100 minus the button number for mouse buttons, and raw keyboard codes
 * otherwise.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Lists legs, flight groups and modules for key binding and settings. */
public final class ModuleBindingScreen extends Screen {
   /**
    * Last saved row per module id; the constructor shows it in place of the packet's row for that
    * module.
    */
   private static final Map<UUID, SyncPackets.ModuleRow> EDITS = new HashMap<>();
   /**
    * Per-session overrides for the flight toggles and response time; each falls back to the packet
    * value when absent.
    */
   private static final Map<UUID, Boolean> FLIGHT_EDITS = new HashMap<>();
   private static final Map<UUID, Integer> RESPONSE_EDITS = new HashMap<>();
   private static final Map<UUID, Boolean> BRAKE_EDITS = new HashMap<>();

   private final Screen parent;
   private final Runnable legs;
   private final SyncPackets.Open data;
   private final List<SyncPackets.ModuleRow> modules;
   private final int wingCount;
   private final int hoverCount;
   private int page;
   private int x;
   private int y;
   private int w;
   private int h;
   private boolean direct;
   private boolean automatic;
   private boolean autoBrake;
   private int responseMs;

   /**
    * Empties every edit map, so the next screen shows only what the packet carries.
    */
   static void reset() {
	  EDITS.clear();
	  FLIGHT_EDITS.clear();
	  RESPONSE_EDITS.clear();
	  BRAKE_EDITS.clear();
   }

   /**
    * The leg, wing and hover kinds become counted group buttons; every other kind becomes a list
    * row. The list is a mutable ArrayList because Detail's save replaces entries in it.
    */
   ModuleBindingScreen(SyncPackets.Open data, Screen parent, Runnable legs) {
	  super(tr("gui.roboleg.modules"));
	  this.data = data;
	  automatic = FLIGHT_EDITS.getOrDefault(data.session(), data.autoAmplitude());
	  autoBrake = BRAKE_EDITS.getOrDefault(data.session(), data.autoBrake());
	  responseMs = RESPONSE_EDITS.getOrDefault(data.session(), data.flightResponseMs());
	  this.parent = parent;
	  this.legs = legs;
	  wingCount = (int)data.modules().stream().filter(m -> m.kind().equals("wings")).count();
	  hoverCount = (int)data.modules().stream().filter(m -> m.kind().equals("hover")).count();
	  modules = new ArrayList<>(data.modules().stream()
			  .filter(m -> !m.kind().equals("legs") && !m.kind().equals("wings") && !m.kind().equals("hover"))
			  .map(m -> EDITS.getOrDefault(m.id(), m)).toList());
   }

   /**
    * Sets direct so that the subscreen closes straight to the game instead of returning to this
    * list. If no module has the id, no screen is opened.
    */
   void openDirect(UUID id) {
	  direct = true;
	  for (SyncPackets.ModuleRow m : data.modules()) {
		 if (m.id().equals(id)) {
			Minecraft.getInstance().setScreen(m.kind().equals("wings") ? new FlightSettings(false)
					: m.kind().equals("hover") ? new FlightSettings(true) : new Detail(m));
			return;
		 }
	  }
   }

   /**
    * Vertical pitch of one row: a 20 pixel button plus a 2 pixel gap.
    */
   private static final int ROW = 22;

   /**
    * Layout values recomputed by init on every rebuild and read by renderBackground.
    */
   private int top;
   private int header;
   private int tall;
   private int rowsEnd;
   private List<FormattedCharSequence> titleLines;
   /**
    * One settings screen serves two cases. hover=false toggles auto amplitude for wings;
    * hover=true toggles auto brake. Both share the response time slider.
    */
   private final class FlightSettings extends Screen {
		private static final int PANEL = 49;
		private static final int SQUARE = 82;

		private final boolean hover;
		private int fx;
		private int fy;
		private int fw;
		private int ftall;
		private int panelY;
		private int hintY;
		/**
		 * Response value last sent to the server. sendResponse compares against it, so a slider
		 * drag produces one packet on release, not one per step.
		 */
		private int sentResponse = responseMs;
		private List<FormattedCharSequence> lines;
		private List<FormattedCharSequence> hint;

		private void sendResponse() {
		   if (sentResponse == responseMs) return;
		   sentResponse = responseMs;
		   net.neoforged.neoforge.network.PacketDistributor.sendToServer(new SyncPackets.FlightConfigure(
				   data.brain(), data.session(), automatic, responseMs, autoBrake));
		}

		FlightSettings(boolean hover) {
		   super(tr(hover ? "gui.roboleg.hover_settings" : "gui.roboleg.flight_settings"));
		   this.hover = hover;
		}

		@Override
		protected void init() {
		   fw = Math.min(220, width - 16);
		   lines = font.split(title, fw - 8);
		   hint = font.split(tr(hover ? "gui.roboleg.hover_hint" : "gui.roboleg.flight_hint"), fw - 8);
		   int head = RoboGui.headerHeight(lines, false);
		   // Panel height is the sum of the header, the toggle row, the slider panel, the bindings
		   // button, the wrapped hint lines and the back button.
		   ftall = head + 2 + ROW + PANEL + 2 + 20 + 4 + hint.size() * RoboGui.LINE + 4 + 20;
		   fx = (width - fw) / 2;
		   fy = Math.max(4, (height - ftall) / 2);

		   int line = fy + head + 2;
		   // The constructor's action is empty because onPress is overridden. A toggle stores the
		   // new state in the matching edit map and sends all three flight settings at once.
		   addRenderableWidget(new RoboGui.Button(fx, line, fw, hover ? brakeLabel() : autoLabel(), metal(), () -> {}) {
			  @Override
			  public void onPress() {
				 if (FlightSettings.this.hover) {
					autoBrake = !autoBrake;
					BRAKE_EDITS.put(data.session(), autoBrake);
				 } else {
					automatic = !automatic;
					FLIGHT_EDITS.put(data.session(), automatic);
				 }
				 // Recolours the button in place (brass when on, dark when off) so its look tracks
				 // the new state without rebuilding widgets.
				 metal = FlightSettings.this.metal();
				 setMessage(FlightSettings.this.hover ? brakeLabel() : autoLabel());
				 PacketDistributor.sendToServer(new SyncPackets.FlightConfigure(
						 data.brain(), data.session(), automatic, responseMs, autoBrake));
			  }
		   });

		   panelY = line + ROW;
		   // The slider position is responseMs divided by 1000, so its 0..1 range covers 0 to 1000
		   // ms.
		   AbstractSliderButton response = new AbstractSliderButton(fx + (fw - SQUARE) / 2, panelY + 4, SQUARE, 20,
				   Component.empty(), responseMs / 1_000.0D) {
			  {
				 // Runs at construction, so the label shows the starting value before the first
				 // drag.
				 updateMessage();
			  }

			  @Override
			  protected void updateMessage() {
				 // Rounds to twentieths and then multiplies by 50, giving 50 ms steps; for
				 // example, value 0.37 gives 7.4, which rounds to 7, shown as 350.
				 setMessage(tr("gui.roboleg.flight_response", (int)Math.round(value * 20.0D) * 50));
			  }

			  @Override
			  protected void applyValue() {
				 responseMs = (int)Math.round(value * 20.0D) * 50;
				 RESPONSE_EDITS.put(data.session(), responseMs);
			  }

			  @Override
			  public void onRelease(double mx, double my) {
				 super.onRelease(mx, my);
				 sendResponse();
			  }

			  @Override
			  public boolean keyPressed(int key, int scan, int mods) {
				 boolean handled = super.keyPressed(key, scan, mods);
				 sendResponse();
				 return handled;
			  }

			  @Override
			  public void renderWidget(GuiGraphics g, int mx, int my, float partial) {
				 // The handle moves across width minus 8; with the 82 pixel width its x offset
				 // runs from -1 to 73.
				 g.blitSprite(RoboGui.sprite("slider_horizontal"), getX(), getY(), width, height);
				 g.blitSprite(RoboGui.sprite((isHoveredOrFocused() ? "handle_hover" : "handle")),
						 getX() + (int)Math.round(value * (width - 8)) - 1, getY() + 5, 10, 10);
			  }
		   };
		   addRenderableWidget(response);

		   line = panelY + PANEL + 2;
		   // Pending response changes are sent before the legs callback leaves this screen.
		   addRenderableWidget(new RoboGui.Button(fx, line, fw, tr("gui.roboleg.bindings"), RoboGui.Metal.BRASS, () -> {
			  sendResponse();
			  legs.run();
		   }));

		   hintY = line + ROW + 2;
		   addRenderableWidget(new RoboGui.Button(fx, fy + ftall - 20, fw, tr("gui.roboleg.back"), RoboGui.Metal.DARK, this::onClose));
		}

		private RoboGui.Metal metal() {
		   return (hover ? autoBrake : automatic) ? RoboGui.Metal.BRASS : RoboGui.Metal.DARK;
		}

		private Component brakeLabel() {
		   return tr("gui.roboleg.auto_brake").copy().append(": ")
				   .append(tr(autoBrake ? "gui.roboleg.on" : "gui.roboleg.off"));
		}

		private Component autoLabel() {
		   return tr("gui.roboleg.auto_amplitude").copy().append(": ").append(tr(automatic ? "gui.roboleg.on" : "gui.roboleg.off"));
		}

		@Override
		public void onClose() {
		   sendResponse();
		   minecraft.setScreen(direct ? null : ModuleBindingScreen.this);
		}

		@Override
		public boolean isPauseScreen() {
		   return false;
		}

		@Override
		public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
		   RoboGui.backing(g, fx, fy, fw, ftall);
		   RoboGui.header(g, font, RoboGui.Metal.BRASS, fx, fy, fw, lines, null, 0);

		   int left = fx + (fw - SQUARE) / 2;
		   RoboGui.panel(g, RoboGui.Metal.BRASS, left - 6, panelY, SQUARE + 12, PANEL);
		   g.blitSprite(RoboGui.sprite("field"), left, panelY + 25, SQUARE, 20);
		   // The current millisecond value is drawn in the field under the slider.
		   RoboGui.centred(g, font, Integer.toString(responseMs), left + 15, panelY + 35, 24, -1, false);
		   RoboGui.centred(g, font, tr("gui.roboleg.response_name").getString(), left + 53, panelY + 35, 49, RoboGui.TEXT, false);

		   int line = hintY;
		   for (FormattedCharSequence words : hint) {
			  g.drawString(font, words, fx + 4, line, RoboGui.PALE, false);
			  line += RoboGui.LINE;
		   }
		}
   }

   @Override
   protected void init() {
	  // The panel width is capped at 200 and keeps an 8 pixel margin on each side of narrow
	  // windows.
	  w = Math.min(200, width - 16);
	  titleLines = font.split(title, w - 8);
	  header = RoboGui.headerHeight(titleLines, false);

	  // Counts the group buttons shown: legs when any leg rows exist, and wings or hover when any
	  // such module exists.
	  int groups = (data.rows().isEmpty() ? 0 : 1) + (wingCount > 0 ? 1 : 0) + (hoverCount > 0 ? 1 : 0);
	  // Module rows per page are what fit after the margins, header, groups and footer, with a
	  // minimum of one. For example, height 240, header 20 and two groups give
	  // (240-8-20-4-44-20)/22 = 6.
	  int per = Math.max(1, (height - 8 - header - 4 - groups * ROW - 20) / ROW);
	  // Pulls the page back into range after a resize shrinks the page size; 7 modules at 3 per
	  // page allow pages 0 to 2.
	  page = Math.min(page, Math.max(0, (modules.size() - 1) / per));
	  int listed = groups + Math.min(per, modules.size() - page * per);
	  boolean empty = groups == 0 && modules.isEmpty();
	  // An empty screen still reserves one row, where renderBackground draws the empty message.
	  tall = header + 2 + (empty ? ROW : listed * ROW) + 2 + 20;

	  x = (width - w) / 2;
	  y = Math.max(4, (height - tall) / 2);
	  top = y + header + 2;

	  int line = top;
	  if (!data.rows().isEmpty()) {
		 addRenderableWidget(new RoboGui.Button(x, line, w, tr("gui.roboleg.module_legs", data.rows().size()), RoboGui.Metal.BRASS, legs));
		 line += ROW;
	  }

	  if (wingCount > 0) {
		 addRenderableWidget(new RoboGui.Button(x, line, w, tr("gui.roboleg.module_wings", wingCount), RoboGui.Metal.BRASS,
				 () -> minecraft.setScreen(new FlightSettings(false))));
		 line += ROW;
	  }

	  if (hoverCount > 0) {
		 addRenderableWidget(new RoboGui.Button(x, line, w, tr("gui.roboleg.module_hover", hoverCount), RoboGui.Metal.BRASS,
				 () -> minecraft.setScreen(new FlightSettings(true))));
		 line += ROW;
	  }

	  for (int i = page * per; i < Math.min(modules.size(), (page + 1) * per); i++) {
		 SyncPackets.ModuleRow m = modules.get(i);
		 // Wings rows get no key box. Modules other than laser and link show the mouse label when
		 // unbound; laser and link fall through to keyName, which shows unbound.
		 Component key = m.kind().equals("wings") ? null
				 : !m.kind().equals("laser") && !m.kind().equals("link") && m.key() == -1
				 ? tr("gui.roboleg.module_mouse") : keyName(m.key());
		 addRenderableWidget(new ModuleButton(x, line, w, name(m), key,
				 () -> minecraft.setScreen(m.kind().equals("wings") ? new FlightSettings(false) : new Detail(m))));
		 line += ROW;
	  }

	  int footer = y + tall - 20;
	  // The arrows appear only when the modules span more than one page, and each one is disabled
	  // at its end of the range.
	  if (modules.size() > per) {
		 RoboGui.Button prev = addRenderableWidget(new RoboGui.Button(x, footer, 30, Component.literal("<"), RoboGui.Metal.DARK, () -> {
			page--;
			rebuildWidgets();
		 }));
		 prev.active = page > 0;

		 RoboGui.Button next = addRenderableWidget(new RoboGui.Button(x + w - 30, footer, 30, Component.literal(">"), RoboGui.Metal.DARK, () -> {
			page++;
			rebuildWidgets();
		 }));
		 next.active = (page + 1) * per < modules.size();
	  }

	  // When the arrows are present, the back button is narrowed by 34 pixels on each side to
	  // leave room for them.
	  int inset = modules.size() > per ? 34 : 0;
	  addRenderableWidget(new RoboGui.Button(x + inset, footer, w - 2 * inset, tr("gui.roboleg.back"), RoboGui.Metal.DARK, this::onClose));
   }

   /**
    * The message joins the name and key for narration, while renderWidget draws the name and a
    * separate key box itself.
    */
   private final class ModuleButton extends RoboGui.Button {
	  private final Component key;
	  private final Component name;

	  ModuleButton(int x, int y, int width, Component name, Component key, Runnable action) {
		 super(x, y, width, key == null ? name : name.copy().append(" · ").append(key), RoboGui.Metal.BRASS, action);
		 this.key = key;
		 this.name = name;
	  }

	  @Override
	  protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
		 picture(g);
		 // The key box width is the text width plus 12, clamped to 28..90; a 40 pixel key name
		 // gives a 52 pixel box.
		 int frame = key == null ? 0 : Math.min(90, Math.max(28, font.width(key) + 12));
		 RoboGui.fitted(g, font, name.getString(), getX() + 7, getY() + height / 2, width - 14 - frame, RoboGui.TEXT, false);
		 if (key == null) return;
		 RoboGui.hollow(g, getX() + width - frame - 3, getY() + 2, frame, height - 4);
		 RoboGui.centred(g, font, key.getString(), getX() + width - 3 - frame / 2, getY() + height / 2, frame - 8, -1, false);
	  }
   }

   @Override
   public void onClose() {
	  minecraft.setScreen(parent);
   }

   @Override
   public boolean isPauseScreen() {
	  return false;
   }

   @Override
   public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
	  RoboGui.backing(g, x, y, w, tall);
	  RoboGui.header(g, font, RoboGui.Metal.BRASS, x, y, w, titleLines, null, 0);
	  if (modules.isEmpty() && data.rows().isEmpty() && wingCount == 0 && hoverCount == 0)
		 RoboGui.centred(g, font, tr("gui.roboleg.modules_empty").getString(), x + w / 2, top + 11, w, RoboGui.SIDE, true);
   }

   /**
    * Edits a working copy of one row's name, keys and mode; nothing reaches the server until Save.
    */
   private final class Detail extends Screen {
	  private SyncPackets.ModuleRow row;
	  private EditBox field;
	  private RoboGui.KeyButton keyButton;
	  /**
	   * Always mirrors the first entry of keys, or -1 when the list is empty.
	   */
	  private int key;
	  private int mode;
	  private final List<Integer> keys = new ArrayList<>();
	  private boolean listening;
	  /**
	   * True when the next captured input is added to the list; false when it replaces the first
	   * key.
	   */
	  private boolean appending;
	  private int dx;
	  private int dy;
	  private int dw;
	  private int dtall;
	  private int nameY;
	  private int keyY;
	  private int hintY;
	  private List<FormattedCharSequence> lines;
	  private List<FormattedCharSequence> hint;
	  /**
	   * Holds the typed name across init calls, because a resize creates a new EditBox.
	   */
	  private String typed;

	  Detail(SyncPackets.ModuleRow m) {
		 super(name(m));
		 row = m;
		 key = m.key();
		 keys.addAll(m.keys());
		 // Any mode other than 1 is treated as 0.
		 mode = m.mode() == 1 ? 1 : 0;
		 typed = m.name();
	  }

	  @Override
	  protected void init() {
		 dw = Math.min(240, width - 16);
		 lines = font.split(title, dw - 8);
		 hint = font.split(tr("gui.roboleg.module_hint"), dw - 8);
		 boolean link = row.kind().equals("link");
		 int head = RoboGui.headerHeight(lines, false);
		 dtall = head + 2 + 10 + 20 + 4 + 10 + 20 + 2 + (link ? ROW : 0) + 20 + 4 + hint.size() * RoboGui.LINE + 4 + 20;
		 dx = (width - dw) / 2;
		 dy = Math.max(4, (height - dtall) / 2);

		 nameY = dy + head + 2;
		 keyY = nameY + 34;

		 field = new EditBox(font, dx + 8, nameY + 16, dw - 16, 9, tr("gui.roboleg.module_name"));
		 field.setBordered(false);
		 field.setTextColor(-1);
		 field.setMaxLength(40);
		 field.setValue(typed);
		 field.setResponder(text -> typed = text);
		 field.setHint(tr("gui.roboleg.module_name"));
		 addRenderableWidget(field);

		 // Pressing the key button starts listening in replace mode; the next key or mouse button
		 // is taken by keyPressed or mouseClicked.
		 keyButton = addRenderableWidget(new RoboGui.KeyButton(dx, keyY + 10, dw - 72, 20, keyLabel(), () -> {
			listening = true;
			appending = false;
			keyButton.setMessage(keyLabel());
		 }));

		 addRenderableWidget(new RoboGui.Button(dx + dw - 70, keyY + 10, 70, tr("gui.roboleg.module_reset_key"), RoboGui.Metal.DARK, () -> {
			key = -1;
			keys.clear();
			listening = false;
			keyButton.setMessage(keyLabel());
		 }));

		 int line = keyY + 30 + 2;
		 int half = (dw - 4) / 2;
		 // Only link modules can hold several keys, and adding is limited to 8. add.active is set
		 // only when init runs.
		 if (link) {
			RoboGui.Button add = addRenderableWidget(new RoboGui.Button(dx, line, half, tr("gui.roboleg.add_key"), RoboGui.Metal.BRASS, () -> {
			   listening = true;
			   appending = true;
			   keyButton.setMessage(keyLabel());
			}));
			add.active = keys.size() < 8;
			addRenderableWidget(new RoboGui.Button(dx + dw - half, line, half, tr("gui.roboleg.remove_key"), RoboGui.Metal.DARK, () -> {
			   // Removes the newest key, and then key falls back to the new first entry, or -1.
			   if (!keys.isEmpty()) keys.removeLast();
			   key = keys.isEmpty() ? -1 : keys.getFirst();
			   keyButton.setMessage(keyLabel());
			}));
			line += ROW;
		 }

		 // Overrides onPress to flip mode between 0 and 1 and relabel, instead of running an
		 // action.
		 class ModeButton extends RoboGui.Button {
			ModeButton(int x, int y, int width, Component message, RoboGui.Metal metal, Runnable action) {
			   super(x, y, width, message, metal, action);
			}

			@Override
			public void onPress() {
			   Detail.this.mode = (Detail.this.mode + 1) % 2;
			   setMessage(modeLabel());
			}
		 }
		 ModeButton modeButton = new ModeButton(dx, line, dw, modeLabel(), RoboGui.Metal.BRASS, () -> {});
		 // Camera and engine rows show a fixed toggle label with the mode button disabled.
		 if (row.kind().equals("camera") || row.kind().equals("engine")) {
			modeButton.setMessage(tr(row.kind().equals("engine") ? "gui.roboleg.engine_toggle" : "gui.roboleg.camera_toggle"));
			modeButton.active = false;
		 }
		 addRenderableWidget(modeButton);

		 hintY = line + ROW + 2;

		 // Saving sends the configuration, replaces the row in the list and in EDITS so rebuilt
		 // screens show it, then leaves.
		 addRenderableWidget(new RoboGui.Button(dx, dy + dtall - 20, half, tr("gui.roboleg.save"), RoboGui.Metal.BRASS, () -> {
			SyncPackets.ModuleRow updated = new SyncPackets.ModuleRow(row.id(), row.pos(), row.kind(), field.getValue(), key, mode, List.copyOf(keys));
			net.neoforged.neoforge.network.PacketDistributor.sendToServer(new SyncPackets.ModuleConfigure(
					data.brain(), data.session(), row.id(), updated.name(), key, mode, List.copyOf(keys)));
			modules.set(modules.indexOf(row), updated);
			EDITS.put(updated.id(), updated);
			minecraft.setScreen(direct ? null : ModuleBindingScreen.this);
		 }));
		 addRenderableWidget(new RoboGui.Button(dx + dw - half, dy + dtall - 20, half, tr("gui.roboleg.cancel"), RoboGui.Metal.BRASS, this::onClose));
	  }

	  private Component keyLabel() {
		 // Shows "..." while listening. Unbound bearing and hinge rows show the always label, and
		 // several keys are joined with " / ".
		 return listening ? Component.literal("...") : key == -1 && (row.kind().equals("bearing") || row.kind().equals("hinge")) ? tr("gui.roboleg.module_always") : keys.size() > 1
				 ? Component.literal(String.join(" / ", keys.stream().map(k -> keyName(k).getString()).toList())) : keyName(key);
	  }

	  /**
	   * A value of -1 (backspace or delete) drops the first key in replace mode and does nothing
	   * in append mode. Replacing moves the pressed key to the front without duplicates: keys [A,
	   * B] with B pressed becomes [A], then [B].
	   */
	  private void capture(int value) {
		 if (value == -1) {
			if (!appending && !keys.isEmpty()) keys.removeFirst();
		 } else if (appending) {
			if (!keys.contains(value) && keys.size() < 8) keys.add(value);
		 } else if (keys.isEmpty()) keys.add(value);
		 else {
			keys.remove(Integer.valueOf(value));
			if (keys.isEmpty()) keys.add(value);
			else keys.set(0, value);
		 }

		 key = keys.isEmpty() ? -1 : keys.getFirst();
	  }

	  private Component modeLabel() {
		 return tr("gui.roboleg.module_mode").copy().append(": ").append(tr("gui.roboleg.module_mode_" + mode));
	  }

	  @Override
	  public boolean keyPressed(int k, int scan, int modifiers) {
		 // Escape cancels listening without changes. Keys rejected by validKey are swallowed while
		 // listening continues.
		 if (!listening) return super.keyPressed(k, scan, modifiers);
		 if (k == GLFW.GLFW_KEY_ESCAPE) {
			listening = false;
			keyButton.setMessage(keyLabel());
			return true;
		 }

		 int value = k == GLFW.GLFW_KEY_BACKSPACE || k == GLFW.GLFW_KEY_DELETE ? -1 : k;
		 if (ModuleNetwork.validKey(value)) {
			capture(value);
			listening = false;
			keyButton.setMessage(keyLabel());
		 }

		 return true;
	  }

	  @Override
	  public boolean mouseClicked(double mx, double my, int button) {
		 // Mouse buttons 0..7 are stored as -100 minus the button, so the right button (1) becomes
		 // -101. The click that starts listening reaches super, because listening is still false
		 // at that moment.
		 if (listening && button >= 0 && button <= 7) {
			capture(-100 - button);
			listening = false;
			keyButton.setMessage(keyLabel());
			return true;
		 }

		 return super.mouseClicked(mx, my, button);
	  }

	  @Override
	  public void onClose() {
		 minecraft.setScreen(direct ? null : ModuleBindingScreen.this);
	  }

	  @Override
	  public boolean isPauseScreen() {
		 return false;
	  }

	  @Override
	  public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
		 RoboGui.backing(g, dx, dy, dw, dtall);
		 RoboGui.header(g, font, RoboGui.Metal.BRASS, dx, dy, dw, lines, null, 0);
		 g.drawString(font, tr("gui.roboleg.module_name"), dx + 4, nameY + 1, RoboGui.SIDE, true);
		 RoboGui.hollow(g, dx, nameY + 10, dw, 20);
		 g.drawString(font, tr("gui.roboleg.module_key"), dx + 4, keyY + 1, RoboGui.SIDE, true);

		 int line = hintY;
		 for (FormattedCharSequence words : hint) {
			g.drawString(font, words, dx + 4, line, RoboGui.PALE, false);
			line += RoboGui.LINE;
		 }
	  }
   }

   static Component tr(String key, Object... args) {
	  return Component.translatable(key, args);
   }

   static Component name(SyncPackets.ModuleRow row) {
	  // Blank names fall back to the translated name of the module kind.
	  return row.name().isBlank() ? tr("module.roboleg." + row.kind()) : Component.literal(row.name());
   }

   static Component keyName(int key) {
	  // Reverses the key encoding: values at or below -100 are mouse buttons, -1 is unbound, and
	  // anything else is named by ControlBindings.
	  return key <= -100 ? InputConstants.Type.MOUSE.getOrCreate(-100 - key).getDisplayName()
			  : key == -1 ? tr("gui.roboleg.unbound") : ControlBindings.name(key);
   }

   /**
    * Polls the live window state through GLFW, so the result reflects the moment of the call; -1
    * always reads as released.
    */
   static boolean down(int key) {
	  Minecraft mc = Minecraft.getInstance();
	  if (key == -1) return false;
	  long window = mc.getWindow().getWindow();
	  return key <= -100 ? GLFW.glfwGetMouseButton(window, -100 - key) == GLFW.GLFW_PRESS : InputConstants.isKeyDown(window, key);
   }
}

/*
 * Holds the robot's key layout as an array indexed like ACTIONS. The layout is loaded lazily from
 * config/roboleg-controls.json and repaired by migrate when it is older or broken. copy serves the
 * client's layout, and of prefers a layout stored with a leg. valid and shared define which
 * layouts are acceptable.
 */
package dev.vellator.roboleg;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/** User-configurable robot controls. Values are GLFW key codes; -1 means unbound. */
public final class ControlBindings {
	public static final String[] ACTIONS = {
			"forward", "back", "left", "right", "strafe_left", "strafe_right", "jump", "exit",
			"raise", "lower", "lift_up", "lift_down", "air_brake", "fold_wings", "altitude_hold", "reserved", "sprint"
	};
	/**
	 * One default per ACTIONS entry, in the same order; -1 leaves the reserved slot unbound.
	 */
	private static final int[] DEFAULTS = {
			87, 83, 65, 68,
			81, 69, 32, 256,
			82, 70, 32, 340,
			341, 86, 72, -1,
			341
	};
	/**
	 * Index of the reserved action, which migrate always clears.
	 */
	static final int RESERVED = 15;
	/**
	 * Cached layout; null until copy first loads it, and callers only ever receive clones.
	 */
	private static int[] keys;

	private static Path path() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("config/roboleg-controls.json");
	}
	public static int[] defaults() {return DEFAULTS.clone();}
	public static int[] copy() {
		if (keys == null) {
			keys = defaults();
			try {
				if (Files.exists(path())) {
					// A missing file, unreadable JSON or a layout migrate rejects leaves the
					// defaults in place.
					int[] saved = new Gson().fromJson(Files.readString(path()), int[].class);
					int[] migrated = migrate(saved);
					if (migrated != null) keys = migrated;
				}
			} catch (IOException | RuntimeException e) {
				LoggerFactory.getLogger(ControlBindings.class).warn("Cannot load RoboLeg keys; using defaults", e);
			}
		}
		return keys.clone();
	}
	static int[] migrate(int[] saved) {
		// The reserved slot is always cleared. Shorter, older layouts are padded with defaults,
		// and a padded default that clashes with an existing key is left unbound.
		if (saved != null && saved.length > RESERVED) {saved = saved.clone(); saved[RESERVED] = -1;}
		if (valid(saved)) return saved.clone();
		// Only these older lengths are padded; anything else, including a full-length layout that
		// fails validation, is rejected.
		if (saved == null || saved.length != 8 && saved.length != 10 && saved.length != 12 && saved.length != 13
				&& saved.length != 14 && saved.length != 15 && saved.length != 16) return null;
		int[] result = defaults();
		System.arraycopy(saved, 0, result, 0, saved.length);
		// Example: an 8-key layout with forward on 82 leaves padded slot 8 (default 82) unbound,
		// since that key would clash with slot 0.
		for (int i = saved.length; i < result.length; i++)
			for (int j = 0; j < i; j++) if (result[i] == result[j] && !shared(i, j)) {result[i] = -1; break;}
		return valid(result) ? result : null;
	}
	/**
	 * Jump may share a key with lift up, and air brake may share one with sprint; every other
	 * duplicate is a clash.
	 */
	static boolean shared(int a, int b) {return pair(a, b, 6, 10) || pair(a, b, 12, 16);}
	private static boolean pair(int a, int b, int x, int y) {return a == x && b == y || a == y && b == x;}
	static boolean valid(int[] values) {
		if (values == null || values.length != DEFAULTS.length) return false;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == -1) continue;
			// Each bound key must lie between 32 and 348 inclusive.
			if (values[i] < 32 || values[i] > 348) return false;
			for (int j = 0; j < i; j++) if (values[i] == values[j] && !shared(i, j)) return false;
		}
		return true;
	}
	/**
	 * Keys saved with a leg. An empty or unusable list falls back to the client's own keys.
	 */
	static int[] of(List<Integer> saved) {
		int[] own = saved.isEmpty() ? null : migrate(saved.stream().mapToInt(Integer::intValue).toArray());
		return own != null ? own : copy();
	}
	public static Component name(int key) {
		return key < 0 ? ClientSynchronizer.tr("gui.roboleg.unbound") : InputConstants.Type.KEYSYM.getOrCreate(key).getDisplayName();
	}
	private ControlBindings() {
	}
}

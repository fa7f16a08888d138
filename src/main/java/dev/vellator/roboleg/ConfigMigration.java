/*
 * Moves older flat RoboLeg server config keys to their nested paths, and carries a removed
 * footSmoothingTicks value over to the client config. prepare finds each known server config
 * location and hands it to migrate, which rewrites the file in place after making a one-time
 * backup. A foot smoothing value found on the client is parked in pendingFootSmoothing.
 * applyPendingClient applies it when the client config's Loading event fires, so prepare has to
 * run before that event for the value to reach it.
 */
package dev.vellator.roboleg;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

final class ConfigMigration {
	/**
	 * Maps each old top-level key to its dotted nested path. NightConfig splits the dotted string
	 * into sections, so traction ends up as key traction inside legs.movement.
	 */
	static final Map<String, String> PATHS = Map.ofEntries(
			Map.entry("engineWaterMbPerTick", "engine.cooling.engineWaterMbPerTick"),
			Map.entry("engineOverheatSeconds", "engine.cooling.engineOverheatSeconds"),
			Map.entry("engineCooldownSeconds", "engine.cooling.engineCooldownSeconds"),
			Map.entry("engineCompressorFuelSaving", "engine.fuel.engineCompressorFuelSaving"),
			Map.entry("laserWaterNormalMbPerTick", "laser.cooling.laserWaterNormalMbPerTick"),
			Map.entry("laserWaterWideMbPerTick", "laser.cooling.laserWaterWideMbPerTick"),
			Map.entry("stressImpact", "legs.power.stressImpact"),
			Map.entry("maxSupportForce", "legs.suspension.maxSupportForce"),
			Map.entry("springStiffness", "legs.suspension.springStiffness"),
			Map.entry("springDamping", "legs.suspension.springDamping"),
			Map.entry("traction", "legs.movement.traction"),
			Map.entry("driveAcceleration", "legs.movement.driveAcceleration"),
			Map.entry("driveResponse", "legs.movement.driveResponse"),
			Map.entry("maxStepHeight", "legs.terrain.maxStepHeight"),
			Map.entry("jumpChargeTime", "legs.jump.jumpChargeTime"),
			Map.entry("jumpSpeed", "legs.jump.jumpSpeed"),
			Map.entry("jumpCrouchDepth", "legs.jump.jumpCrouchDepth"),
			Map.entry("walkSpeedMultiplier", "legs.movement.walkSpeedMultiplier"),
			Map.entry("maxWalkSpeed", "legs.movement.maxWalkSpeed"),
			Map.entry("turnSpeedMultiplier", "legs.movement.turnSpeedMultiplier"),
			Map.entry("dynamicGait", "legs.gait.dynamicGait"),
			Map.entry("runBounceHeight", "legs.gait.runBounceHeight"),
			Map.entry("stepLength", "legs.gait.stepLength"),
			Map.entry("stepHeight", "legs.gait.stepHeight"),
			Map.entry("swingFraction", "legs.gait.swingFraction"),
			Map.entry("gyroWalkingAssist", "legs.stabilization.gyroWalkingAssist"),
			Map.entry("gyroEnabled", "legs.stabilization.gyroEnabled"),
			Map.entry("gyroStrength", "legs.stabilization.gyroStrength"),
			Map.entry("gyroDamping", "legs.stabilization.gyroDamping"),
			Map.entry("gyroIntegral", "legs.stabilization.gyroIntegral"),
			Map.entry("gyroParkingBoost", "legs.stabilization.gyroParkingBoost"),
			Map.entry("gyroLevelAssist", "legs.stabilization.gyroLevelAssist"),
			Map.entry("gyroYawStrength", "legs.stabilization.gyroYawStrength"),
			Map.entry("gyroYawDamping", "legs.stabilization.gyroYawDamping"),
			Map.entry("gyroMaxAngularAcceleration", "legs.stabilization.gyroMaxAngularAcceleration"),
			Map.entry("gyroMaxTorque", "legs.stabilization.gyroMaxTorque")
	);

	/**
	 * Foot smoothing read from the first migrated file that had it; null means there is nothing to
	 * apply. Written by migrate and consumed once by applyPendingClient.
	 */
	static volatile Double pendingFootSmoothing;

	static void applyPendingClient(ModConfigEvent.Loading event) {
		Double pending = pendingFootSmoothing;
		// Loading events for other configs are ignored, so the value waits until the client spec
		// itself loads.
		if (pending == null || event.getConfig().getSpec() != ClientConfig.SPEC) return;
		// Cleared before the check, so the value is applied at most once even if the client config
		// loads again.
		pendingFootSmoothing = null;
		// Only fills in a client value still at its default, and only when the carried value
		// differs from it, so a setting the player already changed is not overwritten. The value
		// is clamped to 0..8, so a carried 12 becomes 8.
		if (Math.abs(ClientConfig.FOOT_SMOOTHING.get() - ClientConfig.FOOT_SMOOTHING.getDefault()) < 1e-9
				&& Math.abs(pending - ClientConfig.FOOT_SMOOTHING.getDefault()) > 1e-9) {
			ClientConfig.FOOT_SMOOTHING.set(Math.max(0d, Math.min(8d, pending)));
			ClientConfig.SPEC.save();
		}
	}

	static void prepare() {
		Path game = FMLPaths.GAMEDIR.get(), config = FMLPaths.CONFIGDIR.get();
		Path clientFile = config.resolve("roboleg-client.toml");

		// Both the live config folder copy and the defaultconfigs template are migrated.
		migrate(config.resolve("roboleg-server.toml"), clientFile);
		migrate(game.resolve("defaultconfigs/roboleg-server.toml"), clientFile);

		Path saves = game.resolve("saves");
		if (Files.isDirectory(saves)) {
			try (Stream<Path> stream = Files.list(saves)) {
				// Each singleplayer world keeps its own serverconfig copy.
				stream.filter(Files::isDirectory).forEach(save -> migrate(save.resolve("serverconfig/roboleg-server.toml"), clientFile));
			} catch (IOException e) {
				LogUtils.getLogger().warn("roboleg: cannot list saves for config migration", e);
			}
		}

		// A dedicated server's world folder comes from level-name in server.properties. It falls
		// back to world when that file is absent, lacks the key or cannot be read.
		Path world = game.resolve("world");
		Path properties = game.resolve("server.properties");
		if (Files.isRegularFile(properties)) {
			try (BufferedReader reader = Files.newBufferedReader(properties)) {
				var props = new Properties();
				props.load(reader);
				world = game.resolve(props.getProperty("level-name", "world"));
			} catch (IOException e) {
				LogUtils.getLogger().warn("roboleg: cannot read server.properties for config migration", e);
			}
		}
		migrate(world.resolve("serverconfig/roboleg-server.toml"), clientFile);
	}

	static void migrate(Path file, Path clientFile) {
		if (!Files.isRegularFile(file)) return;
		try {
			try (CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build()) {
				data.load();
				// Files with none of the old keys are left untouched, so running again on an
				// already migrated file changes nothing.
				if (!data.contains("footSmoothingTicks")
						&& PATHS.keySet().stream().noneMatch(data::contains)) return;

				// The backup is copied only if none exists, so a later run never replaces the copy
				// of the unmigrated file.
				Path backup = file.resolveSibling(file.getFileName() + ".pre-0.2.137.bak");
				if (!Files.exists(backup)) Files.copy(file, backup);

				// Only the first value found is kept, and only on the client; the key is removed
				// from the server file in every case.
				if (data.get("footSmoothingTicks") instanceof Number ticks && pendingFootSmoothing == null
						&& FMLEnvironment.dist.isClient()) pendingFootSmoothing = ticks.doubleValue();
				data.remove("footSmoothingTicks");

				for (var path : PATHS.entrySet()) {
					if (!data.contains(path.getKey())) continue;
					// A value already at the nested path wins, and the flat key is dropped either
					// way. With both traction and legs.movement.traction present, the nested one
					// is kept.
					if (!data.contains(path.getValue())) data.set(path.getValue(), data.get(path.getKey()));
					data.remove(path.getKey());
				}
				data.save();
			}
		} catch (RuntimeException | IOException e) {
			// Failures are logged rather than rethrown, so one bad file does not stop startup or
			// the remaining migrations.
			LogUtils.getLogger().warn("roboleg: cannot migrate {}; keeping it as is", file, e);
		}
	}

	private ConfigMigration() {
	}
}

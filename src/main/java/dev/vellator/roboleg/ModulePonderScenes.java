/*
 * Builds three Ponder walkthroughs with Create's scene builder: the laser drill, the engine and
 * the ornithopter bearing. Each public scene method wraps the raw builder, lays a 9-wide base
 * plate at 0.75 scale, reveals world sections step by step, and pairs each step with a caption and
 * control hints from shared helpers before calling markAsFinished. Drill and synchronizer visuals
 * are forced by saving the block entity's tag, overwriting keys, applying it with handleUpdateTag
 * and ticking a fixed number of times. Position constants are shared: ENGINE and WING are the same
 * block, as are DRILL_SYNC and POWER_SYNC, which each scene reveals with the section from (7,1,6)
 * to (7,2,7).
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/** Ponder walkthroughs for the laser drill, the engine and the ornithopter bearing. */
public final class ModulePonderScenes {

	// ── Laser drill ──────────────────────────────────────────────────────
	public static final BlockPos DRILL = new BlockPos(6, 2, 4);
	/**
	 * Every preview writes this block as the drill's TargetBlock. The suction step destroys it,
	 * and the lens step later refills it with stone.
	 */
	public static final BlockPos ORE = new BlockPos(1, 2, 4);
	/**
	 * Lies inside the section (7,1,6)-(7,2,7) that the laser scene reveals and spins at 64 RPM, so
	 * the synchronizer is visible before it is clicked or bound.
	 */
	public static final BlockPos DRILL_SYNC = new BlockPos(7, 2, 7);

	/** Shows a caption pointing at the block and marks a keyframe. */
	private static void text(CreateSceneBuilder scene, int time, String message,
			BlockPos pos) {
		// The caption lasts `time` ticks and points at the block's centre. attachKeyFrame makes
		// each caption a seek point on the scene timeline.
		scene.overlay().showText(time).text(message).pointAt(pos.getCenter())
				.attachKeyFrame();
	}

	/**
	 * Shows a right-click icon hovering 0.7 blocks above the block's centre and pointing down for
	 * `time` ticks. An item or sneak badge is added only when it is asked for.
	 */
	private static void click(CreateSceneBuilder scene, BlockPos pos, int time, ItemStack item,
			boolean sneak) {
		var controls = scene.overlay()
				.showControls(pos.getCenter().add(0, 0.7, 0), Pointing.DOWN, time).rightClick();
		// An empty stack leaves the icon as a bare hand.
		if (!item.isEmpty()) {
			controls.withItem(item);
		}
		if (sneak) {
			controls.whileSneaking();
		}
	}

	/** Drives the drill to a fixed visual state for the scene. */
	private static void preview(CreateSceneBuilder scene, BlockPos pos, boolean firing, boolean wide,
			double tool, boolean lock) {
		// Maps `wide` to lens 1 or 0 and passes water -1, so the coolant tank is left as it is.
		preview(scene, pos, firing, wide ? 1 : 0, tool, lock, -1);
	}

	/**
	 * Only lens 1 switches the mode control to wide. The scenes pass 0 with no lens, 1 with the
	 * Expanding Lens and 2 with the Range Lens.
	 */
	private static void preview(CreateSceneBuilder scene, BlockPos pos, boolean firing, int lens,
			double tool, boolean lock, int water) {
		boolean wide = lens == 1;
		scene.world().modifyBlockEntity(pos, LaserDrillEntity.class, drill -> {
			drill.modeControl.setValue(wide ? 1 : 0);
			// A negative `water` skips the tank, 0 empties it, and a positive value fills it with
			// that many mB of water; for example, 1000 fills it for the coolant step.
			if (water >= 0) {
				drill.coolantTank.setFluid(
						water == 0 ? net.neoforged.neoforge.fluids.FluidStack.EMPTY
								: new net.neoforged.neoforge.fluids.FluidStack(
										net.minecraft.world.level.material.Fluids.WATER, water));
			}
			// Round-trips through the full saved tag so state fields can be set without setters.
			// Only the keys written below change; every other saved value is reapplied unchanged.
			var tag = drill.saveWithFullMetadata(drill.getLevel().registryAccess());
			tag.putInt("LaserLens", lens);
			// A locked (overheated) preview shows zero charge; otherwise the charge reads 20.
			tag.putInt("LaserCharge", lock ? 0 : 20);
			tag.putFloat("ShieldOpen", 1);
			tag.putFloat("CrystalHeat", firing ? 1 : 0.6f);
			tag.putBoolean("LaserActive", firing);
			// Firing with lens 1 or 2 gives 3.0345 and firing with lens 0 gives 3.582. A preview
			// that is not firing always has length 0.
			tag.putFloat("BeamLength", firing ? lens != 0 ? 3.0345f : 3.582f : 0);
			tag.putDouble("ToolTemperature", tool);
			tag.putBoolean("Overheated", lock);
			// The target is always ORE's east face, whatever `pos` is passed.
			tag.putLong("TargetBlock", ORE.asLong());
			tag.putInt("TargetFace", Direction.EAST.get3DDataValue());
			drill.handleUpdateTag(tag, drill.getLevel().registryAccess());
			// Runs the drill's own tick twelve times right after the tag is applied, so anything
			// tick derives from these values is in place before the scene moves on.
			for (int i = 0; i < 12; i++) {
				drill.tick();
			}
		});
	}

	/**
	 * Same tag round-trip for the synchronizer's AnimationInput. The laser scene passes 512 while
	 * the key is held and 0 on release.
	 */
	private static void animate(CreateSceneBuilder scene, BlockPos pos, int input) {
		scene.world().modifyBlockEntity(pos, SynchronizerEntity.class, brain -> {
			var tag = brain.saveWithFullMetadata(brain.getLevel().registryAccess());
			tag.putInt("AnimationInput", input);
			brain.handleUpdateTag(tag, brain.getLevel().registryAccess());
			for (int i = 0; i < 12; i++) {
				brain.tick();
			}
		});
	}

	/**
	 * Looks up the module's block entity in the scene level. If nothing is there, no binding is
	 * made and no error is shown.
	 */
	private static void bind(CreateSceneBuilder scene, BlockPos brainPos, BlockPos module) {
		scene.world().modifyBlockEntity(brainPos, SynchronizerEntity.class, brain -> {
			var target = brain.getLevel().getBlockEntity(module);
			if (target != null) {
				ModuleNetwork.bind(brain, target);
			}
		});
	}

	/**
	 * Setup, rotation, activation and operation, then the lenses and overheating,
	 * with text explaining each step.
	 */
	public static void laser(SceneBuilder builder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = new CreateSceneBuilder(builder);
		scene.title("laser_setup", "Powering and operating an amethyst laser drill");
		// Nine-block base plate, which leaves room for the ore column at x=1 and the synchronizer
		// at x=7.
		scene.configureBasePlate(0, 0, 9);
		scene.scaleSceneView(0.75f);
		scene.showBasePlate();
		scene.idle(15);

		// Target blocks and the drill
		scene.world().showSection(util.select().fromTo(1, 1, 3, 1, 3, 5), Direction.DOWN);
		scene.world().showSection(util.select().position(DRILL), Direction.EAST);
		scene.world().showSection(util.select().position(6, 1, 2), Direction.DOWN);
		text(scene, 100,
				"Point the crystal toward the blocks you want to mine. The beam reaches up to 32 blocks and stops at the first solid surface.",
				DRILL);
		scene.idle(110);

		// Rotation from Create
		scene.world().showSection(util.select().fromTo(6, 2, 2, 6, 2, 3), Direction.SOUTH);
		// The range runs from z 2 to 4, so it covers the drill itself as well as both shaft blocks
		// and all of them spin at 64 RPM.
		scene.world().setKineticSpeed(util.select().fromTo(6, 2, 2, 6, 2, 4), 64);
		scene.overlay().showOutline(PonderPalette.INPUT, "laser_shaft",
				util.select().position(6, 2, 3), 100);
		text(scene, 100,
				"Supply Create rotation through a shaft input. Higher RPM mines faster; the drill consumes SU while the network turns.",
				new BlockPos(6, 2, 3));
		scene.idle(110);

		// Redstone activation and warmup
		scene.world().showSection(util.select().position(6, 3, 4), Direction.DOWN);
		click(scene, new BlockPos(6, 3, 4), 90, ItemStack.EMPTY, false);
		text(scene, 100,
				"Activate it with redstone or its assigned Analog Synchronizer key. Hitting the drill block does not fire the laser.",
				new BlockPos(6, 3, 4));
		// The lever is switched on first and the drill previewed idle; 110 ticks later the firing
		// preview follows, so the warmup reads as two stages.
		scene.world().toggleRedstonePower(util.select().position(6, 3, 4));
		preview(scene, DRILL, false, false, 0, false);
		scene.idle(110);
		preview(scene, DRILL, true, false, 0.2, false);
		text(scene, 110,
				"The shields open and the crystal charges before the beam starts. Stop the command to stop firing; the shields wait briefly before closing.",
				DRILL);
		scene.idle(120);
		// The second toggle switches the lever back off, and the drill returns to an idle preview
		// with a little tool heat (0.2) left.
		scene.world().toggleRedstonePower(util.select().position(6, 3, 4));
		preview(scene, DRILL, false, false, 0.2, false);

		// Analog Synchronizer: binding and keyed firing
		scene.world().showSection(util.select().fromTo(7, 1, 6, 7, 2, 7), Direction.DOWN);
		scene.world().setKineticSpeed(util.select().fromTo(7, 2, 6, 7, 2, 7), 64);
		text(scene, 100,
				"To use a controller, power an Analog Synchronizer at 32 RPM or more. With the Frequency Tuner, hold RMB on it and release over this drill to bind it.",
				DRILL_SYNC);
		click(scene, DRILL_SYNC, 35, RoboLeg.SWITCHING_KEY.get().getDefaultInstance(), false);
		scene.idle(35);
		click(scene, DRILL, 70, RoboLeg.SWITCHING_KEY.get().getDefaultInstance(), false);

		// The binding comes after the tuner click hints, so the link line appears only once the
		// gesture has been shown.
		bind(scene, DRILL_SYNC, DRILL);
		scene.overlay().showLine(PonderPalette.OUTPUT, DRILL_SYNC.getCenter(), DRILL.getCenter(),
				100);
		scene.idle(75);
		text(scene, 110,
				"Sneak-right-click the synchronizer to assign the drill's activation key and Hold or Toggle mode. Right-click to pilot, then use that key to fire.",
				DRILL_SYNC);
		click(scene, DRILL_SYNC, 50, ItemStack.EMPTY, true);
		scene.idle(55);
		click(scene, DRILL_SYNC, 50, ItemStack.EMPTY, false);
		// Synchronizer input and drill state are set separately: 512 plus a firing preview shows
		// the key held, and 0 plus an idle preview shows it released.
		animate(scene, DRILL_SYNC, 512);
		preview(scene, DRILL, true, false, 0.25, false);
		scene.idle(55);
		animate(scene, DRILL_SYNC, 0);
		preview(scene, DRILL, false, false, 0.15, false);

		// Item suction
		scene.world().destroyBlock(ORE);
		// The raw iron spawns one block east of the ore's centre, moving +x at 0.13 per tick
		// toward the drill to suggest suction.
		var item = scene.world().createItemEntity(ORE.getCenter().add(1, 0, 0),
				new net.minecraft.world.phys.Vec3(0.13, 0, 0),
				new ItemStack(net.minecraft.world.item.Items.RAW_IRON));
		scene.overlay().showLine(PonderPalette.OUTPUT, ORE.getCenter(), DRILL.getCenter(), 100);
		scene.world().showSection(util.select().fromTo(6, 1, 4, 7, 1, 4), Direction.UP);
		text(scene, 110,
				"Mined items are pulled into the drill's buffer. Right-click to open it; a hopper or Item Hose can extract the stored items.",
				new BlockPos(6, 1, 4));
		click(scene, DRILL, 90, ItemStack.EMPTY, false);
		scene.idle(30);
		// The flying item is removed and slot 0 of the buffer gets 8 raw iron, showing the
		// collected result.
		scene.world().modifyEntity(item, e -> e.discard());
		scene.world().modifyBlockEntity(DRILL, LaserDrillEntity.class,
				d -> d.buffer.setItem(0, new ItemStack(net.minecraft.world.item.Items.RAW_IRON, 8)));
		scene.idle(90);

		// Cooling water
		scene.world().showSection(util.select().fromTo(7, 2, 4, 8, 2, 4), Direction.WEST);
		scene.overlay().showOutline(PonderPalette.INPUT, "coolant_pipe",
				util.select().position(7, 2, 4), 110);
		click(scene, DRILL, 70, new ItemStack(net.minecraft.world.item.Items.WATER_BUCKET), false);
		// Lens 0 and 1000 mB of water, so the tank shows as full while the drill stays idle.
		preview(scene, DRILL, false, 0, 0.15, false, 1000);
		text(scene, 130,
				"The drill holds 1000 mB of cooling water. While it fires, water stops new heat from building: 100 mB/s in normal mode and 200 mB/s in 3x3. Pour in a bucket, or use pipes or a Fluid Hose on any face except the lens.",
				new BlockPos(7, 2, 4));
		scene.idle(140);

		// Expanding Lens: 3x3 at up to 32 blocks.
		scene.world().setBlock(ORE, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),
				false);
		// The lens goes on the drill's west face, the side facing the ore column at x=1.
		scene.world().setBlock(DRILL.west(),
				RoboLeg.EXPANDING_LENS.get().defaultBlockState()
						.setValue(LaserLensBlock.FACING, Direction.WEST),
				false);
		scene.world().showSection(util.select().position(DRILL.west()), Direction.WEST);
		// Lens 1 fires with the wide mode set and keeps the full tank from the water step.
		preview(scene, DRILL, true, 1, 0.5, false, 1000);
		click(scene, DRILL, 100, ItemStack.EMPTY, false);
		scene.overlay().showOutline(PonderPalette.OUTPUT, "wide_cut",
				util.select().fromTo(1, 1, 3, 1, 3, 5), 110);
		text(scene, 120,
				"Mount an Expanding Lens directly in front of an aligned drill for 3x3 mining at up to 32 blocks. Item suction still works. The wider beam heats up faster and uses twice the water.",
				DRILL.west());
		scene.idle(130);

		// Range Lens: 1x1 at up to 128 blocks.
		scene.world().setBlock(DRILL.west(),
				RoboLeg.RANGE_LENS.get().defaultBlockState().setValue(LaserLensBlock.FACING,
						Direction.WEST),
				false);
		// Lens 2 leaves the mode control narrow but still gives the shorter firing beam length.
		preview(scene, DRILL, true, 2, 0.3, false, 1000);
		scene.overlay().showOutline(PonderPalette.FAST, "range_cut",
				util.select().position(ORE), 90);
		text(scene, 130,
				"A Range Lens gives a red beam that reaches 128 blocks and mines 1x1, but it does not collect items. Lens bonuses do not stack: only the lens directly in front of the drill counts.",
				DRILL.west());
		scene.idle(140);

		// Back to an Expanding Lens to show overheating without water.
		scene.world().setBlock(DRILL.west(),
				RoboLeg.EXPANDING_LENS.get().defaultBlockState().setValue(LaserLensBlock.FACING,
						Direction.WEST),
				false);
		// Locked, tool at 1.0 and water 0: the tank is emptied, charge reads 0, Overheated is set
		// and the beam is off.
		preview(scene, DRILL, false, 1, 1.0, true, 0);
		scene.effects().emitParticles(DRILL.getCenter().add(0, 0.7, 0),
				scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.CLOUD,
						new net.minecraft.world.phys.Vec3(0, 0.07, 0)),
				0.4f, 80);
		text(scene, 120,
				"Without water the heat builds up. Heat turns the crystal and shields red, and overheating locks the drill until it cools. Releasing the command in time cools it faster.",
				DRILL);
		scene.idle(60);
		// Still locked but cooler (0.4), so the heat visibly drops while the lock holds.
		preview(scene, DRILL, false, 1, 0.4, true, 0);
		scene.idle(60);
		// Reset written inline because preview always writes ShieldOpen 1. Here the shields close,
		// heat and temperature go to 0, the lock clears, and twenty ticks let the visuals settle.
		scene.world().modifyBlockEntity(DRILL, LaserDrillEntity.class, d -> {
			var tag = d.saveWithFullMetadata(d.getLevel().registryAccess());
			tag.putInt("LaserCharge", 0);
			tag.putFloat("ShieldOpen", 0);
			tag.putFloat("CrystalHeat", 0);
			tag.putBoolean("LaserActive", false);
			tag.putDouble("ToolTemperature", 0);
			tag.putBoolean("Overheated", false);
			d.handleUpdateTag(tag, d.getLevel().registryAccess());
			for (int i = 0; i < 20; i++) {
				d.tick();
			}
		});
		scene.idle(25);
		scene.markAsFinished();
	}

	// ── Engine ───────────────────────────────────────────────────────────
	public static final BlockPos ENGINE = new BlockPos(3, 2, 4);
	public static final BlockPos POWER_SYNC = new BlockPos(7, 2, 7);
	public static final BlockPos WING = new BlockPos(3, 2, 4);

	/**
	 * Shows the controller, then the modules behind it, the compressor in front, the output
	 * shafts, fuel and water. It then spins the set, adds exhaust flames and binds a synchronizer.
	 */
	public static void engine(SceneBuilder builder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = new CreateSceneBuilder(builder);
		scene.title("engine_setup", "Building and feeding an engine");
		scene.configureBasePlate(0, 0, 9);
		scene.scaleSceneView(0.75f);
		scene.setSceneOffsetY(-1);
		scene.showBasePlate();
		scene.idle(15);

		scene.world().showSection(util.select().fromTo(2, 1, 4, 6, 1, 4), Direction.DOWN);
		scene.world().showSection(util.select().position(ENGINE), Direction.DOWN);
		text(scene, 110,
				"The Engine Controller is the heart of the power unit: a four-shaft gearbox holding 1000 mB of water and up to 192 fuel in three slots. Use a wrench to rotate it.",
				ENGINE);
		scene.idle(120);

		// Engine modules one position at a time.
		for (int x = 4; x <= 6; x++) {
			scene.world().showSection(util.select().position(x, 2, 4), Direction.WEST);
			scene.idle(8);
		}
		scene.overlay().showOutline(PonderPalette.INPUT, "engine_modules",
				util.select().fromTo(4, 2, 4, 6, 2, 4), 110);
		text(scene, 120,
				"Attach one to three Engine Modules directly behind it, with no shaft in between. Each running module gives 2048 SU; two boost the total x1.5 and three x2, so 2048, 6144 or 12288 SU.",
				new BlockPos(5, 2, 4));
		scene.idle(130);

		scene.world().showSection(util.select().position(2, 2, 4), Direction.EAST);
		text(scene, 110,
				"Mount an Intake Compressor on the front of the controller. It cuts fuel use and halves the cooling water consumption.",
				new BlockPos(2, 2, 4));
		scene.idle(120);

		// Output shafts on the controller's side.
		scene.world().showSection(util.select().fromTo(3, 2, 1, 3, 2, 3), Direction.SOUTH);
		scene.overlay().showOutline(PonderPalette.OUTPUT, "engine_output",
				util.select().fromTo(3, 2, 1, 3, 2, 3), 100);
		text(scene, 100,
				"The rotation leaves through the controller's open side shafts. Hold right-click on a closed face to reverse its direction.",
				new BlockPos(3, 2, 3));
		scene.idle(110);

		scene.world().showSection(util.select().fromTo(3, 3, 4, 3, 4, 4), Direction.DOWN);
		scene.world().createItemEntity(new net.minecraft.world.phys.Vec3(3.5, 6, 4.5),
				net.minecraft.world.phys.Vec3.ZERO,
				new ItemStack(net.minecraft.world.item.Items.COAL));
		text(scene, 120,
				"Feed fuel through a Funnel or Chute. The speed follows the fuel: 64 RPM normally, 128 RPM with advanced fuel such as Blaze Cake, which doubles the capacity too.",
				new BlockPos(3, 3, 4));
		scene.idle(130);

		scene.world().showSection(util.select().fromTo(3, 2, 5, 3, 2, 7), Direction.NORTH);
		text(scene, 120,
				"Bring water with pipes or a Fluid Hose. Without it the engine overheats and shuts down after 30 seconds of dry running.",
				new BlockPos(3, 2, 5));
		scene.idle(130);

		// Show the running set with particles at the exhaust.
		scene.world().setKineticSpeed(util.select().fromTo(2, 2, 4, 6, 2, 4), 64);
		scene.world().setKineticSpeed(util.select().fromTo(3, 2, 1, 3, 2, 3), 64);
		// The flames start just past the last module at x=6 and drift +x, away from the
		// controller.
		scene.effects().emitParticles(new net.minecraft.world.phys.Vec3(6.9, 2.5, 4.5),
				scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.FLAME,
						new net.minecraft.world.phys.Vec3(0.06, 0, 0)),
				0.5f, 60);
		// Reveals the same synchronizer section used in the laser scene; POWER_SYNC lies inside
		// it.
		scene.world().showSection(util.select().fromTo(7, 1, 6, 7, 2, 7), Direction.DOWN);
		scene.world().setKineticSpeed(util.select().fromTo(7, 2, 6, 7, 2, 7), 64);
		text(scene, 100,
				"A running module shows a small flame from its exhaust: orange on normal fuel, blue on advanced fuel.",
				new BlockPos(6, 2, 4));
		scene.idle(110);

		click(scene, POWER_SYNC, 35, RoboLeg.SWITCHING_KEY.get().getDefaultInstance(), false);
		scene.idle(35);
		click(scene, ENGINE, 70, RoboLeg.SWITCHING_KEY.get().getDefaultInstance(), false);
		bind(scene, POWER_SYNC, ENGINE);
		scene.overlay().showLine(PonderPalette.OUTPUT, POWER_SYNC.getCenter(), ENGINE.getCenter(),
				115);
		text(scene, 120,
				"Bind the controller to an Analog Synchronizer with the Frequency Tuner. Its key then switches the engine on and off, even while the synchronizer itself has no power.",
				POWER_SYNC);
		scene.idle(130);
		scene.markAsFinished();
	}

	// ── Ornithopter ──────────────────────────────────────────────────────
	public static void ornithopter(SceneBuilder builder, SceneBuildingUtil util) {
		// Shows one bearing with its sails, then its drive, assembly, pilot controls, a mirrored
		// second bearing and synchronizer binding.
		CreateSceneBuilder scene = new CreateSceneBuilder(builder);
		scene.title("ornithopter_setup", "Building a flapping wing");
		scene.configureBasePlate(0, 0, 9);
		scene.scaleSceneView(0.75f);
		scene.setSceneOffsetY(-1);
		scene.showBasePlate();
		scene.idle(15);

		scene.world().showSection(util.select().fromTo(3, 1, 4, 5, 1, 4), Direction.DOWN);
		scene.world().showSection(util.select().position(WING), Direction.EAST);
		// The sails of the wing.
		scene.world().showSection(util.select().fromTo(0, 2, 3, 2, 2, 5), Direction.EAST);
		text(scene, 120,
				"The Ornithopter Bearing flaps a wing built from Create sails and gives lift to its carrier. Use a horizontal axis and at least two sails, joined with super glue or slime.",
				WING);
		scene.idle(130);

		// Drive it from a shaft.
		scene.world().showSection(util.select().position(4, 2, 4), Direction.DOWN);
		scene.world().showSection(util.select().position(4, 2, 5), Direction.NORTH);
		// The range covers the bearing, the input shaft behind it, the side shaft at z=5 and the
		// second bearing's block at x=5.
		scene.world().setKineticSpeed(util.select().fromTo(3, 2, 4, 5, 2, 5), 64);
		scene.overlay().showOutline(PonderPalette.INPUT, "wing_input",
				util.select().position(4, 2, 4), 100);
		text(scene, 120,
				"Supply rotation at the back. 40 RPM is one flap per second, capped at 6 Hz. At a 35 degree stroke each sail needs 4 SU per RPM, two sails at least.",
				new BlockPos(4, 2, 4));
		scene.idle(130);

		click(scene, WING, 60, ItemStack.EMPTY, false);
		scene.effects().indicateSuccess(WING);
		text(scene, 100,
				"Right-click the bearing with an empty hand to assemble the wing, and again to take it apart.",
				WING);
		scene.idle(110);

		// Pilot controls: amplitude, phase and how far the carrier may tilt.
		scene.overlay().showControls(WING.getCenter().add(0, 0.7, 0), Pointing.DOWN, 100)
				.rightClick();
		// A scroll-input hint on the top face shows where the bearing's settings are adjusted.
		scene.overlay().showCenteredScrollInput(WING, Direction.UP, 100);
		text(scene, 130,
				"Aim at the controls on top and hold right-click with an empty hand: maximum amplitude 10 to 60 degrees, Left or Right (a 0 or 180 degree phase) and the tilt limit of 10 to 45 degrees that helps stabilize the carrier.",
				WING);
		scene.idle(140);

		// A second bearing with the opposite phase for a mirrored pair.
		scene.world().showSection(util.select().position(5, 2, 4), Direction.WEST);
		scene.world().showSection(util.select().fromTo(6, 2, 3, 8, 2, 5), Direction.WEST);
		scene.overlay().showOutline(PonderPalette.OUTPUT, "wing_pair",
				util.select().fromTo(5, 2, 4, 8, 2, 4), 110);
		text(scene, 120,
				"For a mirrored pair put the bearings on opposite sides, set the opposite phases and give both the same RPM.",
				new BlockPos(5, 2, 4));
		scene.idle(130);

		scene.world().showSection(util.select().fromTo(7, 1, 6, 7, 2, 7), Direction.DOWN);
		scene.world().setKineticSpeed(util.select().fromTo(7, 2, 6, 7, 2, 7), 64);
		click(scene, POWER_SYNC, 35, RoboLeg.SWITCHING_KEY.get().getDefaultInstance(), false);
		scene.idle(35);
		click(scene, WING, 70, RoboLeg.SWITCHING_KEY.get().getDefaultInstance(), false);
		bind(scene, POWER_SYNC, WING);
		scene.overlay().showLine(PonderPalette.OUTPUT, POWER_SYNC.getCenter(), WING.getCenter(),
				115);
		text(scene, 120,
				"Bind each bearing to an Analog Synchronizer with the Frequency Tuner for the flight controls and Auto Amplitude.",
				POWER_SYNC);
		scene.idle(130);
		scene.markAsFinished();
	}

	/**
	 * Holds only static scene methods, so no instances are made.
	 */
	private ModulePonderScenes() {}
}

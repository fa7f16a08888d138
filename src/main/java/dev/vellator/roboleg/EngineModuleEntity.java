/*
 * Runs one engine module in a chain driven by an EngineControllerEntity. The controller calls
 * runCycle to burn fuel taken from it, spend its water on cooling and advance this module's
 * EngineCycle, and calls output to publish the module's speed and stress capacity to the Create
 * kinetic network. When the stored controller is gone or no longer owns the module, the module's
 * own tick stops output and keeps the cycle advancing unpowered and dry. The server also keeps the
 * END block property matched to the block behind, and the client uses END so that only the last
 * module emits exhaust smoke. write and read save and sync all of this state.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class EngineModuleEntity extends GeneratingKineticBlockEntity implements BlockEntitySubLevelActor {
	/**
	 * Holds fuel, heat, coolant and lock state; write and read handle it field by field, and read
	 * clamps heat and coolant into 0..1.
	 */
	final EngineCycle cycle = new EngineCycle();
	/**
	 * Controller that last drove this module, or null after stop; tick uses it to check ownership,
	 * fuelRate to find the burn rate, and rendering as the shared phase anchor.
	 */
	private BlockPos controller;
	/**
	 * Total stress capacity before it is divided by speed; see calculateAddedStressCapacity.
	 */
	private float capacity;
	/**
	 * Generated speed; output sets it to 0 whenever the capacity it receives is not positive.
	 */
	private float drive;
	boolean running;
	boolean cooled;
	/**
	 * Single-count copy of the last item loaded, used only for its display name; it is kept after
	 * the fuel runs out, and the tooltip shows it only while cycle.fuel is positive.
	 */
	private ItemStack burningFuel = ItemStack.EMPTY;

	public EngineModuleEntity(BlockPos pos, BlockState state) {
		super(RoboLeg.ENGINE_MODULE_ENTITY.get(), pos, state);
	}

	/**
	 * Advances the module one step for the given controller and returns whether it runs. Without
	 * power there is no refuelling or cooling. Compression halves the water asked for and passes 1
	 * minus ENGINE_COMPRESSION instead of 1 to cycle.tick.
	 */
	boolean runCycle(EngineControllerEntity owner, boolean powered, boolean compressed) {
		// Previous state is captured so the vent and the client resync below fire only on
		// transitions.
		boolean wasRunning = running;
		boolean wasLocked = cycle.locked;
		controller = owner.getBlockPos();
		// Refuels only when the last load is spent and the engine is not overheat-locked; one item
		// is taken from the controller.
		if (powered && !cycle.locked && cycle.fuel <= 0) {
			ItemStack fuel = owner.takeFuel();
			if (!fuel.isEmpty()) {
				burningFuel = fuel.copyWithCount(1);
				cycle.load(EngineFuel.burnTime(fuel), EngineFuel.advanced(fuel));
			}
		}
		// Water is asked for only while there is something to cool: fuel left, the lock on, or
		// heat above a tiny epsilon. A negative result, including the -1 used when unpowered,
		// means no cooling; 0 counts as cooled with nothing drained. Example: a configured
		// ENGINE_WATER of 10 under compression asks for 5.
		int attempt = powered && (cycle.fuel > 0 || cycle.locked || cycle.heat > 1.0e-9) ?
			cycle.cooling(
				LegConfig.ENGINE_WATER.get() * (compressed ? 0.5 : 1.0),
				owner.water.getFluidAmount()) : -1;
		boolean wet = attempt >= 0;
		cooled = wet;
		if (attempt > 0)
			owner.water.drain(attempt, IFluidHandler.FluidAction.EXECUTE);
		// Heat and cool durations are configured in seconds and converted to ticks at 20 per
		// second, so 30 s becomes 600.
		running = cycle.tick(powered, wet,
			compressed ? 1.0 - LegConfig.ENGINE_COMPRESSION.get() : 1.0,
			LegConfig.ENGINE_HEAT_SECONDS.get() * 20,
			LegConfig.ENGINE_COOL_SECONDS.get() * 20);
		// The controller vents only on the step the lock engages, not on every locked step.
		if (!wasLocked && cycle.locked)
			owner.vent(this);
		if (cycle.locked && level.getGameTime() % 8 == 0)
			steam();
		// Only flips of running or the lock force an immediate sync; other fields reach clients
		// through the periodic syncs in output and tick.
		if (wasRunning != running || wasLocked != cycle.locked)
			sendData();
		setChanged();
		return running;
	}

	/**
	 * Applies the capacity and speed computed by the controller. If neither changed, the network
	 * is left alone but clients are resynced every 10 game ticks so fuel and heat stay current. A
	 * change updates the generated rotation and, when the module is on a network, reports the new
	 * capacity.
	 */
	void output(EngineControllerEntity owner, float newCapacity, int newDrive) {
		controller = owner.getBlockPos();
		float nextDrive = newCapacity > 0 ? newDrive : 0;
		if (capacity == newCapacity && drive == nextDrive) {
			if (level.getGameTime() % 10 == 0)
				sendData();
			return;
		}
		capacity = newCapacity;
		drive = nextDrive;
		updateGeneratedRotation();
		if (hasNetwork())
			notifyStressCapacityChange(calculateAddedStressCapacity());
		sendData();
	}

	/**
	 * Resets fields even on the client or with no level. The rotation update and resync run only
	 * on the server and only when something changed, so repeated calls from tick send nothing.
	 */
	void stop() {
		boolean changed = capacity != 0 || drive != 0 || running || cooled;
		capacity = drive = 0;
		running = cooled = false;
		controller = null;
		if (!changed || level == null || level.isClientSide)
			return;
		updateGeneratedRotation();
		sendData();
	}

	@Override public float getGeneratedSpeed() { return drive; }

	/**
	 * capacity holds a total, so it is divided by speed: capacity 2048 at drive 64 gives 32. Zero
	 * speed gives 0 instead of dividing by zero.
	 */
	@Override public float calculateAddedStressCapacity() {
		lastCapacityProvided = drive == 0 ? 0 : capacity / Math.abs(drive);
		return lastCapacityProvided;
	}

	/**
	 * Modules only supply stress and never consume it.
	 */
	@Override public float calculateStressApplied() {
		lastStressApplied = 0;
		return 0;
	}

	@Override public void tick() {
		super.tick();
		if (level == null)
			return;
		// Clients only draw smoke; every state change happens on the server.
		if (level.isClientSide) {
			particles();
			return;
		}
		// A module is END when the block behind it (opposite FACING) is unloaded, or is not a
		// module with the same FACING and AXIS. The state is rewritten only when the value
		// differs.
		BlockPos behind = worldPosition.relative(getBlockState().getValue(EngineFrame.FACING).getOpposite());
		boolean end = !level.hasChunkAt(behind) || !(level.getBlockEntity(behind) instanceof EngineModuleEntity neighbour) ||
			neighbour.getBlockState().getValue(EngineFrame.FACING) != getBlockState().getValue(EngineFrame.FACING) ||
			neighbour.getBlockState().getValue(EngineFrame.AXIS) != getBlockState().getValue(EngineFrame.AXIS);
		if (getBlockState().getValue(EngineModuleBlock.END) != end)
			level.setBlockAndUpdate(worldPosition, getBlockState().setValue(EngineModuleBlock.END, end));

		// Orphaned module: the controller is unset, unloaded, not a controller, or no longer owns
		// this module. Output stops and the cycle is ticked unpowered and without water.
		if (controller == null || !level.hasChunkAt(controller) ||
			!(level.getBlockEntity(controller) instanceof EngineControllerEntity owner) || !owner.owns(this)) {
			stop();
			cycle.tick(false, false, 0, 1200.0, LegConfig.ENGINE_COOL_SECONDS.get() * 20);
			if (cycle.locked && level.getGameTime() % 8 == 0)
				steam();
			if (level.getGameTime() % 10 == 0)
				sendData();
			setChanged();
		}
	}

	/**
	 * Rendering takes the crank angle at this position, so all modules of one chain share the
	 * controller's phase; an orphan uses its own position.
	 */
	BlockPos phaseAnchor() { return controller != null ? controller : worldPosition; }

	/**
	 * Divisor for the tooltip's remaining time; 1 when the controller cannot be reached.
	 */
	private double fuelRate() {
		return level != null && controller != null && level.hasChunkAt(controller) &&
			level.getBlockEntity(controller) instanceof EngineControllerEntity owner ? owner.fuelRate() : 1;
	}

	Component fuelName() {
		return burningFuel.isEmpty() ? Component.translatable(cycle.advanced ?
				"goggle.roboleg.engine.advanced_fuel" : "goggle.roboleg.engine.regular_fuel") :
			burningFuel.getHoverName();
	}

	/**
	 * Block centre in world space; inside a Sable sub-level the logical pose maps the local centre
	 * out.
	 */
	Vec3 worldCenter() {
		Vec3 center = worldPosition.getCenter();
		SubLevel body = Sable.HELPER.getContaining(this);
		return body == null ? center : body.logicalPose().transformPosition(center);
	}

	/**
	 * Server-broadcast cloud puff at point (0.5, 1, 0.5) of the module's rotated frame, moved into
	 * world space when the module sits in a sub-level.
	 */
	private void steam() {
		if (!(level instanceof ServerLevel server))
			return;
		Vec3 particlePos = EngineFrame.transform(getBlockState(), new Vec3(.5, 1, .5))
			.add(Vec3.atLowerCornerOf(worldPosition));
		SubLevel sub = Sable.HELPER.getContaining(this);
		if (sub != null)
			particlePos = sub.logicalPose().transformPosition(particlePos);
		server.sendParticles(ParticleTypes.CLOUD, particlePos.x, particlePos.y, particlePos.z,
			3, .22, .12, .22, .03);
	}

	/**
	 * Smoke starts 1.2 blocks along the frame's local Z from the block corner, 0.2 past the far
	 * face, with up to ±0.04 jitter on the other two axes. The velocity is the frame-rotated
	 * offset (0, 0.01, 0.055), rotated again by any sub-level pose. Its horizontal parts are
	 * scaled by 0.6, and 0.02 is added upward.
	 */
	private void particles() {
		if (!running || !getBlockState().getValue(EngineModuleBlock.END) || level.getGameTime() % 4 != 0)
			return;
		RandomSource random = level.getRandom();
		Vec3 local = new Vec3(.5 + (random.nextDouble() - .5) * .08,
			.5 + (random.nextDouble() - .5) * .08, 1.2);
		Vec3 particlePos = EngineFrame.transform(getBlockState(), local).add(Vec3.atLowerCornerOf(worldPosition));
		Vec3 velocity = EngineFrame.transform(getBlockState(), new Vec3(.5, .51, .555))
			.subtract(EngineFrame.transform(getBlockState(), new Vec3(.5, .5, .5)));
		SubLevel sub = Sable.HELPER.getContaining(this);
		if (sub != null) {
			particlePos = sub.logicalPose().transformPosition(particlePos);
			velocity = sub.logicalPose().transformNormal(velocity);
		}
		if (level.getGameTime() % 4 == 0)
			level.addParticle(ParticleTypes.SMOKE, particlePos.x, particlePos.y, particlePos.z,
				velocity.x * .6, velocity.y + .02, velocity.z * .6);
	}

	/**
	 * Fuel name is red when empty, gold for advanced fuel and green otherwise. Remaining time is
	 * fuel divided by the controller's rate, or infinite for infinite fuel.
	 */
	@Override public boolean addToGoggleTooltip(List<Component> lines, boolean isPlayerSneaking) {
		super.addToGoggleTooltip(lines, isPlayerSneaking);
		EngineGoggles.title(lines, "block.roboleg.engine_module");
		EngineGoggles.row(lines, "current_fuel", EngineGoggles.value(cycle.fuel > 0 ? fuelName() :
				Component.translatable("goggle.roboleg.engine.none"),
			cycle.fuel <= 0 ? ChatFormatting.RED : cycle.advanced ? ChatFormatting.GOLD : ChatFormatting.GREEN));
		EngineGoggles.time(lines, cycle.infinite ? Double.POSITIVE_INFINITY : cycle.fuel / fuelRate());
		EngineGoggles.heat(lines, cycle.heat);
		if (cooled)
			EngineGoggles.status(lines, "cooling", ChatFormatting.AQUA);
		if (cycle.locked)
			EngineGoggles.status(lines, "overheated", ChatFormatting.RED);
		return true;
	}

	@Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.write(tag, registries, clientPacket);
		tag.putDouble("FuelTicks", cycle.fuel);
		tag.put("BurningFuel", burningFuel.saveOptional(registries));
		tag.putBoolean("WaterCooling", cooled);
		tag.putDouble("CoolantCredit", cycle.coolant);
		tag.putDouble("EngineHeat", cycle.heat);
		tag.putBoolean("AdvancedFuel", cycle.advanced);
		tag.putBoolean("InfiniteFuel", cycle.infinite);
		tag.putBoolean("HeatLocked", cycle.locked);
		tag.putBoolean("EngineRunning", running);
		// A null controller is left out, so read restores null.
		if (controller != null)
			tag.putLong("EngineController", controller.asLong());
		tag.putFloat("EngineCapacity", capacity);
		tag.putFloat("EngineDrive", drive);
	}

	@Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.read(tag, registries, clientPacket);
		// Loaded values are clamped: negative fuel becomes 0, while coolant and heat go into 0..1.
		cycle.fuel = Math.max(0, tag.getDouble("FuelTicks"));
		burningFuel = ItemStack.parseOptional(registries, tag.getCompound("BurningFuel"));
		cooled = tag.getBoolean("WaterCooling");
		cycle.coolant = Math.clamp(tag.getDouble("CoolantCredit"), 0, 1);
		cycle.heat = Math.clamp(tag.getDouble("EngineHeat"), 0, 1);
		cycle.advanced = tag.getBoolean("AdvancedFuel");
		cycle.infinite = tag.getBoolean("InfiniteFuel");
		cycle.locked = tag.getBoolean("HeatLocked");
		running = tag.getBoolean("EngineRunning");
		controller = tag.contains("EngineController") ? BlockPos.of(tag.getLong("EngineController")) : null;
		capacity = tag.getFloat("EngineCapacity");
		drive = tag.getFloat("EngineDrive");
		// Without stored drive values, rebuild them from the kinetic network data
		if (!clientPacket && !tag.contains("EngineDrive") && running && !cycle.locked && !tag.contains("Source")) {
			// Applies only to server loads of a running, unlocked module without a Source tag.
			// Example: AddedCapacity 16 with Speed -64 gives drive 64 and capacity 1024, which
			// calculateAddedStressCapacity turns back into 16.
			float added = tag.getCompound("Network").getFloat("AddedCapacity");
			if (added > 0) {
				drive = Math.abs(tag.getFloat("Speed"));
				capacity = added * drive;
			}
		}
	}

	/**
	 * Grown one block on every side so model parts drawn outside the block are not culled.
	 */
	@Override public AABB getRenderBoundingBox() { return new AABB(worldPosition).inflate(1.0); }
}

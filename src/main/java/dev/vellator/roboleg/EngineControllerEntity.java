/*
 * Runs a multi-block engine: each server tick the controller finds up to four modules stacked
 * behind it, runs each module's cycle against one shared fuel inventory and one shared water tank,
 * then sums their work into a single output. That output goes to the first module, and every
 * module in the chain gets a signed torque. A rising redstone edge flips the on/off switch. State
 * is synced to clients every 10 ticks, and the client tick only calls the replaceable audio hook.
 * The goggle tooltip reports fuel, remaining time, heat, water and status.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.kinetics.gearbox.GearboxBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class EngineControllerEntity extends GearboxBlockEntity implements BlockEntitySubLevelActor {
    /**
     * Three fuel slots that accept only items EngineFuel.valid approves; any change marks the
     * block entity changed and raises the dirty flag.
     */
    final ItemStackHandler fuel = new ItemStackHandler(3) {
        @Override
        public boolean isItemValid(final int slot, final ItemStack stack) {
            return EngineFuel.valid(stack);
        }

        @Override
        protected void onContentsChanged(final int slot) {
            setChanged();
            dirty = true;
        }
    };

    /**
     * A 1000 mB coolant tank whose validator admits only water; changes are flagged the same way
     * as the fuel slots.
     */
    final FluidTank water = new FluidTank(1000, stack -> stack.getFluid() == Fluids.WATER) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            dirty = true;
        }
    };

    private boolean dirty;
    private int modules;
    private int coolingCursor;
    private boolean compressor;
    private boolean tooLong;
    private float output;
    /**
     * The chain seen on the last tick, kept so that modules that drop out of the chain can be
     * stopped.
     */
    private List<EngineModuleEntity> previous = List.of();
    /**
     * Starts at -100 so the 10-tick cooldown in vent cannot block the first vent.
     */
    private long lastVent = -100;

    public EngineDirectionBehaviour direction;
    boolean switchedOff;
    private boolean redstoneWas;
    private boolean redstoneKnown;
    /**
     * Game time at which output last became positive, or -1 while the engine produces nothing.
     */
    long runSince = -1;

    void toggleSwitch() {
        switchedOff = !switchedOff;
        setChanged();
        sendData();
    }

    boolean on() {
        return output > 0;
    }

    /**
     * Gives the hottest module's heat (0 to 1), or 0 when no modules are attached.
     */
    float heat() {
        float hottest = 0;
        for (final EngineModuleEntity module : chain()) {
            hottest = Math.max(hottest, (float) module.cycle.heat);
        }
        return hottest;
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // The behaviour only exists after this runs, which is why directionSign checks for null.
        direction = new EngineDirectionBehaviour(this);
        behaviours.add(direction);
        behaviours.add(new ModuleLinkBehaviour(this));
    }

    /**
     * REVERSE has value 1 and gives -1; FORWARD, or a behaviour not yet created, gives +1.
     */
    int directionSign() {
        return direction != null && direction.getValue() == 1 ? -1 : 1;
    }

    /**
     * A no-op by default; whatever is assigned here runs on every client tick with this engine.
     */
    public static Consumer<EngineControllerEntity> clientAudio = engine -> {
    };

    public EngineControllerEntity(final BlockPos pos, final BlockState state) {
        super(RoboLeg.ENGINE_CONTROLLER_ENTITY.get(), pos, state);
    }

    /**
     * Walks 1 to 4 blocks against the thrust direction and stops at the first unloaded chunk,
     * non-module block, or module whose FACING or AXIS differs. For example, modules at distances
     * 1 and 2 with anything else at 3 gives a chain of two. It collects up to four so that a
     * fourth module can be seen and flagged as too long.
     */
    List<EngineModuleEntity> chain() {
        if (level == null) return List.of();
        final Direction thrust = getBlockState().getValue(EngineFrame.FACING);
        final ArrayList<EngineModuleEntity> out = new ArrayList<>();
        for (int distance = 1; distance <= 4; distance++) {
            final BlockPos next = worldPosition.relative(thrust.getOpposite(), distance);
            if (!level.hasChunkAt(next) || !(level.getBlockEntity(next) instanceof final EngineModuleEntity module)
                    || module.getBlockState().getValue(EngineFrame.FACING) != thrust
                    || module.getBlockState().getValue(EngineFrame.AXIS) != getBlockState().getValue(EngineFrame.AXIS)) break;
            out.add(module);
        }
        return out;
    }

    /**
     * A module counts as owned only while the chain is legal, meaning three modules or fewer.
     */
    boolean owns(final EngineModuleEntity module) {
        final List<EngineModuleEntity> chain = chain();
        return chain.size() <= 3 && chain.contains(module);
    }

    /**
     * Stops every module from the last tick that is still present, then forgets them so later
     * ticks start from an empty list.
     */
    void stopModules() {
        for (final EngineModuleEntity module : previous) {
            if (!module.isRemoved()) module.stop();
        }
        previous = List.of();
    }

    /**
     * Takes one item from the first valid slot, in slot order, and drops its crafting remainder in
     * the world. It returns EMPTY when no slot holds valid fuel.
     */
    ItemStack takeFuel() {
        for (int i = 0; i < 3; i++) {
            final ItemStack slot = fuel.getStackInSlot(i);
            if (!EngineFuel.valid(slot)) continue;
            final ItemStack stack = fuel.extractItem(i, 1, false);
            final ItemStack remainder = stack.getCraftingRemainingItem();
            if (!remainder.isEmpty()) {
                drop(remainder);
            }
            return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Uses the block centre; inside a Sable sub-level that point is moved through the sub-level's
     * logical pose, so the item appears where the block currently is.
     */
    private void drop(final ItemStack stack) {
        Vec3 position = worldPosition.getCenter();
        final SubLevel subLevel = Sable.HELPER.getContaining(this);
        if (subLevel != null) position = subLevel.logicalPose().transformPosition(position);
        Containers.dropItemStack(level, position.x, position.y, position.z, stack);
    }

    void dropFuel() {
        for (int i = 0; i < 3; i++) {
            // Extracting 64 empties a full stack from each slot.
            final ItemStack stack = fuel.extractItem(i, 64, false);
            if (!stack.isEmpty()) drop(stack);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        if (level.isClientSide) {
            clientAudio.accept(this);
            return;
        }
        final List<EngineModuleEntity> chain = chain();
        // Stop modules that left the chain before previous is overwritten, or they would keep
        // their last state.
        for (final EngineModuleEntity old : previous) {
            if (!chain.contains(old)) old.stop();
        }
        previous = List.copyOf(chain);
        tooLong = chain.size() > 3;
        modules = chain.size();
        final boolean powered = level.hasNeighborSignal(worldPosition);
        // The first tick after load only records the signal, so a block that is already powered
        // does not toggle; after that only an unpowered-to-powered edge toggles.
        if (redstoneKnown && powered && !redstoneWas) toggleSwitch();
        redstoneWas = powered;
        redstoneKnown = true;
        final BlockPos frontPos = worldPosition.relative(getBlockState().getValue(EngineFrame.FACING));
        // The compressor counts only when an intake compressor sits directly in front and faces
        // the same way as the controller.
        compressor = level.hasChunkAt(frontPos)
                && level.getBlockState(frontPos).is(RoboLeg.INTAKE_COMPRESSOR.get())
                && level.getBlockState(frontPos).getValue(IntakeCompressorBlock.FACING) == getBlockState().getValue(EngineFrame.FACING);

        final int waterBefore = water.getFluidAmount();
        double total = 0;
        int active = 0;
        boolean normalFuel = false;
        for (int offset = 0; offset < chain.size(); offset++) {
            // The start index rotates with coolingCursor, so the module that draws water first
            // changes over time; for example, with three modules and a cursor of 1 the order is 1,
            // 2, 0.
            final EngineModuleEntity module = chain.get((offset + coolingCursor) % chain.size());
            // Every module still runs its cycle when the request is false, so idle or blocked
            // modules keep cooling.
            final boolean request = !tooLong && !switchedOff;
            final boolean running = module.runCycle(this, request, compressor);
            if (running) {
                active++;
                // A running module on advanced fuel adds 4096, any other running module adds 2048.
                total += module.cycle.advanced ? 4096 : 2048;
                // One running module on normal fuel is enough to drop the torque for the whole
                // chain to 64.
                normalFuel |= !module.cycle.advanced;
            }
        }
        // The cursor advances only on ticks where water was actually consumed.
        if (waterBefore > water.getFluidAmount() && !chain.isEmpty()) coolingCursor = (coolingCursor + 1) % chain.size();
        // For example, two running modules, one advanced, give (4096 + 2048) × boost(2) = 6144 ×
        // 1.5 = 9216.
        output = tooLong || chain.isEmpty() ? 0 : (float) (total * EngineCycle.boost(active));
        if (output > 0) {
            if (runSince < 0) runSince = level.getGameTime();
        } else {
            runSince = -1;
        }
        for (int index = 0; index < chain.size(); index++) {
            final int torque = (normalFuel ? 64 : 128) * directionSign();
            // Only the first module carries the generated output; the others pass 0 but get the
            // same signed torque.
            chain.get(index).output(this, index == 0 ? output : 0, torque);
        }
        setChanged();
        // Full data is sent only on game times divisible by 10, which is also when the dirty flag
        // is cleared.
        if (level.getGameTime() % 10 == 0) {
            sendData();
            dirty = false;
        }
    }

    double fuelRate() {
        // With a compressor the per-tick fuel draw shrinks by the configured fraction; for
        // example, 0.25 gives a rate of 0.75.
        return compressor ? 1 - LegConfig.ENGINE_COMPRESSION.get() : 1;
    }

    boolean audible() {
        // Also requires that the level still maps this position to this same instance, so a
        // replaced or removed block stops sounding.
        return output > 0 && level != null && !isRemoved() && level.getBlockEntity(worldPosition) == this;
    }

    void vent(final EngineModuleEntity module) {
        // Server only, and at most once per 10 game ticks across all modules of this controller.
        if (!(level instanceof ServerLevel server) || level.getGameTime() - lastVent < 10) return;
        lastVent = level.getGameTime();
        final Vec3 position = module.worldCenter();
        final SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("aeronautics", "block.steam_vent.open"));
        // The sound is looked up by id, and the vent stays silent when the lookup gives null.
        if (sound != null) server.playSound(null, position.x, position.y, position.z, sound, SoundSource.BLOCKS, 0.9f, 1);
    }

    /**
     * Each module's current fuel becomes a starting fill (positive infinity for infinite fuel),
     * and each queued item adds one entry with its burn time. EngineFuelBudget turns these, at the
     * current fuel rate, into the remaining ticks.
     */
    double remainingTicks() {
        final List<EngineModuleEntity> chain = chain();
        final double[] fill = new double[chain.size()];
        final List<Double> queued = new ArrayList<>();
        for (int i = 0; i < fill.length; i++) {
            fill[i] = chain.get(i).cycle.infinite ? Double.POSITIVE_INFINITY : chain.get(i).cycle.fuel;
        }
        for (int i = 0; i < 3; i++) {
            final ItemStack stack = fuel.getStackInSlot(i);
            if (!EngineFuel.valid(stack)) continue;
            for (int n = 0; n < stack.getCount(); n++) queued.add((double) EngineFuel.burnTime(stack));
        }
        return EngineFuelBudget.remaining(fill, queued.stream().mapToDouble(Double::doubleValue).toArray(), fuelRate());
    }

    private void fuelStats(final List<Component> tooltip) {
        final List<EngineModuleEntity> chain = chain();
        // Keyed by display string so duplicate fuel names appear once, in the order they are first
        // met along the chain.
        final LinkedHashMap<String, Component> names = new LinkedHashMap<>();
        int active = 0;
        double hottest = 0;
        boolean locked = false;
        boolean cooled = false;
        for (int index = 0; index < chain.size(); index++) {
            final EngineModuleEntity module = chain.get(index);
            if (module.cycle.fuel > 0) {
                final Component name = EngineGoggles.value(module.fuelName(), module.cycle.advanced ? ChatFormatting.GOLD : ChatFormatting.GREEN);
                names.put(name.getString(), name);
            }
            if (module.running) active++;
            hottest = Math.max(hottest, module.cycle.heat);
            locked |= module.cycle.locked;
            cooled |= module.cooled;
        }
        final boolean moduleFuel = !names.isEmpty();
        for (int i = 0; i < 3; i++) {
            final ItemStack stack = fuel.getStackInSlot(i);
            // Slot fuels are listed only when no module holds fuel.
            if (!EngineFuel.valid(stack) || moduleFuel) continue;
            names.put(stack.getHoverName().getString(), EngineGoggles.value(
                    stack.getHoverName(), EngineFuel.advanced(stack) ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        }
        MutableComponent joined = Component.empty();
        for (final Component name : names.values()) {
            // Puts a comma before every name except the first.
            if (!joined.getString().isEmpty()) joined.append(", ");
            joined.append(name);
        }
        if (names.isEmpty()) joined.append(EngineGoggles.value(Component.translatable("goggle.roboleg.engine.none"), ChatFormatting.RED));
        EngineGoggles.row(tooltip, "current_fuel", joined);
        EngineGoggles.time(tooltip, remainingTicks());
        EngineGoggles.row(tooltip, "active", EngineGoggles.value(active, ChatFormatting.GREEN), chain.size());
        EngineGoggles.heat(tooltip, hottest);
        // Precedence is overheated, then cooling, then dry (some module running), then idle.
        EngineGoggles.status(tooltip, locked ? "overheated" : cooled ? "cooling" : active > 0 ? "dry" : "idle",
                locked ? ChatFormatting.RED : cooled ? ChatFormatting.AQUA : active > 0 ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY);
    }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        // Always returns true, so the tooltip is shown after the gearbox lines.
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        EngineGoggles.generator(tooltip, output);
        EngineGoggles.title(tooltip, "block.roboleg.engine_controller");
        fuelStats(tooltip);
        EngineGoggles.row(tooltip, "water", EngineGoggles.value(water.getFluidAmount(), ChatFormatting.AQUA));
        // Counts items across all three slots, regardless of type.
        EngineGoggles.row(tooltip, "fuel", EngineGoggles.value(IntStream.range(0, 3).map(slot -> fuel.getStackInSlot(slot).getCount()).sum(), ChatFormatting.GREEN));
        if (modules == 0) EngineGoggles.status(tooltip, "no_modules", ChatFormatting.GOLD);
        if (tooLong) EngineGoggles.status(tooltip, "too_long", ChatFormatting.RED);
        if (switchedOff) EngineGoggles.status(tooltip, "switched_off", ChatFormatting.GOLD);
        if (compressor) EngineGoggles.status(tooltip, "compressor", ChatFormatting.GREEN);
        return true;
    }

    /**
     * The cursor, redstone memory, last vent time and previous chain are not written, so after a
     * load the first tick re-learns the redstone signal.
     */
    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("FuelBuffer", fuel.serializeNBT(registries));
        tag.put("CoolingWater", water.writeToNBT(registries, new CompoundTag()));
        tag.putInt("ModuleCount", modules);
        tag.putBoolean("Compressor", compressor);
        tag.putBoolean("TooLong", tooLong);
        tag.putFloat("EngineOutput", output);
        tag.putBoolean("SwitchedOff", switchedOff);
        tag.putLong("RunSince", runSince);
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        fuel.deserializeNBT(registries, tag.getCompound("FuelBuffer"));
        water.readFromNBT(registries, tag.getCompound("CoolingWater"));
        // Any non-water fluid in the tag is discarded, keeping the tank water-only.
        if (!water.isEmpty() && water.getFluid().getFluid() != Fluids.WATER) water.setFluid(FluidStack.EMPTY);
        modules = tag.getInt("ModuleCount");
        compressor = tag.getBoolean("Compressor");
        tooLong = tag.getBoolean("TooLong");
        output = tag.getFloat("EngineOutput");
        switchedOff = tag.getBoolean("SwitchedOff");
        // A tag without RunSince loads as -1, meaning not running.
        runSince = tag.contains("RunSince") ? tag.getLong("RunSince") : -1;
    }
}

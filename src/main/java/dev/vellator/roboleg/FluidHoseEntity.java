/*
 * Each hose end keeps a 1000 mB tank and lists itself in a static per-level index under a random
 * UUID. Two ends link by storing each other's UUID, and every lookup through the index checks that
 * the link points both ways. Each server tick, only the end marked pointA moves fluid. It drains
 * the block behind the inlet, passes fluid into the outlet's tank, and pushes it into the block
 * behind the outlet, at a rate set by rotation speed. Join points are mapped through the pose of
 * any containing Sable sub-level, and a link snaps once its ends reach 32 blocks apart.
 */
package dev.vellator.roboleg;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class FluidHoseEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    /**
     * Maximum join-to-join distance in blocks, checked as a squared distance against 1024.
     */
    public static final double RANGE = 32.0;
    /**
     * Pulls the join point 1/16 block back from the block centre, toward the shaft side.
     */
    public static final double JOIN_OFFSET = -1.0 / 16.0;

    /**
     * Maps each level to its loaded ends, keyed by their UUIDs, and is the only way a partner UUID
     * becomes an entity.
     */
    private static final Map<Level, Map<UUID, FluidHoseEntity>> LOADED = new ConcurrentHashMap<>();

    private UUID id = UUID.randomUUID();
    private UUID partnerId;
    /**
     * True on the end that ran connect, which drives the transfer and draws the hose.
     */
    private boolean pointA;
    /**
     * Cached render segment count, where 0 means not yet computed.
     */
    private int segments;
    private int syncTicks;
    private boolean dirtyFluid;

    final FluidTank tank = new FluidTank(1000) {
        @Override
        protected void onContentsChanged() {
            // The change is marked for saving, and the client sync happens later in tick, at most
            // once every 10 ticks.
            setChanged();
            dirtyFluid = true;
        }
    };

    /**
     * This is the face that neighbours see. An inlet only accepts fluid and an outlet only gives
     * it, so one end never both fills and drains.
     */
    private final IFluidHandler port = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // Returns a copy, so callers cannot edit the tank contents through the returned stack.
            return FluidHoseEntity.this.tank.getFluidInTank(tank).copy();
        }

        @Override
        public int getTankCapacity(int tank) {
            return FluidHoseEntity.this.tank.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return !outlet() && FluidHoseEntity.this.tank.isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack stack, FluidAction action) {
            return outlet() || FluidHoseEntity.this.tank.getFluidAmount() >= 1000
                    ? 0
                    : FluidHoseEntity.this.tank.fill(stack, action);
        }

        @Override
        public FluidStack drain(FluidStack stack, FluidAction action) {
            return outlet() ? FluidHoseEntity.this.tank.drain(stack, action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int amount, FluidAction action) {
            return outlet() ? FluidHoseEntity.this.tank.drain(amount, action) : FluidStack.EMPTY;
        }
    };

    public FluidHoseEntity(BlockPos position, BlockState state) {
        super(RoboLeg.FLUID_HOSE_ENTITY.get(), position, state);
    }

    @Override
    public float calculateStressApplied() {
        // Charges the same stress impact as Create's mechanical pump.
        lastStressApplied = (float) BlockStressValues.getImpact(AllBlocks.MECHANICAL_PUMP.get());
        return lastStressApplied;
    }

    private void register() {
        if (level != null) {
            LOADED.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>()).put(id, this);
        }
    }

    private void unregister() {
        if (level != null) {
            var levelHoses = LOADED.get(level);
            // The two-argument remove only drops the entry if it still maps to this instance, so a
            // newer entity with the same id is kept.
            if (levelHoses != null) levelHoses.remove(id, this);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration also runs in connect, select, read and every tick, so an end that drops out
        // of the index is put back while it ticks.
        register();
    }

    @Override
    public void remove() {
        unregister();
        super.remove();
    }

    @Override
    public void onChunkUnloaded() {
        unregister();
        super.onChunkUnloaded();
    }

    static void unload(Level unloadedLevel) {
        LOADED.remove(unloadedLevel);
    }

    public UUID endpointId() {
        return id;
    }

    public boolean linked() {
        return partnerId != null;
    }

    public boolean ownsHose() {
        return pointA;
    }

    public boolean outlet() {
        return getBlockState().getValue(FluidHoseBlock.OUTLET);
    }

    public int renderSegments(double actualLength) {
        // The count is computed once per link and reset by disconnect. For example, a length of 3
        // gives ceil(8)+4 = 12, and a length of 32 gives ceil(85.33)+4 = 90. Short links clamp up
        // to 6.
        if (segments == 0) segments = Math.clamp((int) Math.ceil(actualLength / 0.375) + 4, 6, 96);
        return segments;
    }

    public FluidHoseEntity partner() {
        if (level == null || partnerId == null) return null;
        var levelHoses = LOADED.get(level);
        FluidHoseEntity other = levelHoses == null ? null : levelHoses.get(partnerId);
        // A partner whose partnerId no longer names this end counts as absent, so a one-sided
        // leftover link is ignored.
        return other == null
                        || other.isRemoved()
                        || other.isChunkUnloaded()
                        || !id.equals(other.partnerId)
                ? null
                : other;
    }

    public Direction facing() {
        return getBlockState().getValue(FluidHoseBlock.FACING);
    }

    public Vec3 worldNormal() {
        Vec3 normal = Vec3.atLowerCornerOf(facing().getNormal());
        var body = Sable.HELPER.getContaining(this);
        // Off any sub-level, the block-grid normal is used as is.
        return body == null ? normal : body.logicalPose().transformNormal(normal);
    }

    public Vec3 worldJoin() {
        Vec3 point = worldPosition
                .getCenter()
                .add(Vec3.atLowerCornerOf(facing().getNormal()).scale(JOIN_OFFSET));
        var body = Sable.HELPER.getContaining(this);
        return body == null ? point : body.logicalPose().transformPosition(point);
    }

    private void changed() {
        setChanged();
        sendData();
    }

    public void disconnect() {
        // The partner is resolved before partnerId is cleared, because partner() needs it. Both
        // ends are then reset and sent to clients.
        var other = partner();
        partnerId = null;
        pointA = false;
        segments = 0;
        changed();
        if (other != null) {
            other.partnerId = null;
            other.pointA = false;
            other.segments = 0;
            other.changed();
        }
    }

    private void setOutlet(boolean value) {
        if (outlet() == value) return;
        // setBlockAndUpdate runs onRemove with the same block, which the block's check ignores, so
        // the link survives. Capabilities are invalidated so lookups at this position are redone
        // against the new outlet state.
        level.setBlockAndUpdate(worldPosition, getBlockState().setValue(FluidHoseBlock.OUTLET, value));
        level.invalidateCapabilities(worldPosition);
        changed();
    }

    public boolean connect(FluidHoseEntity other) {
        // Both ends are registered first, so the new link resolves through the index right away.
        register();
        other.register();
        if (other == this || level != other.level || worldJoin().distanceToSqr(other.worldJoin()) >= RANGE * RANGE)
            return false;
        // Any older links on either end are broken before the new pair is formed.
        disconnect();
        other.disconnect();
        pointA = true;
        partnerId = other.id;
        other.partnerId = id;
        other.pointA = false;
        renderSegments(worldJoin().distanceTo(other.worldJoin()));
        // The partner takes the opposite role, so each pair has exactly one inlet and one outlet.
        other.setOutlet(!outlet());
        changed();
        other.changed();
        return true;
    }

    public void reverse() {
        var other = partner();
        if (other == null) return;
        // Flips both ends together, and keeps the pair as one inlet and one outlet.
        boolean newOutlet = !outlet();
        setOutlet(newOutlet);
        other.setOutlet(!newOutlet);
    }

    public void select(Player player) {
        register();
        CompoundTag data = player.getPersistentData();
        String dimension = level.dimension().location().toString();
        // The pending anchor lives in the player's persistent data and is used only within the
        // same dimension. A failed range check keeps it stored. Clicking the anchor itself, or a
        // stale anchor, makes this end the new anchor.
        if (data.hasUUID("FluidHoseA") && dimension.equals(data.getString("FluidHoseDimension"))) {
            var anchor = LOADED.get(level).get(data.getUUID("FluidHoseA"));
            if (anchor != null && !anchor.isRemoved() && anchor != this) {
                boolean ok = anchor.connect(this);
                message(player, ok ? "connected" : "range");
                if (ok) data.remove("FluidHoseA");
                return;
            }
        }
        data.putUUID("FluidHoseA", id);
        data.putString("FluidHoseDimension", dimension);
        message(player, "selected");
    }

    private static void message(Player player, String key) {
        player.displayClientMessage(Component.translatable("message.roboleg.fluid_hose." + key), true);
    }

    public IFluidHandler handler(Direction side) {
        // Fluid is exposed only on the back face, or for a null side.
        return side == null || side == facing().getOpposite() ? port : null;
    }

    private IFluidHandler adjacent() {
        BlockPos source = worldPosition.relative(facing().getOpposite());
        // Queries the block behind the hose, on its face that touches this end. The hasChunkAt
        // check means an unloaded neighbour is skipped instead of loaded.
        return !level.hasChunkAt(source) ? null : level.getCapability(Capabilities.FluidHandler.BLOCK, source, facing());
    }

    private int drive() {
        // This is the absolute speed capped at 256, and 0 while overstressed. For example, a speed
        // of −96 gives 96.
        return isOverStressed() ? 0 : (int) Math.min(256, Math.abs(getSpeed()));
    }

    private void pull(IFluidHandler input, int budget) {
        // Refusing the own port stops the end from pulling from itself.
        if (input == null || input == port || budget <= 0) return;
        FluidStack simulated = input.drain(budget, IFluidHandler.FluidAction.SIMULATE);
        int capacity = tank.fill(simulated, IFluidHandler.FluidAction.SIMULATE);
        if (capacity > 0) {
            // Drains exactly what the tank can take, of the same fluid the simulation offered.
            FluidStack actual = input.drain(simulated.copyWithAmount(capacity), IFluidHandler.FluidAction.EXECUTE);
            tank.fill(actual, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    private void push(IFluidHandler output, int budget) {
        if (output == null || output == port || budget <= 0) return;
        FluidStack simulated = tank.drain(budget, IFluidHandler.FluidAction.SIMULATE);
        int capacity = output.fill(simulated, IFluidHandler.FluidAction.SIMULATE);
        if (capacity <= 0) return;
        FluidStack actual = tank.drain(capacity, IFluidHandler.FluidAction.EXECUTE);
        int accepted = output.fill(actual, IFluidHandler.FluidAction.EXECUTE);
        // Fluid the target refused after the simulated fill is put back into the tank. If the tank
        // emptied, a stack of the drained fluid with the refused amount is rebuilt.
        if (accepted < actual.getAmount()) {
            FluidStack remaining = tank.getFluid().copy();
            int rejected = actual.getAmount() - accepted;
            if (remaining.isEmpty()) remaining = actual.copyWithAmount(rejected);
            else remaining.grow(rejected);
            tank.setFluid(remaining);
        }
    }

    @Override
    public void tick() {
        super.tick();
        register();
        if (level == null || level.isClientSide) return;

        // syncTicks advances only while the fluid is dirty, so one sync goes out about 10 ticks
        // after a change.
        if (dirtyFluid && ++syncTicks >= 10) {
            syncTicks = 0;
            dirtyFluid = false;
            sendData();
        }

        var other = partner();
        if (other == null) return;
        Vec3 source = worldJoin();
        Vec3 target = other.worldJoin();
        // When the ends drift out of range, the link breaks with a sound at the midpoint.
        if (source.distanceToSqr(target) >= RANGE * RANGE) {
            Vec3 center = source.lerp(target, 0.5);
            disconnect();
            level.playSound(null, center.x, center.y, center.z, SoundEvents.LEASH_KNOT_BREAK, SoundSource.BLOCKS, 1.5F, 0.9F);
            return;
        }
        // Only the pointA end continues, so each pair transfers once per tick.
        if (!pointA) return;

        FluidHoseEntity input = outlet() ? other : this;
        FluidHoseEntity output = outlet() ? this : other;
        int speed = Math.max(drive(), other.drive());
        // With rotation, the budget is half the speed, at least 1. For example, speed 64 gives 32
        // and speed 1 gives 1. With no rotation, the budget is 128, but the intake pull is
        // skipped, so only fluid already held keeps moving.
        int budget = speed > 0 ? Math.max(1, speed / 2) : 128;
        // Emptying the outlet first frees room before fluid crosses the hose. The last push sends
        // this tick's crossing fluid straight on.
        output.push(output.adjacent(), budget);
        if (speed > 0) input.pull(input.adjacent(), budget);
        // Fills the partner's tank directly and skips the port, because the outlet port refuses
        // fills.
        input.push(output.tank, budget);
        output.push(output.adjacent(), budget);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putUUID("FluidHoseId", id);
        if (partnerId != null) tag.putUUID("FluidHosePartner", partnerId);
        tag.putBoolean("FluidHoseA", pointA);
        tag.putInt("FluidHoseSegments", segments);
        tag.put("FluidHoseTank", tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // The entry is dropped under the old id, since the read may replace it, and then
        // registered again under the loaded one.
        unregister();
        super.read(tag, registries, clientPacket);
        if (tag.hasUUID("FluidHoseId")) id = tag.getUUID("FluidHoseId");
        partnerId = tag.hasUUID("FluidHosePartner") ? tag.getUUID("FluidHosePartner") : null;
        pointA = tag.getBoolean("FluidHoseA");
        // Clamping limits a stored segment count to 0–96.
        segments = Math.clamp(tag.getInt("FluidHoseSegments"), 0, 96);
        tank.readFromNBT(registries, tag.getCompound("FluidHoseTank"));
        register();
    }

    @Override
    public boolean addToTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToTooltip(tooltip, isPlayerSneaking);
        HoverTitle.add(tooltip, this);
        tooltip.add(Component.translatable("tooltip.roboleg.fluid_hose." + (linked()
                        ? pointA ? "point_a" : "point_b"
                        : "unlinked"))
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.roboleg.fluid_hose." + (outlet() ? "outlet" : "inlet"))
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal(tank.getFluidAmount() + " / 1000 mB").withStyle(ChatFormatting.GRAY));
        return true;
    }

    public AABB getRenderBoundingBox() {
        AABB box = new AABB(worldPosition);
        var other = partner();
        // Only pointA enlarges the box, since only it draws the hose. The other end keeps its own
        // block.
        if (other == null || !pointA) return box;
        var body = Sable.HELPER.getContaining(this);
        Vec3 start = worldJoin();
        Vec3 end = other.worldJoin();
        if (start.distanceToSqr(end) > RANGE * RANGE) return box;
        // Samples 25 points along the hose curve between the two collar ends and grows the box
        // around them. Points are mapped back into sub-level local space when contained, and the
        // box gets 2 blocks of margin.
        for (int i = 0; i <= 24; i++) {
            Vec3 point = HoseCurve.point(
                    start.add(worldNormal().scale(HoseGeometry.COLLAR)),
                    worldNormal(),
                    end.add(other.worldNormal().scale(HoseGeometry.COLLAR)),
                    other.worldNormal(),
                    i / 24.0);
            if (body != null) point = body.logicalPose().transformPositionInverse(point);
            box = box.minmax(new AABB(point, point));
        }
        return box.inflate(2);
    }
}

/*
 * Server-side endpoint of an item hose. Two endpoints pair by UUID through a static per-level
 * registry, and the end marked source moves items each tick from the inventory behind it to the
 * inventory behind its partner. Endpoints register on load, tick and read, and drop out on
 * removal, chunk unload and level unload. select() runs the two-use pairing through player
 * persistent data, while connect() and disconnect() keep both ends' link fields consistent and
 * synced. Throughput comes from a credit that grows with rotation speed. A stack extracted but not
 * fully inserted waits in pending.
 */
package dev.vellator.roboleg;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class ItemHoseEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    /**
     * Greatest allowed join-to-join distance in blocks. It is compared squared, as 1024.
     */
    public static final double RANGE = 32.0;
    /**
     * The join sits this far along the facing normal from the block centre. For FACING UP the
     * centre is at y 0.5, so the join is at y 0.125, inside the 4-pixel plate.
     */
    public static final double JOIN_OFFSET = -0.375;
    // Loaded hose endpoints per level, keyed by endpoint id, used to resolve partners.
    private static final Map<Level, Map<UUID, ItemHoseEntity>> LOADED = new ConcurrentHashMap<>();
    /**
     * Random at creation and replaced by the saved HoseId in read(), so links survive reloads.
     */
    private UUID endpointId = UUID.randomUUID();
    /**
     * Null means unlinked.
     */
    private UUID partnerId;
    /**
     * Only the source end moves items and draws the hose; the partner end stays passive.
     */
    private boolean source;
    /**
     * Items already taken out of the input that the destination did not accept. They are saved,
     * and the next active tick tries to insert them before extracting anything new.
     */
    private ItemStack pending = ItemStack.EMPTY;
    // Accumulated transfer allowance, grows with rotation speed.
    private double credit;
    /**
     * Start slot for the round-robin scan of the input.
     */
    private int nextSlot;
    /**
     * Cached render segment count. Zero means not computed yet; disconnect() resets it to zero.
     */
    private int segments;

    /**
     * Computes only while the cache is zero, so the first length wins until the next reset. For
     * example, length 10.2 gives ceil(16.2) = 17 segments.
     */
    public int renderSegments(final double length) {
        if (segments == 0) {
            segments = Math.min(64, Math.max(4, (int) Math.ceil(length + 6.0)));
        }
        return segments;
    }

    public ItemHoseEntity(final BlockPos pos, final BlockState state) {
        super(RoboLeg.HOSE_ENTITY.get(), pos, state);
    }

    public static float stressImpact() {
        // Uses the same stress impact as the auger shaft block.
        return (float) BlockStressValues.getImpact((Block) SimBlocks.AUGER_SHAFT.get());
    }

    @Override
    public float calculateStressApplied() {
        return lastStressApplied = stressImpact();
    }

    /**
     * put() overwrites an entry with the same id, so calling this every tick is harmless.
     */
    private void register() {
        if (level != null) {
            LOADED.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>()).put(endpointId, this);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        register();
    }

    @Override
    public void remove() {
        if (level != null) {
            Map<UUID, ItemHoseEntity> current = LOADED.get(level);
            if (current != null) {
                // The two-argument remove only evicts the entry if it still maps to this instance.
                // An older entity therefore never removes a newer one that shares its id.
                current.remove(endpointId, this);
            }
        }
        super.remove();
    }

    @Override
    public void onChunkUnloaded() {
        if (level != null) {
            Map<UUID, ItemHoseEntity> current = LOADED.get(level);
            if (current != null) {
                current.remove(endpointId, this);
            }
        }
        super.onChunkUnloaded();
    }

    /**
     * Drops a whole level's map so unloaded Level keys do not linger.
     */
    static void unload(final Level level) {
        LOADED.remove(level);
    }

    @Override
    public boolean addToTooltip(final List<Component> tooltip, final boolean sneaking) {
        super.addToTooltip(tooltip, sneaking);
        HoverTitle.add(tooltip, this);
        // Gives point_a for the source end, point_b for the other linked end, and unlinked
        // otherwise.
        tooltip.add(Component.translatable("tooltip.roboleg.hose." + (linked() ? source ? "point_a" : "point_b" : "unlinked"))
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    public UUID endpointId() {
        return endpointId;
    }

    public boolean linked() {
        return partnerId != null;
    }

    public boolean isSource() {
        return source;
    }

    /**
     * Returns the partner only if it is registered, not removed, in a loaded chunk, and links back
     * to this endpoint. A one-sided stale link yields null.
     */
    public ItemHoseEntity partner() {
        if (level == null || partnerId == null) {
            return null;
        }
        Map<UUID, ItemHoseEntity> current = LOADED.get(level);
        ItemHoseEntity hose = current == null ? null : current.get(partnerId);
        return hose != null && !hose.isRemoved() && !hose.isChunkUnloaded() && endpointId.equals(hose.partnerId) ? hose : null;
    }

    public Direction facing() {
        return getBlockState().getValue(ItemHoseBlock.FACING);
    }

    /**
     * When the block sits in a sub-level, the local normal is turned into world space by the
     * logical pose.
     */
    public Vec3 worldNormal() {
        final Vec3 normal = Vec3.atLowerCornerOf(facing().getNormal());
        final SubLevel body = Sable.HELPER.getContaining(this);
        return body == null ? normal : body.logicalPose().transformNormal(normal);
    }

    public Vec3 worldJoin() {
        final Vec3 join = worldPosition.getCenter().add(Vec3.atLowerCornerOf(facing().getNormal()).scale(JOIN_OFFSET));
        final SubLevel body = Sable.HELPER.getContaining(this);
        return body == null ? join : body.logicalPose().transformPosition(join);
    }

    /**
     * partner() is resolved before partnerId is cleared, because it needs that id. If the partner
     * is not loaded, only this side is cleared, and the partner's stale link then fails the mutual
     * check in partner().
     */
    public void disconnect() {
        final ItemHoseEntity partner = partner();
        partnerId = null;
        source = false;
        credit = 0.0;
        segments = 0;
        setChanged();
        sendData();
        if (partner != null) {
            partner.partnerId = null;
            partner.source = false;
            partner.credit = 0.0;
            partner.segments = 0;
            partner.setChanged();
            partner.sendData();
        }
    }

    /**
     * Refuses self, a different level, or a join distance over 32 blocks. Both ends first drop
     * their earlier partners, so relinking one endpoint breaks its old pair. The caller becomes
     * the source.
     */
    public boolean connect(final ItemHoseEntity other) {
        if (other == this
                || level != other.level
                || worldJoin().distanceToSqr(other.worldJoin()) > RANGE * RANGE) {
            return false;
        }
        disconnect();
        other.disconnect();
        // Runs after the disconnects have reset segments to zero, so the new length is used.
        renderSegments(worldJoin().distanceTo(other.worldJoin()));
        source = true;
        partnerId = other.endpointId;
        other.partnerId = endpointId;
        other.source = false;
        setChanged();
        other.setChanged();
        sendData();
        other.sendData();
        return true;
    }

    /**
     * The first use stores this endpoint as A together with the dimension. A second use in the
     * same dimension calls A.connect(this), so A becomes the source. If the stored A is missing,
     * removed or this same hose, this hose becomes the new A. A range failure keeps A stored so
     * the player can try another hose. An A from another dimension is overwritten.
     */
    public void select(final Player player) {
        register();
        final CompoundTag data = player.getPersistentData();
        final String dimension = level.dimension().location().toString();
        if (data.hasUUID("RoboLegHoseA") && dimension.equals(data.getString("RoboLegHoseDimension"))) {
            // register() above makes sure this level's map exists, so current is never null here.
            final Map<UUID, ItemHoseEntity> current = LOADED.get(level);
            final ItemHoseEntity first = current.get(data.getUUID("RoboLegHoseA"));
            if (first == null || first.isRemoved() || first == this) {
                data.putUUID("RoboLegHoseA", endpointId);
                data.putString("RoboLegHoseDimension", dimension);
                message(player, "selected");
                return;
            }
            final boolean ok = first.connect(this);
            message(player, ok ? "connected" : "range");
            if (ok) {
                data.remove("RoboLegHoseA");
            }
            return;
        }
        data.putUUID("RoboLegHoseA", endpointId);
        data.putString("RoboLegHoseDimension", dimension);
        message(player, "selected");
    }

    private static void message(final Player player, final String key) {
        player.displayClientMessage(Component.translatable("message.roboleg.hose." + key), true);
    }

    /**
     * The caller takes ownership of the returned stack, and this endpoint keeps nothing.
     */
    public ItemStack takePending() {
        final ItemStack held = pending;
        pending = ItemStack.EMPTY;
        setChanged();
        return held;
    }

    /**
     * Returns a copy so callers cannot change the held stack.
     */
    public ItemStack pendingStack() {
        return pending.copy();
    }

    /**
     * Reads the block behind the hose, asking for its capability on the face that touches the
     * hose. Returns null if that chunk is not loaded, so a tick never loads chunks. An auger shaft
     * is wrapped in AugerHoseInventory instead.
     */
    private IItemHandler inventory() {
        final BlockPos pos = worldPosition.relative(facing().getOpposite());
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        if (level.getBlockEntity(pos) instanceof AugerShaftBlockEntity auger) {
            return new AugerHoseInventory(auger);
        }
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, facing());
    }

    @Override
    public void tick() {
        super.tick();
        register();
        // Client copies and non-source ends stop here, after registering.
        if (level == null || level.isClientSide || !source) {
            return;
        }
        // Once a partner resolves, a zero segment count is computed and synced so clients render
        // with the same count.
        if (segments == 0 && partner() != null) {
            renderSegments(worldJoin().distanceTo(partner().worldJoin()));
            setChanged();
            sendData();
        }
        // Below 1 RPM or when overstressed, the stored credit is discarded.
        if (Math.abs(getSpeed()) < 1.0F || isOverStressed()) {
            credit = 0.0;
            return;
        }
        final ItemHoseEntity other = partner();
        if (other == null || worldJoin().distanceToSqr(other.worldJoin()) > RANGE * RANGE) {
            credit = 0.0;
            return;
        }
        final IItemHandler destination = other.inventory();
        if (destination == null) {
            credit = 0.0;
            return;
        }
        // Adds |speed|/128 per tick, capped at 64. At 256 RPM that is 2 items per tick; at 64 RPM
        // it is 0.5, so one item every two ticks.
        credit = Math.min(64.0, credit + Math.abs(getSpeed()) / 128.0);
        // Leftovers go first. While they still do not fit, nothing new is extracted, so at most
        // one stack is held. This insert does not spend credit.
        if (!pending.isEmpty()) {
            pending = ItemHandlerHelper.insertItemStacked(destination, pending, false);
            setChanged();
            if (!pending.isEmpty()) {
                return;
            }
        }
        // Only whole items can be moved.
        int budget = (int) credit;
        if (budget == 0) {
            return;
        }
        final IItemHandler input = inventory();
        // Skips when both lookups return the same handler object.
        if (input == null || input == destination) {
            return;
        }
        final int slots = input.getSlots();
        // Visits each slot once, starting at nextSlot and wrapping around. With 9 slots and
        // nextSlot 7, the order is 7, 8, 0 through 6.
        for (int offset = 0; offset < slots && budget > 0; offset++) {
            final int slot = (nextSlot + offset) % slots;
            final ItemStack simulated = input.extractItem(slot, Math.min(64, budget), true);
            if (simulated.isEmpty()) {
                continue;
            }
            // A simulated extract and a simulated insert find how many items the destination would
            // take. Only that many are then really extracted, so items that have nowhere to go
            // stay in the input.
            final int accepted = simulated.getCount()
                    - ItemHandlerHelper.insertItemStacked(destination, simulated, true).getCount();
            if (accepted <= 0) {
                continue;
            }
            pending = input.extractItem(slot, accepted, false);
            setChanged();
            if (!pending.isEmpty()) {
                final int extracted = pending.getCount();
                pending = ItemHandlerHelper.insertItemStacked(destination, pending, false);
                // Credit is charged for the extracted count, including any leftover. A leftover
                // ends the scan and waits in pending.
                credit = Math.max(0.0, credit - extracted);
                budget = (int) credit;
                if (!pending.isEmpty()) {
                    break;
                }
            }
        }
        // nextSlot advances by one per active tick, whatever moved. The guard prevents a modulo by
        // zero for a handler with no slots.
        if (slots > 0) {
            nextSlot = (nextSlot + 1) % slots;
        }
    }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putUUID("HoseId", endpointId);
        if (partnerId != null) {
            tag.putUUID("HosePartner", partnerId);
        }
        tag.putBoolean("HoseSource", source);
        tag.putInt("HoseSegments", segments);
        // An empty pending stack is left out. read() parses the missing compound as an empty
        // stack.
        if (!pending.isEmpty()) {
            tag.put("HosePending", pending.saveOptional(registries));
        }
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        // Unregisters under the old id before endpointId may change, then re-registers under the
        // loaded id, so the map never keeps a stale id for this entity.
        if (level != null) {
            Map<UUID, ItemHoseEntity> current = LOADED.get(level);
            if (current != null) {
                current.remove(endpointId, this);
            }
        }
        super.read(tag, registries, clientPacket);
        if (tag.hasUUID("HoseId")) {
            endpointId = tag.getUUID("HoseId");
        }
        partnerId = tag.hasUUID("HosePartner") ? tag.getUUID("HosePartner") : null;
        source = tag.getBoolean("HoseSource");
        // Clamped to the 0–64 range that renderSegments() produces.
        segments = Math.clamp(tag.getInt("HoseSegments"), 0, 64);
        pending = ItemStack.parseOptional(registries, tag.getCompound("HosePending"));
        register();
    }

    /**
     * Only a linked source end grows beyond its own block. The box covers 25 samples along the
     * hose curve, converted into the sub-level's local frame when inside one, then inflated by
     * 1.5.
     */
    public AABB getRenderBoundingBox() {
        AABB box = new AABB(worldPosition);
        final ItemHoseEntity partner = partner();
        if (partner == null || !source) {
            return box;
        }
        final SubLevel body = Sable.HELPER.getContaining(this);
        final Vec3 start = worldJoin();
        final Vec3 end = partner.worldJoin();
        if (start.distanceToSqr(end) > RANGE * RANGE) {
            return box;
        }
        for (int i = 0; i <= 24; i++) {
            // Adding 0.375 along each normal moves the join back to the block centre.
            Vec3 point = HoseCurve.point(start.add(worldNormal().scale(-JOIN_OFFSET)), worldNormal(),
                    end.add(partner.worldNormal().scale(-JOIN_OFFSET)), partner.worldNormal(), i / 24.0);
            if (body != null) {
                point = body.logicalPose().transformPositionInverse(point);
            }
            box = box.minmax(new AABB(point, point));
        }
        return box.inflate(1.5);
    }
}

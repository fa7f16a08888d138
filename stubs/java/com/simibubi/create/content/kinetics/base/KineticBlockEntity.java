// Stand-in for Create's KineticBlockEntity: a block entity that carries a speed from its network's source and applies stress.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.equipment.goggles.IHaveHoveringInformation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation, IHaveHoveringInformation {
    protected float speed;
    protected BlockPos source;
    protected Long network;
    protected boolean overStressed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;
    /** The network's totals as last reported to this member. */
    public float stress;
    public float capacity;
    public int networkSize;
    /** Set between detachKinetics and attachKinetics: no rotation passes through this block. */
    public boolean detached;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    @Override
    public void initialize() {
        super.initialize();
        if (level != null && !level.isClientSide) attachKinetics();
    }

    public float getSpeed() { return overStressed ? 0 : getTheoreticalSpeed(); }

    public float getTheoreticalSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public boolean hasSource() { return source != null; }

    public void setSource(BlockPos source) { this.source = source; }

    /** The face of this block that points toward its source, or null without one. */
    public Direction getSourceFacing() {
        if (source == null) return null;
        return Direction.getNearest(source.getX() - worldPosition.getX(), source.getY() - worldPosition.getY(),
                source.getZ() - worldPosition.getZ());
    }

    public boolean hasNetwork() { return network != null; }

    public Long getNetworkId() { return network; }

    public void setNetwork(Long network) { this.network = network; }

    public KineticNetwork getOrCreateNetwork() { return network == null || level == null ? null : KineticNetwork.get(level, network); }

    public boolean isOverStressed() { return overStressed; }

    public void setOverStressed(boolean overStressed) { this.overStressed = overStressed; }

    /** Stress per rpm that this block puts on its network. */
    public float calculateStressApplied() {
        lastStressApplied = (float) BlockStressValues.getImpact(getBlockState().getBlock());
        return lastStressApplied;
    }

    /** Capacity per rpm that this block adds to its network. */
    public float calculateAddedStressCapacity() {
        lastCapacityProvided = (float) BlockStressValues.getCapacity(getBlockState().getBlock());
        return lastCapacityProvided;
    }

    /**
     * Always true in this stub, unlike Create, where a block with a minimum speed level reports
     * false while its speed is below that level.
     */
    public boolean isSpeedRequirementFulfilled() { return true; }

    /** Joins the rotation of the connected blocks around this one. */
    public void attachKinetics() {
        detached = false;
        if (level != null && !level.isClientSide) KineticNetwork.propagate(level, worldPosition);
    }

    /** Leaves the network; the blocks beyond this one are worked out again without it. */
    public void detachKinetics() {
        if (level == null || level.isClientSide) return;
        detached = true;
        KineticNetwork.detach(this);
    }

    @Override
    public void remove() {
        super.remove();
        detachKinetics();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (source != null) tag.putLong("Source", source.asLong());
        if (network != null) {
            CompoundTag net = new CompoundTag();
            net.putLong("Id", network);
            net.putFloat("Stress", stress);
            net.putFloat("Capacity", capacity);
            net.putInt("Size", networkSize);
            if (lastStressApplied != 0) net.putFloat("AddedStress", lastStressApplied);
            if (lastCapacityProvided != 0) net.putFloat("AddedCapacity", lastCapacityProvided);
            tag.put("Network", net);
        }
        if (overStressed) tag.putBoolean("Overstressed", true);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        source = tag.contains("Source") ? BlockPos.of(tag.getLong("Source")) : null;
        if (tag.contains("Network")) {
            CompoundTag net = tag.getCompound("Network");
            network = net.getLong("Id");
            stress = net.getFloat("Stress");
            capacity = net.getFloat("Capacity");
            networkSize = net.getInt("Size");
        } else {
            network = null;
            stress = capacity = 0;
            networkSize = 0;
        }
        overStressed = tag.getBoolean("Overstressed");
        super.read(tag, registries, clientPacket);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        if (lastStressApplied == 0 || getTheoreticalSpeed() == 0) return false;
        CreateLang.translate("gui.goggles.kinetic_stats").forGoggles(tooltip);
        CreateLang.translate("tooltip.stressImpact").style(ChatFormatting.GRAY).forGoggles(tooltip);
        CreateLang.number(lastStressApplied * Math.abs(getTheoreticalSpeed())).translate("generic.unit.stress")
                .style(ChatFormatting.AQUA).space()
                .add(CreateLang.translate("gui.goggles.at_current_speed").style(ChatFormatting.DARK_GRAY))
                .forGoggles(tooltip, 1);
        return true;
    }

    @Override
    public boolean addToTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Only the overstressed line is added in this stub; Create also adds hint lines under it
        // and, when the block turns too slowly, a speed requirement warning.
        if (!overStressed) return false;
        CreateLang.translate("gui.stressometer.overstressed").style(ChatFormatting.GOLD).forGoggles(tooltip);
        return true;
    }
}

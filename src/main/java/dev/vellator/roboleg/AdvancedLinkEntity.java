/*
 * Ramps an advanced link's redstone output on the server. Each tick it asks ModuleNetwork whether
 * the link is active and how many ticks a full rise takes, then moves a fractional level toward 15
 * or 0. It hands the floored value to setSignal, which updates POWERED, syncs clients and notifies
 * neighbors.
 */
package dev.vellator.roboleg;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public final class AdvancedLinkEntity extends SmartBlockEntity {
    private int signal;
    private double signalLevel;
    public LinkSignalBehaviour signalControl;
    public AdvancedLinkEntity(BlockPos p, BlockState s) { super(RoboLeg.ADVANCED_LINK_ENTITY.get(), p, s); }
    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) { behaviours.add(new ModuleLinkBehaviour(this)); signalControl = new LinkSignalBehaviour(this); behaviours.add(signalControl); }
    public int signal() { return signal; }
    public boolean output() { return signal > 0; }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        int ticks = ModuleNetwork.link(this).riseTicks;
        boolean powered = ModuleNetwork.active(this);
        // A riseTicks of 0 means an instant jump. Example: riseTicks 4 gives a step of 3.75, so
        // the level goes 3.75, 7.5, 11.25, 15 and the signal goes 3, 7, 11, 15.
        double step = ticks == 0 ? 15 : 15.0 / ticks;
        signalLevel = Mth.clamp(signalLevel + (powered ? step : -step), 0, 15);
        // The epsilon stops rounding such as 2.9999999 from flooring a step short.
        setSignal((int) Math.floor(signalLevel + 1.0E-7));
    }

    void clearOutput() {
        // When a ramp is configured, tick lets the output decay; only instant links are zeroed
        // here.
        if (level == null || level.isClientSide || ModuleNetwork.link(this).riseTicks != 0) return;
        signalLevel = 0;
        setSignal(0);
    }

    void forceClearOutput() {
        signalLevel = 0;
        if (level == null || level.isClientSide) return;
        setSignal(0);
    }

    private void setSignal(int next) {
        if (level == null || isRemoved() || !level.getBlockState(worldPosition).is(RoboLeg.ADVANCED_LINK.get())) { signal = 0; return; }
        boolean powered = next > 0;
        if (signal == next && getBlockState().getValue(AdvancedLinkBlock.POWERED) == powered) return;
        // signal is stored before setBlock, so the neighbor updates set off by the state change
        // already read the new strength through getSignal.
        signal = next;
        if (getBlockState().getValue(AdvancedLinkBlock.POWERED) != powered) level.setBlock(worldPosition, getBlockState().setValue(AdvancedLinkBlock.POWERED, powered), 3);
        sendData();
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        level.updateNeighborsAt(worldPosition.relative(getBlockState().getValue(AdvancedLinkBlock.FACING).getOpposite()), getBlockState().getBlock());
    }

    @Override
    protected void write(CompoundTag t, HolderLookup.Provider registries, boolean client) {
        super.write(t, registries, client);
        // The signal is only sent to clients and never saved, so a reloaded link starts at 0.
        if (client) t.putInt("OutputSignal", signal);
    }

    @Override
    protected void read(CompoundTag t, HolderLookup.Provider registries, boolean client) {
        super.read(t, registries, client);
        if (client) signal = Math.clamp(t.getInt("OutputSignal"), 0, 15);
    }
}

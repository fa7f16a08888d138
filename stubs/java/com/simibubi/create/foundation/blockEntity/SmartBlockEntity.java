// Stand-in for Create's SmartBlockEntity: a block entity that runs its behaviours (tick, read, write) and syncs to clients.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private final List<BlockEntityBehaviour> behaviours = new ArrayList<>();
    private boolean initialized;
    private boolean unloaded;
    private boolean virtualMode;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        addBehaviours(behaviours);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    public void initialize() {
        for (BlockEntityBehaviour b : List.copyOf(behaviours)) b.initialize();
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialized = true;
            initialize();
        }
        // Only behaviours tick here, while Create's version also runs a periodic lazy tick.
        for (BlockEntityBehaviour b : List.copyOf(behaviours)) b.tick();
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours) b.write(tag, registries, clientPacket);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours) b.read(tag, registries, clientPacket);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    /** Every block update sends the update tag, which the client's copy reads as it reads the chunk's. */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public void onDataPacket(ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    /** Marks the block for an update so clients receive the update tag. */
    public void sendData() {
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unloaded = true;
        for (BlockEntityBehaviour b : List.copyOf(behaviours)) b.unload();
        invalidate();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (!unloaded) {
            remove();
            for (BlockEntityBehaviour b : List.copyOf(behaviours)) {
                b.destroy();
                b.unload();
            }
        }
        invalidate();
    }

    /** The block entity was removed from the level (not by unloading). */
    public void remove() {}

    /** The block entity leaves the level, removed or unloaded. */
    public void invalidate() {}

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        for (BlockEntityBehaviour b : behaviours)
            if (b.getType() == type) return (T) b;
        return null;
    }

    public boolean isChunkUnloaded() { return unloaded; }

    public void markVirtual() { virtualMode = true; }

    public boolean isVirtual() { return virtualMode; }
}

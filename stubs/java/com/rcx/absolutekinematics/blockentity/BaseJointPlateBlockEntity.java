// Stand-in for Absolute Kinematics' joint plate: the block in the carried sub-level that names its joint.
package com.rcx.absolutekinematics.blockentity;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BaseJointPlateBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {
    /** The joint's position, in the level or in its own sub-level's plot. */
    public BlockPos parent;
    /** The sub-level the joint stands in; null for the world. */
    public UUID parentSubLevelId;

    public BaseJointPlateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setParent(BaseJointBlockEntity joint) {
        parent = joint.getBlockPos();
        SubLevel body = Sable.HELPER.getContaining(joint);
        parentSubLevelId = body == null ? null : body.getUniqueId();
        setChanged();
    }

    /** The sub-level of the joint this plate hangs from. */
    @Override
    public Iterable<SubLevel> sable$getConnectionDependencies() {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel body = container == null ? null : container.getSubLevel(parentSubLevelId);
        return body == null ? List.of() : List.of(body);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (parent != null) tag.putLong("Parent", parent.asLong());
        if (parentSubLevelId != null) tag.putUUID("ParentSubLevel", parentSubLevelId);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        parent = tag.contains("Parent") ? BlockPos.of(tag.getLong("Parent")) : null;
        parentSubLevelId = tag.hasUUID("ParentSubLevel") ? tag.getUUID("ParentSubLevel") : null;
    }
}

// Stand-in for Simulated's swivel plate: the kinetic block in the carried sub-level that knows its bearing.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SwivelBearingPlateBlockEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    /** The bearing's position, in the level or in its own sub-level's plot. */
    private BlockPos parent;
    /** The sub-level the bearing stands in; null for the world. */
    private UUID parentSubLevelId;

    public SwivelBearingPlateBlockEntity(BlockPos pos, BlockState state) {
        this(SimBlocks.SWIVEL_BEARING_LINK_BLOCK.get().getBlockEntityType(), pos, state);
    }

    public SwivelBearingPlateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
    }

    public void setParent(SwivelBearingBlockEntity bearing) {
        parent = bearing.getBlockPos();
        SubLevel body = Sable.HELPER.getContaining(bearing);
        parentSubLevelId = body == null ? null : body.getUniqueId();
        setChanged();
        sendData();
    }

    /** Lets go of the bearing, so removing this plate leaves the bearing standing. */
    public void beforeAssembly() {
        parent = null;
        parentSubLevelId = null;
    }

    /** The plate was broken: its bearing goes too (the plate drops the bearing's item). */
    public void destroyBearing() {
        if (level == null || level.isClientSide || parent == null) return;
        BlockPos bearingPos = parent;
        if (level.getBlockEntity(bearingPos) instanceof SwivelBearingBlockEntity bearing && getBlockPos().equals(bearing.getPlatePos())) {
            beforeAssembly();
            level.destroyBlock(bearingPos, false);
        }
    }

    /** The sub-level of the bearing this plate hangs from. */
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

// Stand-in for Absolute Kinematics' joint base: assembles the blocks in front into a sub-level hung on a ball joint at a plate.
package com.rcx.absolutekinematics.blockentity;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.assembly.SimAssemblyContraption;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Quaterniond;

public class BaseJointBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {
    protected BlockPos platePos;
    protected UUID subLevelID;
    protected PhysicsConstraintHandle joint;

    public BaseJointBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public BlockPos getPlatePos() { return platePos; }

    public UUID getSubLevelID() { return subLevelID; }

    public boolean isAssembled() { return subLevelID != null; }

    /**
     * Takes the blocks joined to the front into a sub-level, puts {@code plateState} where the joint
     * stands in it, and joins plate and joint at their centres, free to turn every way.
     */
    public void assemble(BlockState plateState) {
        if (!(level instanceof ServerLevel server) || isAssembled()) return;
        Direction facing = getBlockState().hasProperty(BlockStateProperties.FACING) ? getBlockState().getValue(BlockStateProperties.FACING) : Direction.UP;
        SimAssemblyContraption contraption = new SimAssemblyContraption(worldPosition);
        if (!contraption.assemble(level, worldPosition.relative(facing))) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(server);
        ServerSubLevel sub = container.assemble(worldPosition, new ArrayList<>(contraption.getBlocks()));
        platePos = sub.getPlot().center(worldPosition.getY());
        level.setBlockAndUpdate(platePos, plateState);
        sub.getPlot().addBlock(platePos);
        subLevelID = sub.getUniqueId();
        if (level.getBlockEntity(platePos) instanceof BaseJointPlateBlockEntity plate) plate.setParent(this);
        PhysicsPipelineBody parent = Sable.HELPER.getContaining(this) instanceof ServerSubLevel body ? body : PhysicsPipelineBody.WORLD;
        joint = container.physicsSystem().getPipeline().addConstraint(parent, sub, new GenericConstraintConfiguration(
                JOMLConversion.toJOML(worldPosition.getCenter()), JOMLConversion.toJOML(platePos.getCenter()), new Quaterniond(), new Quaterniond(),
                EnumSet.of(ConstraintJointAxis.LINEAR_X, ConstraintJointAxis.LINEAR_Y, ConstraintJointAxis.LINEAR_Z)));
        joint.setContactsEnabled(false);
        setChanged();
        sendData();
    }

    /** Puts the carried blocks back where they stand and ends the assembly. */
    public void disassemble() {
        if (!(level instanceof ServerLevel server) || !isAssembled()) return;
        if (joint != null && joint.isValid()) joint.remove();
        joint = null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(server);
        if (platePos != null && level.getBlockEntity(platePos) instanceof BaseJointPlateBlockEntity plate) {
            plate.parent = null;
            level.setBlockAndUpdate(platePos, Blocks.AIR.defaultBlockState());
        }
        if (container.getSubLevel(subLevelID) instanceof ServerSubLevel sub && !sub.isRemoved()) {
            SubLevel into = Sable.HELPER.getContaining(this);
            container.disassemble(sub, into);
        }
        platePos = null;
        subLevelID = null;
        setChanged();
        sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (platePos != null) tag.putLong("PlatePos", platePos.asLong());
        if (subLevelID != null) tag.putUUID("SubLevel", subLevelID);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        platePos = tag.contains("PlatePos") ? BlockPos.of(tag.getLong("PlatePos")) : null;
        subLevelID = tag.hasUUID("SubLevel") ? tag.getUUID("SubLevel") : null;
    }
}

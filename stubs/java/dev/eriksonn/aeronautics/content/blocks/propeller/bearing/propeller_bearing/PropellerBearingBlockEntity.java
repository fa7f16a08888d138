// Stand-in for Aeronautics' propeller bearing: assembles the sails in front into a turning contraption and pushes its sub-level.
package dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import dev.eriksonn.aeronautics.config.AeroConfig;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.util.assembly.SimAssemblyContraption;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.joml.Vector3d;

public class PropellerBearingBlockEntity extends GeneratingKineticBlockEntity implements IControlContraption, BlockEntitySubLevelActor {
    /** Block update flags for moving a block: tell clients, skip shape updates, as a piston move. */
    private static final int MOVE_FLAGS = 2 | 16 | 64;

    /** How the blocks are placed back: 0 turn, 1 turn and place, 2 turn and place when back home. */
    protected ScrollValueBehaviour movementMode;
    /** 0 pushes along the facing, 1 pulls. */
    private ScrollValueBehaviour thrustDirection;
    protected ControlledContraptionEntity movedContraption;
    protected float angle;
    private float previousAngle;
    protected boolean running;
    public boolean assembleNextTick;
    /** Lifting power of the sails turned: one for each lifting block. */
    public float totalSailPower;

    public PropellerBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        movementMode = new ScrollValueBehaviour(Component.translatable("aeronautics.propeller_bearing.movement_mode"), this, null).between(0, 2);
        thrustDirection = new ScrollValueBehaviour(Component.translatable("aeronautics.propeller_bearing.thrust_direction"), this, null).between(0, 1);
        behaviours.add(movementMode);
        behaviours.add(thrustDirection);
    }

    public ScrollValueBehaviour getThrustDirectionOption() { return thrustDirection; }

    public boolean isRunning() { return running; }

    public PropellerBearingContraptionEntity getMovedContraption() {
        return movedContraption instanceof PropellerBearingContraptionEntity propeller ? propeller : null;
    }

    protected Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
    }

    /** Degrees turned each tick: one rpm is 0.3 degrees a tick. */
    public float getAngularSpeed() {
        return getSpeed() * 0.3f;
    }

    public float getInterpolatedAngle(float partialTicks) {
        return Mth.lerp(partialTicks, previousAngle, angle);
    }

    /** Air pressure where the bearing is. */
    public double getCurrentAirPressure() {
        if (level == null) return 1.0;
        return DimensionPhysicsData.getAirPressure(level, JOMLConversion.toJOML(Sable.HELPER.projectOutOfSubLevel(level, worldPosition.getCenter())));
    }

    @Override
    public void tick() {
        super.tick();
        previousAngle = angle;
        if (level == null) return;
        if (movedContraption != null && movedContraption.isRemoved()) {
            movedContraption = null;
            running = false;
        }
        if (!level.isClientSide && assembleNextTick) {
            assembleNextTick = false;
            if (running) disassemble();
            else assemble();
        }
        if (running && movedContraption != null) {
            angle = (angle + getAngularSpeed()) % 360f;
            applyRotation();
        }
    }

    /** Takes the blocks joined to the front into a contraption entity that this bearing turns. */
    public void assemble() {
        if (level == null || level.isClientSide || running) return;
        Direction facing = facing();
        BlockPos anchor = worldPosition.relative(facing);
        SimAssemblyContraption gathered = new SimAssemblyContraption(worldPosition);
        if (!gathered.assemble(level, anchor) || gathered.getBlocks().isEmpty()) return;
        BearingContraption contraption = new BearingContraption(false, facing);
        float sails = 0;
        for (BlockPos pos : gathered.getBlocks()) {
            BlockState state = level.getBlockState(pos);
            BlockEntity be = level.getBlockEntity(pos);
            CompoundTag data = be == null ? null : be.saveWithFullMetadata(level.registryAccess());
            BlockPos local = pos.subtract(anchor);
            contraption.getBlocks().put(local, new StructureTemplate.StructureBlockInfo(local, state, data));
            if (state.getBlock() instanceof BlockSubLevelLiftProvider) sails++;
        }
        for (BlockPos pos : gathered.getBlocks()) {
            level.removeBlockEntity(pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        }
        totalSailPower = sails;
        PropellerBearingContraptionEntity entity = new PropellerBearingContraptionEntity(PropellerBearingContraptionEntity.TYPE, level);
        entity.setContraption(contraption);
        entity.setControllerPos(worldPosition);
        entity.setRotationAxis(facing.getAxis());
        entity.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        level.addFreshEntity(entity);
        attach(entity);
    }

    @Override
    public void attach(ControlledContraptionEntity contraption) {
        movedContraption = contraption;
        running = true;
        contraptionInitialize();
    }

    @Override
    public boolean isAttachedTo(ControlledContraptionEntity contraption) {
        return movedContraption == contraption;
    }

    /** A contraption just joined starts at rest. */
    protected void contraptionInitialize() {
        angle = previousAngle = 0;
        applyRotation();
        setChanged();
        sendData();
    }

    protected void applyRotation() {
        if (movedContraption != null) movedContraption.setAngle(angle);
    }

    /** Puts the blocks back, unturned, where the contraption stands, and ends the run. */
    public void disassemble() {
        if (level == null || level.isClientSide) return;
        if (movedContraption != null) {
            BlockPos anchor = movedContraption.blockPosition();
            for (StructureTemplate.StructureBlockInfo info : movedContraption.getContraption().getBlocks().values()) {
                BlockPos to = anchor.offset(info.pos());
                if (!level.getBlockState(to).canBeReplaced()) continue;
                level.setBlock(to, info.state(), 3);
                if (info.nbt() != null && level.getBlockEntity(to) instanceof BlockEntity be) be.loadWithComponents(info.nbt(), level.registryAccess());
            }
            movedContraption.discard();
        }
        movedContraption = null;
        running = false;
        angle = previousAngle = 0;
        totalSailPower = 0;
        setChanged();
        sendData();
    }

    /** Thrust along the facing (or against it when pulling), from sail power, speed and air pressure. */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (!running || movedContraption == null || totalSailPower <= 0) return;
        double thrust = Math.pow(totalSailPower, 1.5) * Math.min(240.0f, Math.abs(getSpeed()))
                * AeroConfig.server().physics.propellerBearingThrust.get() * getCurrentAirPressure();
        double sign = (thrustDirection != null && thrustDirection.getValue() == 1 ? -1 : 1) * Math.signum(getSpeed());
        Direction facing = facing();
        Vector3d impulse = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ()).mul(thrust * sign * timeStep);
        subLevel.getOrCreateQueuedForceGroup(ForceGroups.PROPULSION.get())
                .applyAndRecordPointForce(JOMLConversion.toJOML(worldPosition.getCenter()), impulse);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("Running", running);
        tag.putFloat("Angle", angle);
        tag.putFloat("SailPower", totalSailPower);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        running = tag.getBoolean("Running");
        angle = tag.getFloat("Angle");
        totalSailPower = tag.getFloat("SailPower");
    }
}

// Stand-in for Simulated's swivel bearing: assembles the blocks in front into a sub-level on a plate and turns it with its cog.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import dev.simulated_team.simulated.util.assembly.SimAssemblyContraption;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public class SwivelBearingBlockEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    /** Fastest the cog may turn, in rpm. */
    public static final float MAX_COG_RPM = 256f;
    /** Motor settings handed to the joint. */
    public static final double MOTOR_STIFFNESS = 1000, MOTOR_DAMPING = 100, MOTOR_MAX_TORQUE = 1.0e6;

    /** The bearing's second kinetic part: the cog whose speed turns the plate. */
    public static final class ExtraKinetics {
        private float speed;

        public float getSpeed() { return speed; }

        public void setSpeed(float speed) { this.speed = speed; }
    }

    private final ExtraKinetics extraKinetics = new ExtraKinetics();
    private double targetAngleDegrees;
    private double lastTargetAngleDegrees;
    private boolean assembled;
    private BlockPos platePos;
    private UUID subLevelID;
    private PhysicsConstraintHandle constraint;
    /** Assembles, or disassembles an assembled bearing, on the next server tick. */
    public boolean assembleNextTick;

    public SwivelBearingBlockEntity(BlockPos pos, BlockState state) {
        this(SimBlocks.SWIVEL_BEARING.get().getBlockEntityType(), pos, state);
    }

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
    }

    public ExtraKinetics getExtraKinetics() { return extraKinetics; }

    public boolean isAssembled() { return assembled; }

    /** The plate's position in the carried sub-level's plot; null when not assembled. */
    public BlockPos getPlatePos() { return platePos; }

    public UUID getSubLevelID() { return subLevelID; }

    public double getTargetAngleDegrees() { return targetAngleDegrees; }

    private Direction facing() { return getBlockState().getValue(SwivelBearingBlock.FACING); }

    private ServerSubLevelContainer container() {
        return level instanceof ServerLevel server ? SubLevelContainer.getContainer(server) : null;
    }

    /** The carried sub-level, when it is there. */
    private ServerSubLevel child() {
        ServerSubLevelContainer container = container();
        return container != null && container.getSubLevel(subLevelID) instanceof ServerSubLevel sub && !sub.isRemoved() ? sub : null;
    }

    /** The cog's speed as the bearing may turn it. */
    protected float limitCogSpeed(float speed) {
        return Mth.clamp(speed, -MAX_COG_RPM, MAX_COG_RPM);
    }

    protected boolean isTooFast() {
        return Math.abs(extraKinetics.getSpeed()) > MAX_COG_RPM;
    }

    /**
     * Takes the blocks joined to the front into a new sub-level, with a plate where the bearing
     * stands, and joins the plate to the bearing.
     */
    public void assemble() {
        if (level == null || level.isClientSide || assembled) return;
        ServerSubLevelContainer container = container();
        if (container == null) return;
        Direction facing = facing();
        BlockPos front = worldPosition.relative(facing);
        SimAssemblyContraption contraption = new SimAssemblyContraption(worldPosition);
        if (!contraption.assemble(level, front)) return;
        ServerSubLevel sub = container.assemble(worldPosition, new ArrayList<>(contraption.getBlocks()));
        BlockPos plate = sub.getPlot().center(worldPosition.getY());
        level.setBlockAndUpdate(plate, SimBlocks.SWIVEL_BEARING_LINK_BLOCK.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, facing));
        sub.getPlot().addBlock(plate);
        platePos = plate;
        subLevelID = sub.getUniqueId();
        assembled = true;
        targetAngleDegrees = lastTargetAngleDegrees = 0;
        level.setBlockAndUpdate(worldPosition, getBlockState().setValue(SwivelBearingBlock.ASSEMBLED, true));
        associatePlateWithParent();
        attachConstraints();
        setChanged();
        sendData();
    }

    /** Joins the plate's sub-level to the bearing's own body (or the world) with a rotary joint about the facing. */
    protected void attachConstraints() {
        ServerSubLevel child = child();
        ServerSubLevelContainer container = container();
        if (child == null || platePos == null || !level.getBlockState(platePos).is(SimBlocks.SWIVEL_BEARING_LINK_BLOCK)) return;
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        PhysicsPipelineBody parent = Sable.HELPER.getContaining(this) instanceof ServerSubLevel body ? body : PhysicsPipelineBody.WORLD;
        Vector3d axis = new Vector3d(facing().getStepX(), facing().getStepY(), facing().getStepZ());
        RotaryConstraintConfiguration configuration = new RotaryConstraintConfiguration(
                JOMLConversion.toJOML(worldPosition.getCenter()), JOMLConversion.toJOML(platePos.getCenter()), axis, axis);
        PhysicsConstraintHandle handle = pipeline.addConstraint(parent, child, configuration);
        if (handle != null) handle.setContactsEnabled(false);
        constraint = handle;
    }

    /** Tells the plate which bearing it belongs to. */
    protected void associatePlateWithParent() {
        if (platePos != null && level.getBlockState(platePos).is(SimBlocks.SWIVEL_BEARING_LINK_BLOCK)
                && level.getBlockEntity(platePos) instanceof SwivelBearingPlateBlockEntity plate)
            plate.setParent(this);
    }

    /** Joins the plate again when its joint is gone (after loading, or when it broke). */
    protected void reattachConstraint() {
        if (constraint != null && constraint.isValid()) return;
        if (platePos != null && level.getBlockState(platePos).is(SimBlocks.SWIVEL_BEARING_LINK_BLOCK)) attachConstraints();
    }

    /** An assembly whose sub-level or plate is gone is forgotten. */
    protected void checkPersistence() {
        if (child() == null || platePos == null || !level.getBlockState(platePos).is(SimBlocks.SWIVEL_BEARING_LINK_BLOCK)) forget();
    }

    /** Removes the plate without drops; the plate does not tear the bearing down. */
    public void destroyPlate() {
        if (level == null || level.isClientSide || platePos == null) return;
        if (level.getBlockState(platePos).is(SimBlocks.SWIVEL_BEARING_LINK_BLOCK)) {
            if (level.getBlockEntity(platePos) instanceof SwivelBearingPlateBlockEntity plate) plate.beforeAssembly();
            level.setBlockAndUpdate(platePos, Blocks.AIR.defaultBlockState());
        }
    }

    /** Puts the carried blocks back in front of the bearing, where they now stand, and ends the assembly. */
    public void disassemble() {
        if (level == null || level.isClientSide || !assembled) return;
        ServerSubLevel child = child();
        destroyPlate();
        if (child != null) container().disassemble(child, Sable.HELPER.getContaining(this));
        forget();
    }

    private void forget() {
        if (constraint != null && constraint.isValid()) constraint.remove();
        constraint = null;
        assembled = false;
        platePos = null;
        subLevelID = null;
        targetAngleDegrees = lastTargetAngleDegrees = 0;
        if (getBlockState().hasProperty(SwivelBearingBlock.ASSEMBLED) && getBlockState().getValue(SwivelBearingBlock.ASSEMBLED))
            level.setBlockAndUpdate(worldPosition, getBlockState().setValue(SwivelBearingBlock.ASSEMBLED, false));
        setChanged();
        sendData();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        if (!level.isClientSide) {
            if (assembleNextTick) {
                assembleNextTick = false;
                if (assembled) disassemble();
                else assemble();
            }
            if (assembled) checkPersistence();
            if (assembled && platePos != null && level.getBlockState(platePos).is(SimBlocks.SWIVEL_BEARING_LINK_BLOCK)) reattachConstraint();
        }
        lastTargetAngleDegrees = targetAngleDegrees;
        float cog = isTooFast() ? 0 : limitCogSpeed(extraKinetics.getSpeed());
        // One rpm turns 0.3 degrees a tick, signed by the facing's direction.
        targetAngleDegrees += cog * 0.3 * facing().getAxisDirection().getStep();
        if (constraint instanceof RotaryConstraintHandle rotary && rotary.isValid())
            rotary.setMotor(ConstraintJointAxis.ANGULAR_X, Math.toRadians(targetAngleDegrees), MOTOR_STIFFNESS, MOTOR_DAMPING, true, MOTOR_MAX_TORQUE);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("Assembled", assembled);
        tag.putDouble("TargetAngle", targetAngleDegrees);
        tag.putFloat("CogSpeed", extraKinetics.getSpeed());
        if (platePos != null) tag.putLong("PlatePos", platePos.asLong());
        if (subLevelID != null) tag.putUUID("SubLevel", subLevelID);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        assembled = tag.getBoolean("Assembled");
        targetAngleDegrees = tag.getDouble("TargetAngle");
        extraKinetics.setSpeed(tag.getFloat("CogSpeed"));
        platePos = tag.contains("PlatePos") ? BlockPos.of(tag.getLong("PlatePos")) : null;
        subLevelID = tag.hasUUID("SubLevel") ? tag.getUUID("SubLevel") : null;
    }
}

/*
 * Block entity behind the hinge, layered on the turret bearing entity. It answers the bearing's
 * geometry hooks from the HingeFrame of its block state: home direction, servo axis, a target
 * angle clamped to ±90°, and signed rpm bounds. createJoint builds a generic physics constraint
 * with only angular X free and wraps it, so every motor command re-applies the angle limits and
 * scales stiffness and damping by a carried-inertia ratio. For leg joints, an optional bend
 * direction is saved and synced as "LegBend". assemblyFront uses it to redirect assembly sideways
 * and leaves a one-shot pose in bendPose, which the next plateState call reads and clears, so
 * those two calls must run in that order.
 */
package dev.vellator.roboleg;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Hinge state and constraint behavior. Subclasses provide their supporting
 * plate; the inertia ratio that scales the motor is shared here.
 */
public class AimHingeEntity extends TurretBearingEntity {
    /**
     * Client-only mode indicator in radians: it aims at 0 in side mode and π/2 in top mode; the
     * previous value is kept for frame interpolation.
     */
    private float indicator, previousIndicator;
    /**
     * bend is saved and synced, while bendPose is never saved and lives only from assemblyFront to
     * the following plateState.
     */
    private Direction bend; private LegJointFacing.Pose bendPose;
    /** Eases the client-side mode indicator towards the current side/top mode. */
    @Override public void tick() { super.tick(); if(level!=null&&level.isClientSide) { previousIndicator=indicator; indicator+=((getBlockState().getValue(AimHingeBlock.SIDE)?0.0F:Mth.HALF_PI)-indicator)*0.35F; } }
    /**
     * Blends between the last two ticks. Each tick closes 35% of the remaining gap, so switching
     * from side to top mode moves the indicator from 0 to about 0.55, then about 0.91 radians.
     */
    public float indicator(float partial) { return Mth.lerp(partial,previousIndicator,indicator); }
    public AimHingeEntity(BlockPos pos, BlockState state) { this(RoboLeg.HINGE_ENTITY.get(), pos, state); }
    protected AimHingeEntity(BlockEntityType<?> t, BlockPos p, BlockState s) { super(t,p,s); }
    /**
     * Subclasses can return a different plate block; plateState and ownsPlate both go through this
     * method, so they stay consistent.
     */
    protected AimHingePlateBlock plateBlock() { return RoboLeg.HINGE_PLATE.get(); }
    /**
     * Builds the plate from FACING c plus this hinge's AIM_FACING, SIDE and TURN. A pending
     * bendPose overrides FACING, AIM_FACING and TURN, and it is cleared before returning so it
     * applies to one plate only.
     */
    @Override public BlockState plateState(Direction c) { BlockState state=plateBlock().defaultBlockState().setValue(TurretBearingBlock.FACING,c).setValue(TurretBearingBlock.AIM_FACING,getBlockState().getValue(TurretBearingBlock.AIM_FACING)).setValue(AimHingeBlock.SIDE,getBlockState().getValue(AimHingeBlock.SIDE)).setValue(AimHingeBlock.TURN,getBlockState().getValue(AimHingeBlock.TURN)); var pose=bendPose; bendPose=null; return pose==null?state:state.setValue(TurretBearingBlock.FACING,pose.facing()).setValue(TurretBearingBlock.AIM_FACING,pose.aim()).setValue(AimHingeBlock.TURN,pose.turn()); }
    /** Commands a leg-only bend before the next assembly creates the geometry. */
    void bend(Direction candidate) { if(bend==candidate) return; bend=candidate; setChanged(); if(level!=null&&!level.isClientSide) sendData(); }
    /**
     * Null when no bend is selected; bend() ignores repeated values and, on the server, pushes a
     * change to clients with sendData.
     */
    Direction bent() { return bend; }
    /** Shared preview orientation for the selected leg-only bend. */
    LegJointFacing.Pose shownBend() { if(bend==null||!(this instanceof LegJoint)||level==null||isAssembled()) return null; var pos=getBlockPos(); var state=getBlockState(); if(!level.getBlockState(pos.relative(state.getValue(TurretBearingBlock.FACING))).canBeReplaced()||level.getBlockState(pos.relative(bend)).canBeReplaced()) return null; return LegJointFacing.turned(HingeFrame.of(state),bend,this instanceof LegBallEntity,state.getValue(TurretBearingBlock.AIM_FACING)); }
    /**
     * Clears any stale bendPose, then keeps normalFront unless every condition holds: a bend is
     * set, this is a LegJoint in a level, the normal front is replaceable, the block on the bend
     * side is not, and LegJointFacing.turned returns a pose. Only then does it return the side
     * position and leave the pose for plateState. Each outcome is logged.
     */
    public BlockPos assemblyFront(BlockPos base, BlockPos normalFront) { bendPose=null; if(bend==null||!(this instanceof LegJoint)||level==null) return normalFront; Logger log=LogUtils.getLogger(); if(!level.getBlockState(normalFront).canBeReplaced()) { log.info("Leg joint {} assembles to its front: something stands there, not towards {}",base,bend); return normalFront; } BlockPos sideFront=base.relative(bend); if(level.getBlockState(sideFront).canBeReplaced()) { log.info("Leg joint {} has nothing on its {} side to assemble",base,bend); return normalFront; } var state=getBlockState(); bendPose=LegJointFacing.turned(HingeFrame.of(state),bend,this instanceof LegBallEntity,state.getValue(TurretBearingBlock.AIM_FACING)); log.info("Leg joint {} assembles towards {}: {}",base,bend,bendPose); return bendPose==null?normalFront:sideFront; }
    /** Shared disassembly target for the selected bend. */
    public BlockPos carriedSide() { if(bend==null||!(this instanceof LegJoint)||level==null||isAssembled()) return null; var pos=getBlockPos(); var state=getBlockState(); if(!level.getBlockState(pos.relative(state.getValue(TurretBearingBlock.FACING))).canBeReplaced()) return null; BlockPos sideFront=pos.relative(bend); if(level.getBlockState(sideFront).canBeReplaced()) return null; return LegJointFacing.turned(HingeFrame.of(state),bend,this instanceof LegBallEntity,state.getValue(TurretBearingBlock.AIM_FACING))==null?null:sideFront; }
    @Override protected void write(CompoundTag tag, HolderLookup.Provider p, boolean clientPacket) { super.write(tag,p,clientPacket); if(bend!=null) tag.putString("LegBend",bend.getSerializedName()); }
    /**
     * A tag without LegBend clears any bend held in memory.
     */
    @Override protected void read(CompoundTag tag, HolderLookup.Provider p, boolean clientPacket) { super.read(tag,p,clientPacket); bend=tag.contains("LegBend")?Direction.byName(tag.getString("LegBend")):null; }
    @Override public boolean ownsPlate(BlockState state) { return state.is(plateBlock()); }
    /**
     * In side mode the hinge rests pointing along the frame's up; in top mode it rests along its
     * front.
     */
    @Override protected Vec3 homeDirection() { HingeFrame frame=HingeFrame.of(getBlockState()); return getBlockState().getValue(AimHingeBlock.SIDE)?frame.up():frame.front(); }
    @Override protected Vec3 servoAxis() { return HingeFrame.of(getBlockState()).right(); }
    /**
     * +1 when FACING points along a positive axis and -1 otherwise.
     */
    @Override protected double carrierSign() { return getBlockState().getValue(TurretBearingBlock.FACING).getAxisDirection().getStep(); }
    @Override protected double targetAngle(Vec3 local) {
        // Works in hinge-local coordinates, where y and z span the plane of rotation. A target
        // within 1e-8 of the axis keeps the current angle. Side mode measures atan2(z, y), so
        // local (0,0,1) gives 90°; top mode measures atan2(-y, z), so (0,1,1) gives -45°. Results
        // are clamped to ±90°.
        var frame = HingeFrame.of(getBlockState()); Vec3 hinge=frame.local(local); double in=Math.hypot(hinge.y,hinge.z); if(in<1.0E-8) return Math.clamp(getTargetAngleDegrees(),-90,90); return Math.clamp(Math.toDegrees(getBlockState().getValue(AimHingeBlock.SIDE)?Math.atan2(hinge.z,hinge.y):Math.atan2(-hinge.y,hinge.z)),-90,90);
    }
    /**
     * A plain difference with no wrap-around: from -80° to 80° the error is 160°.
     */
    @Override protected double angleError(double desired, double current) { return desired-current; }
    @Override protected double angleRange() { return 90; }
    @Override public float boundedRpm(float rpm) {
        // Converts rpm into a signed angle step (rpm × 0.3 × sign), trims it so the target angle
        // ends within [lo, hi], then converts back. If the angle is already outside that range,
        // only movement back toward it is allowed. Example: range ±90, angle 80, rpm 50, sign +1
        // gives a step of 15, trimmed to 10, which returns about 33.3 rpm.
        double sign=getBlockState().getValue(TurretBearingBlock.FACING).getAxisDirection().getStep(); double angle=getTargetAngleDegrees(), desired=rpm*0.3*sign; double lo=minimumAngle(), hi=maximumAngle(); if(angle<lo) desired=Math.clamp(desired,0,hi-angle); else if(angle>hi) desired=Math.clamp(desired,lo-angle,0); else desired=Math.clamp(desired,lo-angle,hi-angle); return (float)(desired/(0.3*sign));
    }
    @Override public boolean addToTooltip(List<Component> t, boolean shift) { HoverTitle.add(t,this); t.add(Component.translatable("tooltip.roboleg.hinge_speed",(int)aimingRpm())); t.add(Component.translatable("tooltip.roboleg.hinge",getBlockState().getValue(AimHingeBlock.SIDE)?"Side":"Top")); return true; }

    /** Creates the limited swivel joint, wrapped so its motor is scaled by hinge inertia. */
    public RotaryConstraintHandle createJoint(PhysicsPipeline physics,
            PhysicsPipelineBody bearing,
            PhysicsPipelineBody head) {
        // The same frame rotation is used for both bodies, so the joint's angular X lines up with
        // the hinge frame on each side; getPlatePos must be non-null here.
        HingeFrame frame = HingeFrame.of(getBlockState());
        Quaterniond rotation = frame.rotation();
        // Anchors sit at the hinge block centre and the plate centre, and every axis except
        // ANGULAR_X is locked.
        Vec3 a=getBlockPos().getCenter(), b=getPlatePos().getCenter(); var locks=EnumSet.allOf(ConstraintJointAxis.class); locks.remove(ConstraintJointAxis.ANGULAR_X);
        var inner=(GenericConstraintHandle)physics.addConstraint(bearing,head,new GenericConstraintConfiguration(new Vector3d(a.x,a.y,a.z),new Vector3d(b.x,b.y,b.z),rotation,rotation,locks));
        // Limits are converted from degrees to radians, and contacts between the two bodies are
        // disabled.
        inner.setLimit(ConstraintJointAxis.ANGULAR_X,Math.toRadians(minimumAngle()),Math.toRadians(maximumAngle())); inner.setContactsEnabled(false); return new LimitedJoint(inner,this);
    }

    /** Scales hinge physics by the mass carried off the rotation line, relative to the native axis. */
    private double inertiaRatio() { var body=SubLevelContainer.getContainer(level).getSubLevel(getSubLevelID()); if(!(body instanceof ServerSubLevel server)||getPlatePos()==null) return 1; var mass=server.getMassTracker(); Vec3 right=HingeFrame.of(getBlockState()).right(); Vector3d r=new Vector3d(right.x,right.y,right.z); Vec3 home=Vec3.atLowerCornerOf(getBlockState().getValue(TurretBearingBlock.FACING).getNormal()); Vector3d h=new Vector3d(home.x,home.y,home.z); double rest=Math.max(10,mass.getInertiaTensor().transform(h,new Vector3d()).dot(h)); Vec3 pivot=getPlatePos().getCenter(); Vector3d offset=new Vector3d(mass.getCenterOfMass()).sub(pivot.x,pivot.y,pivot.z); double lever=mass.getInertiaTensor().transform(r,new Vector3d()).dot(r)+mass.getMass()*Math.max(0,offset.lengthSquared()-Math.pow(offset.dot(r),2)); return Math.max(1,lever/rest); }
    /** Applies the live angular limit and physical inertia ratio on every motor update. */
    private record LimitedJoint(GenericConstraintHandle joint, AimHingeEntity owner) implements RotaryConstraintHandle {
        /**
         * Ignores the requested axis and always drives ANGULAR_X. It re-sets the limit on every
         * call so changes to the minimum and maximum angle apply without rebuilding the joint, and
         * clamps the target into that range. The ratio divides the inertia about the right axis,
         * plus mass times squared distance from the centre of mass to a line through the plate
         * centre along that axis, by the inertia about FACING (at least 10). It is floored at 1,
         * and is 1 without a server sub-level or plate. Example: rest 20, tensor term 30, mass 5,
         * distance 2 gives 50/20 = 2.5.
         */
        @Override public void setMotor(ConstraintJointAxis x, double target, double stiff, double damp, boolean spring, double max) { double ratio=owner.inertiaRatio(), lo=Math.toRadians(owner.minimumAngle()), hi=Math.toRadians(owner.maximumAngle()); joint.setLimit(ConstraintJointAxis.ANGULAR_X,lo,hi); joint.setMotor(ConstraintJointAxis.ANGULAR_X,Math.clamp(target,lo,hi),stiff*ratio,damp*ratio,spring,max); }
        /**
         * The remaining methods pass straight through to the wrapped constraint.
         */
        @Override public void getJointImpulses(Vector3d linear, Vector3d angular) { joint.getJointImpulses(linear,angular); }
        @Override public void setContactsEnabled(boolean enabled) { joint.setContactsEnabled(enabled); }
        @Override public void remove() { joint.remove(); } @Override public boolean isValid() { return joint.isValid(); }
    }
}

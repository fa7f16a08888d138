/*
 * Kinetic laser drill block entity that fires a beam out of its facing side. On the server, each
 * tick gathers firing requests from redstone, a piloting player or the module network, then runs
 * the charge and shield cycle and the heat model, which draws water from the coolant tank. While
 * firing, it casts the beam through loaded chunks, mining a 1x1 or 3x3 patch of cells with
 * per-cell crack progress, pulling items and burning entities. On the client, tick only eases the
 * synced shield, heat and temperature values for interpolated rendering. State reaches clients
 * through write/read with the client flag set.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.joml.Vector3f;

public final class LaserDrillEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {
    /**
     * lensMode is 0 with no lens, 1 for a wide lens and 2 for a range lens, as set by refreshLens.
     * LENS is how far the beam starts from the block centre when no lens is fitted.
     */
    public static final float RANGE = 32, MAX_RANGE = 128, STRESS = 16f, LENS = 0.91f; private int lensMode;
    /**
     * The behaviour kept in modeControl is only read by wide(), and only for virtual instances.
     */
    @Override public void addBehaviours(final List<BlockEntityBehaviour> behaviours){super.addBehaviours(behaviours); behaviours.add(new ModuleLinkBehaviour(this)); modeControl=new LaserModeBehaviour(this);}
    /** Client render/audio tick hook. */
    public static Consumer<LaserDrillEntity> clientAudio = drill -> {};
    /**
     * Nine slots, shown through a dispenser-style 3x3 menu; every change is forwarded so the drill
     * itself is saved.
     */
    public final SimpleContainer buffer = new SimpleContainer(9) {
        @Override public void setChanged(){super.setChanged(); LaserDrillEntity.this.setChanged();}
        // The 64 limit is 8 blocks squared, measured from worldCenter, so it still holds when the
        // drill sits on a moving sub-level.
        @Override public boolean stillValid(final Player player){return !LaserDrillEntity.this.isRemoved()&&player.level()==LaserDrillEntity.this.level&&player.distanceToSqr(LaserDrillEntity.this.worldCenter())<=64;}
    };
    public final IItemHandler itemHandler = new InvWrapper(buffer); public LaserModeBehaviour modeControl;
    /**
     * True only when every slot holds a full stack; any empty or partial slot makes it false.
     */
    public boolean bufferFull(){for(int i=0;i<buffer.getContainerSize();i++){final ItemStack stack=buffer.getItem(i);if(stack.isEmpty()||stack.getCount()<stack.getMaxStackSize())return false;}return true;}
    public void openBuffer(final ServerPlayer player){if(buffer.stillValid(player)&&!player.isSpectator())player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new DispenserMenu(id, inventory, buffer), Component.translatable("container.roboleg.laser_buffer")));}

    /**
     * Tank holds 1000 mB and accepts only water; contents changes set coolantDirty so tick can
     * send the tank to clients at a limited rate.
     */
    public final LaserThermal thermal = new LaserThermal(); public final FluidTank coolantTank = new FluidTank(1000, f -> f.getFluid() == Fluids.WATER) {@Override protected void onContentsChanged(){LaserDrillEntity.this.setChanged(); LaserDrillEntity.this.coolantDirty=true;}};
    /**
     * chargeTicks climbs to 20 while firing is requested; openHold counts down from 60 to keep the
     * shield open afterwards. Each rendered/previous pair is the client-side eased value and its
     * last-tick value, used for interpolation.
     */
    private boolean coolantDirty; private float renderedTemperature, previousTemperature; private int chargeTicks, openHold; public float shieldOpen, crystalHeat; private float renderedOpen, previousOpen, renderedHeat, previousHeat;
    public boolean active; public float beamLength; public boolean targetHit; public float targetLength; public BlockPos targetBlock;
    /**
     * No fluid access through the facing side, where the beam leaves.
     */
    public IFluidHandler coolantHandler(final Direction side){return side==getBlockState().getValue(LaserDrillBlock.FACING)?null:coolantTank;}

    /**
     * Returns the fraction of the required water actually drained, from 0 to 1. For example, if 10
     * mB are needed and 4 mB remain, it returns 0.4. Nothing is drained while idle or overheated.
     */
    private double useCoolant(final boolean firing, final boolean overheated){if(!firing||overheated)return 0;final int needed=wide()?LegConfig.LASER_WATER_WIDE.get():LegConfig.LASER_WATER_NORMAL.get();return(double)coolantTank.drain(needed,IFluidHandler.FluidAction.EXECUTE).getAmount()/needed;}
    /**
     * Virtual instances have no lens block in the world, so their mode behaviour value stands in
     * for the wide lens.
     */
    public boolean wide(){return lensMode==1||isVirtual()&&modeControl!=null&&modeControl.getValue()==1;} public boolean longRange(){return lensMode==2;}
    /**
     * A fitted lens pushes the emission point to 1.4575, past the lens block in front.
     */
    public float range(){return longRange()?MAX_RANGE:RANGE;} public float emissionOffset(){return lensMode==0?LENS:1.4575f;}
    /**
     * A lens counts only when it is directly in front and faces the same way as the drill.
     */
    void refreshLens(){if(level==null||isVirtual())return;final Direction facing=getBlockState().getValue(LaserDrillBlock.FACING);final BlockPos pos=worldPosition.relative(facing);int next=0;
        if(level.hasChunkAt(pos)){final BlockState state=level.getBlockState(pos);if(state.getBlock()instanceof LaserLensBlock lens&&state.getValue(LaserLensBlock.FACING)==facing)next=lens.range?2:1;}
        // Changing lens changes the mouth size and range, so all crack progress is dropped before
        // the change is synced.
        if(next!=lensMode){lensMode=next; clearMining(); setChanged(); sendData();}
    }

    /**
     * Returns how far the ray can travel in the XZ plane through loaded chunks, up to max. It
     * returns 0 if the origin chunk is unloaded.
     */
    static double loadedDistance(final Level level, final Vec3 origin, final Vec3 direction, final double max){int x=Mth.floor(origin.x)>>4,z=Mth.floor(origin.z)>>4; if(!level.hasChunkAt(new BlockPos(x<<4,0,z<<4)))return 0;
        // tx and tz are the ray distances to the next chunk border on each axis, and dx and dz are
        // the distances per 16-block chunk. For example, from x=5.5 heading +x, tx is 10.5; if
        // that next chunk is unloaded, the result is 10.499. A vertical ray makes both infinite
        // and returns max. The 1e-9 tolerance steps both axes when the ray crosses exactly at a
        // chunk corner.
        final int sx=direction.x>0?1:-1,sz=direction.z>0?1:-1; double tx=Math.abs(direction.x)<1.0E-12?Double.POSITIVE_INFINITY:((sx>0?x+1:x)*16.0-origin.x)/direction.x,tz=Math.abs(direction.z)<1.0E-12?Double.POSITIVE_INFINITY:((sz>0?z+1:z)*16.0-origin.z)/direction.z; final double dx=16/Math.abs(direction.x),dz=16/Math.abs(direction.z); for(;;){final double t=Math.min(tx,tz); if(t>max)return max; if(tx<=t+1.0E-9){x+=sx;tx+=dx;} if(tz<=t+1.0E-9){z+=sz;tz+=dz;} if(!level.hasChunkAt(new BlockPos(x<<4,0,z<<4)))return Math.max(0,t-.001);}
    }
    public float temperature(final float partial){return Mth.lerp(partial,previousTemperature,renderedTemperature);} public boolean warming(){return chargeTicks>0;}
    public float shield(final float partial){return Mth.lerp(partial,previousOpen,renderedOpen);} public float heat(final float partial){return Mth.lerp(partial,previousHeat,renderedHeat);}
    /**
     * Returns true only once firing has been requested for 20 ticks in a row; any tick without a
     * request resets the charge to zero.
     */
    private boolean cycle(final boolean requested){final int oldCharge=chargeTicks; final float oldOpen=shieldOpen,oldHeat=crystalHeat; if(requested){chargeTicks=Math.min(20,chargeTicks+1);openHold=60;}else{chargeTicks=0;if(openHold>0)openHold--;}
        // The shield moves at most 0.125 per tick, so it takes 8 ticks to open or close fully.
        final boolean close=chargeTicks<=0&&openHold<=0; float targetOpen=close?0f:1f; shieldOpen+=(float)Math.clamp(targetOpen-shieldOpen,-0.125,0.125);
        // The crystal only starts glowing once the shield has had time to open.
        float targetHeat=requested?Math.clamp((chargeTicks-8)/12f,0f,1f):0f; crystalHeat+=(float)Math.clamp(targetHeat-crystalHeat,-0.08,0.12);
        // Reaching an endpoint, or charge starting or stopping, syncs at once. Other changes are
        // batched to even ticks.
        boolean endpoint=oldOpen!=shieldOpen&&(shieldOpen==0||shieldOpen==1)||oldHeat!=crystalHeat&&(crystalHeat==0||crystalHeat==1); if(endpoint||oldCharge==0!=(chargeTicks==0)||level.getGameTime()%2L==0&&(oldCharge!=chargeTicks||oldOpen!=shieldOpen||oldHeat!=crystalHeat))sendData(); return requested&&chargeTicks>=20;
    }

    public Direction targetFace = Direction.UP;
    /**
     * mining is the centre cell of the area being drilled. miningFace and miningWide record the
     * face and mouth size it was started with, so a change can be detected.
     */
    private BlockPos mining; private Direction miningFace; private boolean miningWide; private static final class MiningProgress{final BlockState state;double progress;MiningProgress(final BlockState state){this.state=state;}}
    /** Separate crack progress for every cell in a wide drill mouth. */
    private final Map<BlockPos, MiningProgress> miningProgress = new HashMap<>();
    public LaserDrillEntity(final BlockPos pos, final BlockState state){super(RoboLeg.LASER_ENTITY.get(),pos,state);}
    /**
     * The render box spans the beam's full possible length, widened for the 3x3 mouth, and always
     * includes the drill block itself.
     */
    @Override public AABB getRenderBoundingBox(){final Vec3 normal=Vec3.atLowerCornerOf(getBlockState().getValue(LaserDrillBlock.FACING).getNormal()); final Vec3 start=worldPosition.getCenter(), end=start.add(normal.scale(range()+emissionOffset())); return new AABB(start,end).inflate(wide()?2.2:.6).minmax(new AABB(worldPosition));}
    @Override public float calculateStressApplied(){lastStressApplied=STRESS; return STRESS;}

    /**
     * On a sub-level, the block centre is moved through the body's logical pose into world
     * coordinates.
     */
    public Vec3 worldCenter(){final SubLevel body=Sable.HELPER.getContaining(this); return body==null?worldPosition.getCenter():body.logicalPose().transformPosition(worldPosition.getCenter());}

    @Override public void tick(){
        // Client only: values ease toward the synced ones and snap once within 0.0005 so
        // interpolation settles. Then the audio hook runs and the method returns.
        super.tick(); if(level!=null&&level.isClientSide){previousTemperature=renderedTemperature; renderedTemperature+=((float)thermal.heat()-renderedTemperature)*.35f; previousOpen=renderedOpen; renderedOpen+=(shieldOpen-renderedOpen)*.45f; if(Math.abs(renderedOpen-shieldOpen)<.0005f)renderedOpen=shieldOpen; previousHeat=renderedHeat; renderedHeat+=(crystalHeat-renderedHeat)*.35f; if(Math.abs(renderedHeat-crystalHeat)<.0005f)renderedHeat=crystalHeat; clientAudio.accept(this); return;}
        // A pilot counts only when a controller exists and this module is active on the network.
        if(!(level instanceof ServerLevel server))return; refreshLens(); final SubLevel body=Sable.HELPER.getContaining(this); final SynchronizerEntity brain=ModuleNetwork.controller(this); final ServerPlayer pilot=brain==null||!ModuleNetwork.active(this) ? null : brain.pilotPlayer();
        // Firing also needs at least 1 unit of rotation speed, no overstress and no overheat at
        // the start of the tick. The coolant fraction scales the cooling that thermal.tick
        // applies.
        final boolean requested=level.hasNeighborSignal(worldPosition)||pilot!=null||ModuleNetwork.directActive(this); final boolean wasOverheated=thermal.overheated(); final double oldTemperature=thermal.heat(); boolean firing=cycle(requested&&Math.abs(getSpeed())>=1&&!isOverStressed()&&!wasOverheated); thermal.tick(firing,wide(),useCoolant(firing,wasOverheated));
        // Coolant is synced at most every 10 ticks, but at once when the tank runs dry.
        if(coolantDirty&&(level.getGameTime()%10L==0||coolantTank.isEmpty())){coolantDirty=false;sendData();}
        // The sound is looked up by id and only played if it is registered.
        if(!wasOverheated&&thermal.overheated()){final Vec3 point=worldCenter(); final SoundEvent sound=BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("aeronautics","block.steam_vent.open")); if(sound!=null)server.playSound(null,point.x,point.y,point.z,sound,SoundSource.BLOCKS,0.9f,1f);}
        // While overheated the charge is held at zero and the shield is held open. Steam puffs
        // every 4 ticks.
        if(thermal.overheated()){firing=false; chargeTicks=0; openHold=60; if(level.getGameTime()%4L==0L)steam(server);} if(thermal.heat()!=oldTemperature){setChanged(); if(level.getGameTime()%2L==0||thermal.overheated()!=wasOverheated||thermal.heat()==0)sendData();}
        // With no firing and no pilot there is nothing to aim, so all target, beam and crack state
        // is cleared.
        if(!firing&&(brain==null||brain.pilotPlayer()==null)){setTargetSurface(null);setTarget(false,0);setBeam(false,0); clearMining(); return;}
        Vec3 normal=Vec3.atLowerCornerOf(getBlockState().getValue(LaserDrillBlock.FACING).getNormal()); if(body!=null)normal=body.logicalPose().transformNormal(normal);
        final Vec3 origin=worldCenter().add(normal.scale(emissionOffset())); final double reach=loadedDistance(level,origin,normal,range()); final Vec3 end=origin.add(normal.scale(reach));
        // Sub-levels of the drill's own machine are ignored, so the beam does not hit its own
        // hull.
        final ClipContext clip=new ClipContext(origin,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,CollisionContext.empty()); final Set<UUID> own=brain!=null?TurretAiming.bodies(brain.subLevel()):body==null?Set.of():Set.of(body.getUniqueId()); ((ClipContextExtension)clip).sable$setSubLevelIgnoring(other->own.contains(other.getUniqueId()));
        // The hit may lie on a sub-level, so it is projected out to world space before measuring
        // the length.
        final BlockHitResult hit=level.clip(clip); final Vec3 worldHit=Sable.HELPER.projectOutOfSubLevel(level,hit.getLocation()); final float length=(float)Math.min(reach,worldHit.distanceTo(origin));
        // A piloted drill still reports its aim while not firing. Suction is skipped with the
        // range lens and reaches just past the beam end. Entities are burned once every 20 ticks.
        setTargetSurface(hit.getType()==HitResult.Type.BLOCK?hit:null); setTarget(brain!=null&&brain.pilotPlayer()!=null&&hit.getType()==HitResult.Type.BLOCK,length); if(!firing){setBeam(false,0); clearMining(); return;} setBeam(true,length); if(!longRange())LaserSuction.pull(this,server,origin,normal,Math.min(range(),beamLength+0.65),own); if(level.getGameTime()%20L==0L)burnEntities(server,origin,worldHit);
        // A wide mouth can leave its centre cell empty while neighbours remain. Mining continues
        // on the old centre if it is still ahead of the beam, within range and less than one block
        // off the beam axis.
        if(hit.getType()!=HitResult.Type.BLOCK){if(wide()&&mining!=null&&!miningProgress.isEmpty()){final Vec3 target=Sable.HELPER.projectOutOfSubLevel(level,mining.getCenter()).subtract(origin); final double along=target.dot(normal); if(along>0&&along<=range()&&target.subtract(normal.scale(along)).lengthSqr()<1){mine(server,mining,miningFace,pilot!=null?pilot:FakePlayerFactory.getMinecraft(server));return;}} clearMining(); return;}
        // Sparks are sent every 4 ticks.
        final BlockPos target=hit.getBlockPos(); if(!level.hasChunkAt(target)){clearMining(); return;} level.getBlockState(target); if(level.getGameTime()%4L==0L)impactSparks(server,worldHit,hit);
        mine(server,target,hit.getDirection(),pilot!=null?pilot:FakePlayerFactory.getMinecraft(server));
    }

    /**
     * True when a and b lie on the same line parallel to axis.
     */
    private static boolean sameColumn(final BlockPos a, final BlockPos b, final Direction.Axis axis){return switch(axis){case X->a.getY()==b.getY()&&a.getZ()==b.getZ(); case Y->a.getX()==b.getX()&&a.getZ()==b.getZ(); case Z->a.getX()==b.getX()&&a.getY()==b.getY();};}
    /** Crack id derived from this drill's position and the mined block. */
    private int crackId(final BlockPos pos){return ~(worldPosition.hashCode()*31+pos.hashCode());}
    private void mine(final ServerLevel server, BlockPos center, final Direction face, final ServerPlayer player){
        // A wide mouth keeps its old centre when the new hit is on the same column and not further
        // out along the face normal. For example, with face UP, a hit one block lower gives -1 <=
        // 0, so the old centre stays and the remaining cells finish. Otherwise any change of
        // centre, face or mouth size restarts progress.
        if(wide()&&miningWide&&mining!=null&&face==miningFace&&!miningProgress.isEmpty()&&sameColumn(center,mining,face.getAxis())&&(center.getX()-mining.getX())*face.getStepX()+(center.getY()-mining.getY())*face.getStepY()+(center.getZ()-mining.getZ())*face.getStepZ()<=0)center=mining; else if(!center.equals(mining)||face!=miningFace||wide()!=miningWide){clearMining(); mining=center.immutable(); miningFace=face; miningWide=wide();}
        // A full buffer halts mining unless the range lens is fitted. The two in-plane directions
        // are the axes perpendicular to the face, and radius 1 gives a 3x3 patch.
        if(bufferFull()&&!longRange()){clearMining(); return;} final Direction horizontal=face.getAxis()==Direction.Axis.X?Direction.SOUTH:Direction.EAST, vertical=face.getAxis()==Direction.Axis.Y?Direction.SOUTH:Direction.UP; final int radius=wide()?1:0;
        // Unloaded cells and lens blocks are skipped. Cells that are air, unbreakable (negative
        // hardness) or not allowed for the player lose any crack overlay.
        for(int x=-radius;x<=radius;x++)for(int y=-radius;y<=radius;y++){final BlockPos pos=center.relative(horizontal,x).relative(vertical,y); if(!level.hasChunkAt(pos))continue; final BlockState state=level.getBlockState(pos); if(state.getBlock() instanceof LaserLensBlock)continue; final float hardness=state.getDestroySpeed(level,pos); if(state.isAir()||hardness<0||!server.mayInteract(player,pos)){final MiningProgress stale=miningProgress.remove(pos); if(stale!=null)level.destroyBlockProgress(crackId(pos),pos,-1); continue;}
            // Progress restarts whenever the block state in a cell differs from the one that
            // progress began on.
            MiningProgress progress=miningProgress.get(pos); if(progress==null||progress.state!=state){progress=new MiningProgress(state); miningProgress.put(pos.immutable(),progress);} if(level.getGameTime()%4L==0L){final Vec3 p=Sable.HELPER.projectOutOfSubLevel(level,pos.getCenter());server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,state),p.x,p.y,p.z,2,.08,.08,.08,.02);}
            // Progress grows with rotation speed and shrinks with hardness; the crack stage is capped at 9.
            progress.progress+=1.5625*Math.abs(getSpeed())/(1280*Math.max(.2,hardness)); level.destroyBlockProgress(crackId(pos),pos,Math.min(9,(int)(progress.progress*10))); if(progress.progress<1)continue;
            // The break event can cancel the break. The block entity is fetched before destroying
            // so drops can use it. Drops are rolled as for a diamond pickaxe held by the player.
            if(!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level,pos,state,player)).isCanceled()){final BlockEntity blockEntity=level.getBlockEntity(pos); if(level.destroyBlock(pos,false,player))Block.dropResources(state,server,pos,blockEntity,player,new ItemStack(Items.DIAMOND_PICKAXE));}
            // This also runs after a cancelled break, so that cell starts again from zero.
            level.destroyBlockProgress(crackId(pos),pos,-1); miningProgress.remove(pos);
        }
    }

    private void steam(final ServerLevel server){
        final SubLevel body=Sable.HELPER.getContaining(this); Vec3 normal=Vec3.atLowerCornerOf(getBlockState().getValue(LaserDrillBlock.FACING).getNormal());
        if(body!=null)normal=body.logicalPose().transformNormal(normal);
        // Steam comes out at the no-lens emission point in front of the drill.
        final Vec3 p=worldCenter().add(normal.scale(LENS));
        server.sendParticles(ParticleTypes.CLOUD,p.x,p.y,p.z,4,.22,.18,.22,.035);
    }

    /**
     * A null hit clears the block and resets the face to UP. Nothing is sent unless something
     * changed.
     */
    private void setTargetSurface(final BlockHitResult hit){final BlockPos pos=hit==null?null:hit.getBlockPos().immutable(); final Direction face=hit==null?Direction.UP:hit.getDirection(); if(Objects.equals(pos,targetBlock)&&face==targetFace)return; targetBlock=pos; targetFace=face; sendData();}
    /**
     * Length changes under 0.01 are ignored to avoid sending packets every tick.
     */
    private void setTarget(final boolean hit, final float length){if(targetHit==hit&&Math.abs(targetLength-length)<.01)return; targetHit=hit; targetLength=length; sendData();}
    private void impactSparks(final ServerLevel server, final Vec3 point, final BlockHitResult hit){
        Vec3 normal=Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        final SubLevel surface=Sable.HELPER.getContaining(level,hit.getBlockPos()); if(surface!=null)normal=surface.logicalPose().transformNormal(normal);
        // The reference axis is picked so it is never parallel to the normal, giving a valid
        // tangent basis on the hit face.
        final Vec3 tangent=normal.cross(Math.abs(normal.y)>0.5?new Vec3(1,0,0):new Vec3(0,1,0)).normalize(),bitangent=normal.cross(tangent); final Vec3 origin=point.add(normal.scale(.04));
        // With count 0, sendParticles treats the offsets as a single particle's velocity. The
        // first 3 are electric sparks and the last 2 are dust, coloured red with the range lens
        // and purple otherwise.
        for(int i=0;i<5;i++){final double t=server.random.nextDouble()*Math.PI*2,r=.035+server.random.nextDouble()*.1; final Vec3 v=normal.scale(.06+server.random.nextDouble()*.1).add(tangent.scale(Math.cos(t)*r)).add(bitangent.scale(Math.sin(t)*r)); final ParticleOptions options=i<3?ParticleTypes.ELECTRIC_SPARK:new DustParticleOptions(longRange()?new Vector3f(1f,.12f,.05f):new Vector3f(.75f,.28f,1f),.65f);server.sendParticles(options,origin.x,origin.y,origin.z,0,v.x,v.y,v.z,1);}
    }

    private void burnEntities(final ServerLevel server, final Vec3 start, final Vec3 end){
        // A zero-length beam has no segment to test.
        if(start.distanceToSqr(end)<1.0E-8)return;
        // The inflated box is a coarse search; the exact test against the beam segment follows.
        for(final LivingEntity entity:server.getEntitiesOfClass(LivingEntity.class,new AABB(start,end).inflate(.18),target->target.isAlive()&&!target.isSpectator())){
            if(entity instanceof Player player&&player.isCreative())continue;
            // An entity is hit if its slightly enlarged box holds the beam start or meets the
            // segment.
            final AABB box=entity.getBoundingBox().inflate(.12); if(!box.contains(start)&&box.clip(start,end).isEmpty())continue;
            entity.hurt(server.damageSources().magic(),2); entity.igniteForSeconds(2);
        }
    }

    private void setBeam(final boolean enabled, final float length){
        // A switch on or off syncs at once, length changes sync on even ticks, and an active beam
        // re-syncs every 10 ticks regardless.
        final boolean toggled=active!=enabled,change=Math.abs(beamLength-length)>.02;active=enabled;beamLength=length; if(toggled||(change&&level.getGameTime()%2L==0))sendData(); else if(enabled&&level.getGameTime()%10L==0)sendData();
    }

    /**
     * Crack overlays are removed on the server only, then the map and centre are reset.
     */
    private void clearMining(){if(level!=null&&!level.isClientSide)for(final BlockPos pos:miningProgress.keySet())level.destroyBlockProgress(crackId(pos),pos,-1); miningProgress.clear(); mining=null; miningFace=null;}
    @Override public void remove(){clearMining(); super.remove();}

    /**
     * Disk saves carry the buffer items; client packets carry the target, charge, shield, heat and
     * beam state instead. Lens, coolant and temperature go in both.
     */
    @Override protected void write(final CompoundTag tag,final HolderLookup.Provider provider,final boolean client){super.write(tag,provider,client);tag.putInt("LaserLens",lensMode);tag.put("CoolantWater",coolantTank.writeToNBT(provider,new CompoundTag()));tag.putDouble("ToolTemperature",thermal.heat());tag.putBoolean("Overheated",thermal.overheated()); if(!client)ContainerHelper.saveAllItems(tag,buffer.getItems(),provider); if(client){if(targetBlock!=null)tag.putLong("TargetBlock",targetBlock.asLong());tag.putInt("TargetFace",targetFace.get3DDataValue());tag.putBoolean("TargetHit",targetHit);tag.putFloat("TargetLength",targetLength);tag.putInt("LaserCharge",chargeTicks);tag.putFloat("ShieldOpen",shieldOpen);tag.putFloat("CrystalHeat",crystalHeat);tag.putBoolean("LaserActive",active);tag.putFloat("BeamLength",beamLength);}}
    /**
     * Values from a packet or save are clamped to their valid ranges, and any non-water fluid in
     * the tank is discarded.
     */
    @Override protected void read(final CompoundTag tag,final HolderLookup.Provider provider,final boolean client){super.read(tag,provider,client);lensMode=Math.clamp(tag.getInt("LaserLens"),0,2);coolantTank.readFromNBT(provider,tag.getCompound("CoolantWater")); if(!coolantTank.isEmpty()&&coolantTank.getFluid().getFluid()!=Fluids.WATER)coolantTank.setFluid(FluidStack.EMPTY);thermal.restore(tag.getDouble("ToolTemperature"),tag.getBoolean("Overheated")); if(!client)ContainerHelper.loadAllItems(tag,buffer.getItems(),provider); if(client){targetBlock=tag.contains("TargetBlock")?BlockPos.of(tag.getLong("TargetBlock")):null;targetFace=Direction.from3DDataValue(tag.getInt("TargetFace"));targetHit=tag.getBoolean("TargetHit");targetLength=Math.clamp(tag.getFloat("TargetLength"),0,range());chargeTicks=Math.clamp(tag.getInt("LaserCharge"),0,20);shieldOpen=Math.clamp(tag.getFloat("ShieldOpen"),0,1);crystalHeat=Math.clamp(tag.getFloat("CrystalHeat"),0,1);active=tag.getBoolean("LaserActive");beamLength=Math.clamp(tag.getFloat("BeamLength"),0,range());}}
    /**
     * The temperature line shows heat times 100, rounded.
     */
    @Override public boolean addToTooltip(final List<Component> text,final boolean shift){super.addToTooltip(text,shift);HoverTitle.add(text,this);text.add(Component.translatable("tooltip.roboleg.laser",(int)range(),16));text.add(Component.translatable("tooltip.roboleg.laser.water",coolantTank.getFluidAmount()));text.add(Component.translatable("gui.roboleg.laser.temperature",(int)Math.round(thermal.heat()*100)));if(thermal.overheated())text.add(Component.translatable("gui.roboleg.laser.overheated"));return true;}
}

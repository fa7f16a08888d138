// Stand-in for Sable's physics system of a level: one plain rigid-body step per server tick, no collisions, no solver.
package dev.ryanhcode.sable.sublevel.system;

import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class SubLevelPhysicsSystem {
    /** Seconds per server tick. */
    public static final double TICK = 1.0 / 20.0;
    /** Force of one lifting block per block a second of air through it along its normal, at full pressure. */
    public static final double SAIL_DRAG = 1.0;

    private final ServerLevel level;
    private final ServerSubLevelContainer container;
    private final PhysicsPipeline pipeline = new PhysicsPipeline();
    /** One step covers the whole tick, so it always reaches the tick's end. */
    private final double partialPhysicsTick = 1.0;

    public SubLevelPhysicsSystem(ServerLevel level, ServerSubLevelContainer container) {
        this.level = level;
        this.container = container;
    }

    public ServerLevel getLevel() { return level; }

    public PhysicsPipeline getPipeline() { return pipeline; }

    public RigidBodyHandle getPhysicsHandle(ServerSubLevel sub) { return sub.getPhysicsHandle(); }

    /** Fraction of the server tick that the running step has reached. */
    public double getPartialPhysicsTick() { return partialPhysicsTick; }

    /** Takes a pose set from outside (a teleport) as the body's pose. */
    public void updatePose(ServerSubLevel sub) {
        sub.logicalPose().orientation().normalize();
    }

    /** One server tick of physics. */
    public void tick() {
        container.keepLastPoses();
        step(TICK);
    }

    /**
     * Actors act, gravity and queued forces turn into velocity, poses move by their velocity,
     * constraints put bodies back on their joints, then the post-physics event is posted.
     */
    public void step(double dt) {
        var bodies = container.getAllSubLevels();
        for (ServerSubLevel sub : bodies) {
            if (sub.isRemoved()) continue;
            for (BlockEntitySubLevelActor actor : sub.getPlot().getBlockEntityActors())
                actor.sable$physicsTick(sub, sub.getPhysicsHandle(), dt);
        }
        for (ServerSubLevel sub : bodies) {
            if (sub.isRemoved()) continue;
            RigidBodyHandle handle = sub.getPhysicsHandle();
            MassData mass = sub.getMassTracker();
            if (!handle.isValid()) continue;
            for (QueuedForceGroup group : sub.getQueuedForceGroups()) {
                handle.applyLinearImpulse(group.getForceTotal().linear());
                handle.applyAngularImpulse(group.getForceTotal().angular());
                group.clear();
            }
            Pose3d pose = sub.logicalPose();
            Vector3d com = pose.transformPosition(mass.getCenterOfMass(), new Vector3d());
            Vector3d gravity = DimensionPhysicsData.getGravity(level, com);
            handle.addLinearAndAngularVelocity(gravity.mul(dt), new Vector3d());
            aerodynamics(sub, dt);
            integrate(sub, dt);
        }
        pipeline.solve(dt);
        NeoForge.EVENT_BUS.post(new ForgeSablePostPhysicsTickEvent(this, dt));
    }

    /**
     * Each lifting block of the sub-level, and each one its contraptions hand over, pushes back against
     * the air flowing through it: a force along its normal against the velocity along it, scaled by air
     * pressure, never more than stops that velocity. The force acts through the centre of mass (the
     * stand-in gives carried contraptions no mass, so their sails would turn the hull about the wrong point).
     */
    private void aerodynamics(ServerSubLevel sub, double dt) {
        List<Vec3> normals = new ArrayList<>();
        for (BlockPos pos : sub.getPlot().getBlocks())
            if (level.getBlockState(pos).getBlock() instanceof BlockSubLevelLiftProvider provider)
                normals.add(Vec3.atLowerCornerOf(provider.sable$getNormal(level.getBlockState(pos)).getNormal()));
        BoundingBox3i b = sub.getPlot().getBoundingBox();
        AABB near = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1).inflate(2);
        for (PropellerBearingContraptionEntity carried : level.getEntitiesOfClass(PropellerBearingContraptionEntity.class, near,
                e -> sub.getPlot().holds(e.blockPosition())))
            for (BlockSubLevelLiftProvider.LiftProviderContext sail : carried.sable$liftProviders().values()) normals.add(sail.normal());
        if (normals.isEmpty()) return;
        RigidBodyHandle handle = sub.getPhysicsHandle();
        MassData mass = sub.getMassTracker();
        Pose3d pose = sub.logicalPose();
        Vector3d com = pose.transformPosition(mass.getCenterOfMass(), new Vector3d());
        double push = Math.min(SAIL_DRAG * DimensionPhysicsData.getAirPressure(level, com) * dt, mass.getMass());
        for (Vec3 n : normals) {
            Vector3d normal = pose.transformNormal(new Vector3d(n.x, n.y, n.z).normalize(), new Vector3d());
            if (!normal.isFinite()) continue;
            double along = normal.dot(handle.getLinearVelocity());
            handle.addLinearAndAngularVelocity(normal.mul(-along * push * mass.getInverseMass()), new Vector3d());
        }
    }

    /** Moves the pose by the body's velocities, turning it about its centre of mass. */
    private static void integrate(ServerSubLevel sub, double dt) {
        Pose3d pose = sub.logicalPose();
        RigidBodyHandle handle = sub.getPhysicsHandle();
        Vector3d localCom = new Vector3d(sub.getMassTracker().getCenterOfMass());
        Vector3d com = pose.transformPosition(localCom, new Vector3d()).fma(dt, handle.getLinearVelocity());
        Vector3d omega = new Vector3d(handle.getAngularVelocity());
        double angle = omega.length() * dt;
        if (angle > 0 && Double.isFinite(angle))
            pose.orientation().premul(new Quaterniond().rotationAxis(angle, omega.x / omega.length(), omega.y / omega.length(), omega.z / omega.length())).normalize();
        Vector3d arm = pose.orientation().transform(localCom.sub(pose.rotationPoint()));
        pose.position().set(com).sub(arm);
    }
}

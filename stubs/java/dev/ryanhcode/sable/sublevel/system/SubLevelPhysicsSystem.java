// Stand-in for Sable's physics system of a level: one plain rigid-body step per server tick, no collisions, no solver.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class SubLevelPhysicsSystem {
    /** Seconds per server tick. */
    public static final double TICK = 1.0 / 20.0;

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
            integrate(sub, dt);
        }
        pipeline.solve(dt);
        NeoForge.EVENT_BUS.post(new ForgeSablePostPhysicsTickEvent(this, dt));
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

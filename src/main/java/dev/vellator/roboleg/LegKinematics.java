package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Holds the sub-levels hung from leg joints in place. Rather than letting the
 * physics solve the joint, each held child is teleported after every physics
 * step to the pose its chain of joint angles gives it, and given the velocity
 * its root body has at that point.
 */
@EventBusSubscriber(modid = "roboleg")
public final class LegKinematics {

    /** How many held joints up a chain are followed. */
    private static final int MAX_DEPTH = 10;

    /**
     * Keyed by child sub-level id, so there is one handle per child and a later attach replaces
     * the earlier one.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();

    private static final class Held implements RotaryConstraintHandle {
        final TurretBearingEntity joint;
        final ServerSubLevel child;
        /**
         * pin1 is in the parent's local frame; pin2 is the child's point that sits on it.
         */
        final Vector3d pin1, pin2;
        final PhysicsPipeline pipeline;
        final FreeConstraintHandle link;
        /** Links from the child to each held ancestor body, by ancestor id. */
        final Map<UUID, FreeConstraintHandle> filters = new HashMap<>();
        /**
         * Angles in radians.
         */
        double angle, second, third;

        Held(TurretBearingEntity joint, ServerSubLevel child, Vector3dc pin1, Vector3dc pin2,
             PhysicsPipeline pipeline, FreeConstraintHandle link) {
            this.joint = joint;
            this.child = child;
            // Copied so later changes to the caller's vectors do not move the pins.
            this.pin1 = new Vector3d(pin1);
            this.pin2 = new Vector3d(pin2);
            this.pipeline = pipeline;
            this.link = link;
            // Starts from the joint's current target so the first placement matches the joint as
            // built.
            this.angle = Math.toRadians(joint.getTargetAngleDegrees());
            if (joint instanceof LegBallEntity b) {
                this.second = Math.toRadians(b.angle(1));
                this.third = Math.toRadians(b.angle(2));
            }
        }

        /**
         * Records the driven angle, clamped to the joint's range, and for a ball
         * joint its other two angles, then places the child. A non-positive
         * stiffness or a non-finite target only re-places it.
         */
        public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping,
                             boolean motorEnabled, double maxTorque) {
            // The stored angles stay as they were; the child is only moved back to them.
            if (stiffness <= 0.0 || !Double.isFinite(target)) {
                place(this);
                return;
            }
            // Math.clamp throws if the minimum angle exceeds the maximum, so a joint's range must
            // not be inverted.
            this.angle = Math.clamp(target, Math.toRadians(joint.minimumAngle()),
                    Math.toRadians(joint.maximumAngle()));
            // A ball's other two axes are read at the current partial physics tick.
            if (joint instanceof LegBallEntity b
                    && b.getLevel() instanceof ServerLevel level
                    && SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer c) {
                double t = c.physicsSystem().getPartialPhysicsTick();
                this.second = Math.toRadians(b.angle(1, t));
                this.third = Math.toRadians(b.angle(2, t));
            }
            place(this);
        }

        /**
         * Always reports zero impulses, since the physics never solves this joint.
         */
        @Override public void getJointImpulses(Vector3d dst1, Vector3d dst2) { dst1.zero(); dst2.zero(); }
        /**
         * Ignored; the link keeps contacts off.
         */
        @Override public void setContactsEnabled(boolean value) {}
        /**
         * Removes the link and every filter. The two-argument remove leaves a newer handle for the
         * same child in place.
         */
        @Override public void remove() {
            if (this.link.isValid()) this.link.remove();
            for (FreeConstraintHandle f : this.filters.values())
                if (f.isValid()) f.remove();
            this.filters.clear();
            HELD.remove(this.child.getUniqueId(), this);
        }
        /**
         * Validity follows the main link only.
         */
        @Override public boolean isValid() { return this.link.isValid(); }
    }

    /** @return the handle that holds {@code child} on {@code parent}. */
    public static RotaryConstraintHandle attach(TurretBearingEntity joint, PhysicsPipeline pipeline,
                                                PhysicsPipelineBody parent, PhysicsPipelineBody child,
                                                Vector3dc pin1, Vector3dc pin2) {
        // A free constraint between the bodies with contacts off; the child's
        // pose itself is set in place().
        FreeConstraintHandle link = (FreeConstraintHandle) pipeline.addConstraint(parent, child,
                new FreeConstraintConfiguration(pin1, pin2, new Quaterniond()));
        // Contacts off so parent and child do not collide with each other.
        link.setContactsEnabled(false);
        Held held = new Held(joint, (ServerSubLevel) child, pin1, pin2, pipeline, link);
        HELD.put(held.child.getUniqueId(), held);
        return held;
    }

    /** A rotation about a local point, moved to a world point. */
    private record Placement(Quaterniond turn, Vector3d local, Vector3d world, SubLevel root) {
        Vector3d out(Vector3dc point) {
            // Turns the point about local, then moves it to world: local (1,0,0), point (2,0,0),
            // no turn and world (5,5,5) give (6,5,5).
            return this.turn.transform(new Vector3d(point).sub(this.local)).add(this.world);
        }
    }

    /** The handle holding {@code body}, if it and its joint are still present. */
    private static Held holding(SubLevel body) {
        if (body == null) return null;
        Held held = HELD.get(body.getUniqueId());
        // A stale entry counts as unheld: another body with the same id, or a removed joint or
        // body.
        return held != null && held.child == body && !held.joint.isRemoved()
                && !body.isRemoved() ? held : null;
    }

    /**
     * Where {@code body} belongs: its own logical pose if nothing holds it,
     * otherwise its parent's placement turned by the joint's angles about the
     * joint axis, with the parent-side pin carried to the child-side pin.
     */
    private static Placement placement(SubLevel body, int depth) {
        // Past MAX_DEPTH the body is treated as free, which bounds the recursion even if holds
        // form a loop.
        Held held = depth < MAX_DEPTH ? holding(body) : null;
        if (held == null) {
            // A joint outside any sub-level gives the identity placement with no root, i.e. world
            // space.
            if (body == null) return new Placement(new Quaterniond(), new Vector3d(), new Vector3d(), null);
            Pose3d logical = body.logicalPose();
            return new Placement(new Quaterniond(logical.orientation()),
                    new Vector3d(logical.rotationPoint()), new Vector3d(logical.position()), body);
        }
        Placement above = placement(Sable.HELPER.getContaining(held.joint), depth + 1);

        Vec3 axis = LegChain.axis(held.joint).normalize();
        // rotateAxis post-multiplies, so the axis is taken in the parent's already-turned frame.
        Quaterniond turn = new Quaterniond(above.turn)
                .rotateAxis(held.angle, axis.x, axis.y, axis.z);

        // A ball joint adds its second and third axes, in that order.
        if (held.joint instanceof LegBallEntity) {
            for (int i = 1; i < 3; i++) {
                Vec3 a = LegBallEntity.baseAxis(held.joint.getBlockState(), i);
                // Second then third, each about an axis in the frame the earlier turns produced;
                // swapping them changes the pose.
                turn.rotateAxis(i == 1 ? held.second : held.third, a.x, a.y, a.z);
            }
        }

        // The child's pin2 lands where the parent's placement carries pin1. The root passes down
        // unchanged.
        return new Placement(turn, held.pin2, above.out(held.pin1), above.root);
    }

    /** Distance between where {@code child} is and where its placement puts it. */
    static double stray(ServerSubLevel child) {
        Pose3d actual = child.logicalPose();
        Placement placed = placement(child, 0);
        // Zero when the child sits exactly at its placement.
        return placed.out(actual.rotationPoint()).distance(
                actual.position().x(), actual.position().y(), actual.position().z());
    }

    /**
     * Teleport a held child to its placement and set its velocity to that of
     * the root body at the child's position.
     */
    private static void place(Held held) {
        if (!(held.joint.getLevel() instanceof ServerLevel level)
                || held.child.isRemoved() || held.joint.isRemoved()) return;
        RigidBodyHandle ship = RigidBodyHandle.of(held.child);
        if (!ship.isValid()) return;

        // Filters are refreshed before the teleport so every ancestor link exists for this step.
        filterAncestors(level, held);

        Placement home = placement(held.child, 0);
        Vector3d at = home.out(held.child.logicalPose().rotationPoint());
        // A non-finite position leaves the body where it is rather than teleporting it there.
        if (!at.isFinite()) return;
        ship.teleport(at, home.turn);

        // Stays zero when there is no valid server root, bringing the child to rest.
        Vector3d linear = new Vector3d(), angular = new Vector3d();
        if (home.root instanceof ServerSubLevel hull) {
            RigidBodyHandle carrier = RigidBodyHandle.of(hull);
            if (carrier.isValid()) {
                carrier.getAngularVelocity(angular);
                carrier.getLinearVelocity(linear);
                // Velocity of the root body at the child's position.
                Vector3d centre = hull.logicalPose().position();
                // v = v_root + ω × r with r from the root's position. For example, ω = (0,1,0) and
                // r = (1,0,0) add (0,0,-1).
                linear.add(new Vector3d(angular)
                        .cross(new Vector3d(at).sub(centre.x(), centre.y(), centre.z())));
            }
        }
        // Adds the difference, so the child ends with exactly the target velocities.
        ship.addLinearAndAngularVelocity(linear.sub(ship.getLinearVelocity(new Vector3d())),
                angular.sub(ship.getAngularVelocity(new Vector3d())));
    }

    /** After each physics step, re-place every held child in that level and update its pose. */
    @SubscribeEvent
    public static void stepped(ForgeSablePostPhysicsTickEvent event) {
        SubLevelPhysicsSystem system = event.getPhysicsSystem();
        // Iterates a copy, so handles added or removed during the pass do not disturb the loop.
        for (Held held : List.copyOf(HELD.values())) {
            // Skips other levels' handles, handles replaced or made stale, and handles whose link
            // has broken.
            if (held.joint.getLevel() != system.getLevel() || holding(held.child) != held
                    || !held.link.isValid()) continue;
            place(held);
            // Pushes the teleported pose into the physics system.
            system.updatePose(held.child);
        }
    }

    /**
     * Add a contactless free constraint between the held child and each held
     * ancestor body above it, once per ancestor.
     */
    private static void filterAncestors(ServerLevel level, Held held) {
        // Starts from the body containing the joint, i.e. the child's direct parent.
        SubLevel seen = Sable.HELPER.getContaining(held.joint);
        ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        if (c == null) return;
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            // The walk stops at the first ancestor nobody holds.
            Held base = holding(seen);
            if (base == null) return;
            seen = Sable.HELPER.getContaining(base.joint);
            // The direct parent already has the main link, so filters begin at the grandparent.
            if (!(seen instanceof ServerSubLevel sub) || sub.isRemoved()) return;
            FreeConstraintHandle link = held.filters.get(sub.getUniqueId());
            // Created once per ancestor and re-created only when missing or invalid.
            if (link == null || !link.isValid()) {
                // Anchored at the ancestor joint's block centre and the child's pin2, with
                // contacts disabled.
                link = (FreeConstraintHandle) held.pipeline.addConstraint(sub, held.child, new FreeConstraintConfiguration(
                        new Vector3d(base.joint.getBlockPos().getX() + 0.5,
                                        base.joint.getBlockPos().getY() + 0.5,
                                        base.joint.getBlockPos().getZ() + 0.5),
                   held.pin2, new Quaterniond()));
                link.setContactsEnabled(false);
                held.filters.put(sub.getUniqueId(), link);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Cleared when the server stops so no handles carry over to the next world.
        HELD.clear();
    }

    private LegKinematics() {}
}

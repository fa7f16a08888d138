package dev.vellator.roboleg;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Weighs a machine: the hull plus the sub-levels reached from it through swivel bearings and
 *  kinematic child links, excluding its own leg pieces, and pushes or spins it about that load.
 *
 *  <p>A machine carrying nothing has {@code carried == 0}; a push then lands as a pure linear impulse.
 *
 *  <p>Results are cached per hull and game tick. */
final class MachineLoad {

    private MachineLoad() {
    }

    /** Stop collecting once this many sub-levels have been seen. */
    private static final int MAX_TREE = 128;
    private record Weighed(long tick, CarriedLoad load, List<ServerSubLevel> parts) {}
    /**
     * Weak keys let an entry go once its sub-level is no longer referenced anywhere else.
     */
    private static final WeakHashMap<ServerSubLevel, Weighed> CACHE = new WeakHashMap<>();

    /** {@code machine}'s load, including what it carries. */
    static CarriedLoad of(ServerSubLevel machine) {
        return weighed(machine).load();
    }

    /** Push {@code impulse} onto {@code target}: at the load's centre when the machine carries anything,
     *  otherwise as a linear impulse. */
    static void push(ServerSubLevel machine, RigidBodyHandle target, Vector3d impulse) {
        CarriedLoad load = of(machine);
        if (load.carried() > 0) {
            target.applyImpulseAtPoint(load.centre(), impulse);
        } else {
            target.applyLinearImpulse(impulse);
        }
    }

    /** Add an angular velocity {@code spin} about {@code machine}'s mass centre to every carried
     *  sub-level, each with the linear velocity its lever arm gives it. */
    static void swing(ServerSubLevel machine, Vector3dc spin) {
        if (of(machine).carried() <= 0) return;
        Vector3d about = machine.logicalPose()
                .transformPosition(machine.getMassTracker().getCenterOfMass(), new Vector3d());
        for (ServerSubLevel part : weighed(machine).parts()) {
            // Parts removed, or left without valid mass, since the weighing are skipped.
            if (part.isRemoved() || part.getMassTracker().isInvalid()) continue;
            RigidBodyHandle handle = RigidBodyHandle.of(part);
            if (!handle.isValid()) continue;
            Vector3d at = part.logicalPose().transformPosition(
                    part.getMassTracker().getCenterOfMass(), new Vector3d());
            // Each part gets the same angular velocity plus the linear velocity swung gives for
            // its offset from the hull's centre.
            handle.addLinearAndAngularVelocity(CarriedLoad.swung(spin, about, at), new Vector3d(spin));
        }
    }

    private static Weighed weighed(ServerSubLevel machine) {
        long now = machine.getLevel().getGameTime();
        Weighed hit = CACHE.get(machine);
        // The hull is weighed once per game tick; changes within the same tick are not seen until
        // the next.
        if (hit != null && hit.tick() == now) return hit;
        List<ServerSubLevel> parts = new ArrayList<>();
        hit = new Weighed(now, weigh(machine, parts), parts);
        CACHE.put(machine, hit);
        return hit;
    }

    private static CarriedLoad weigh(ServerSubLevel machine, List<ServerSubLevel> parts) {
        MassData self = machine.getMassTracker();
        // Weighing starts from the hull's own mass and centre, in its local frame; without a
        // container that is the whole result and parts stays empty.
        CarriedLoad load = new CarriedLoad(self.getMass(), new Vector3d(self.getCenterOfMass()));

        ServerSubLevelContainer container = SubLevelContainer.getContainer(machine.getLevel());
        if (container == null) return load;

        // The machine's own leg pieces are not load.
        HashSet<UUID> counted = new HashSet<>();
        // The hull and its leg pieces are marked as seen up front, so they are never weighed but
        // still count toward MAX_TREE.
        counted.add(machine.getUniqueId());
        for (SubLevel leg : LegEntity.pieces(LegEntity.on(machine))) {
            counted.add(leg.getUniqueId());
        }

        ArrayDeque<SubLevel> frontier = new ArrayDeque<>(List.of(machine));
        // Accumulate in the machine's own frame.
        Quaterniond toLocal = new Quaterniond(machine.logicalPose().orientation()).conjugate();
        while (!frontier.isEmpty() && counted.size() < MAX_TREE) {
            for (BlockEntitySubLevelActor actor : frontier.remove().getPlot().getBlockEntityActors()) {
                if (actor instanceof LegJoint) continue; // leg joints are not load
                UUID id = actor instanceof SwivelBearingBlockEntity sw
                        ? sw.getSubLevelID() : KinematicsLink.childId(actor);
                // A failed add means the sub-level was already seen, so each one is weighed only
                // once and loops through links end.
                if (id == null || !counted.add(id)) continue;
                if (!(container.getSubLevel(id) instanceof ServerSubLevel sub)) continue;
                frontier.add(sub);
                MassData mass = sub.getMassTracker();
                if (mass.isInvalid()) continue; // its children are still searched, but it adds no weight
                Vector3d at = sub.logicalPose().transformPosition(mass.getCenterOfMass(), new Vector3d());
                // Moves the world-space centre into the hull's frame.
                machine.logicalPose().transformPositionInverse(at, at);
                Matrix3d rotation = new Matrix3d().set(
                        new Quaterniond(toLocal).mul(sub.logicalPose().orientation()));
                // R·I·Rᵀ carries the sub-level's inertia tensor into the hull's frame.
                Matrix3d inertia = new Matrix3d(rotation).mul(mass.getInertiaTensor()).mul(new Matrix3d(rotation).transpose());
                load.add(mass.getMass(), at, inertia);
                // Only parts that added weight are listed, so swing spins only those.
                parts.add(sub);
            }
        }
        return load;
    }
}

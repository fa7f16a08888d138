package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Body-graph walks for turrets and conversion of aim directions into a bearing's local angle. */
final class TurretAiming {
    /** Follow dependency links upward to the Synchronizer brain; turret plates can be several bodies above it. */
    static SynchronizerEntity controller(SubLevel start) {
        if (start == null) return null;
        ArrayDeque<SubLevel> queue = new ArrayDeque<>();
        HashSet<UUID> visited = new HashSet<>();
        queue.add(start);
        // Stops after 128 visited bodies so a large graph cannot stall the tick.
        while (!queue.isEmpty() && visited.size() < 128) {
            SubLevel body = queue.remove();
            // The body graph may contain loops; skip bodies already seen.
            if (!visited.add(body.getUniqueId())) continue;
            if (body instanceof ServerSubLevel server) {
                SynchronizerEntity brain = SynchronizerEntity.find(server);
                if (brain != null) return brain;
            }

            // Bearing plates name their parents directly; other actors are resolved through
            // KinematicsLink.
            for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                Iterable<SubLevel> parents = actor instanceof SwivelBearingPlateBlockEntity plate
                        ? plate.sable$getConnectionDependencies() : KinematicsLink.dependencies(actor);
                if (parents == null) continue;
                for (SubLevel parent : parents)
                    if (parent != null && !visited.contains(parent.getUniqueId())) queue.add(parent);
            }
        }
        return null;
    }

    /** Collect the ids of the root body and every body attached below it. */
    static Set<UUID> bodies(ServerSubLevel root) {
        HashSet<UUID> result = new HashSet<>();
        if (root == null) return result;
        ArrayDeque<SubLevel> queue = new ArrayDeque<>();
        queue.add(root);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(root.getLevel());
        // Cap the walk at 128 bodies.
        while (!queue.isEmpty() && result.size() < 128) {
            SubLevel body = queue.remove();
            // add returns false for a body already reached by another path, which also breaks
            // loops.
            if (!result.add(body.getUniqueId())) continue;
            for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                UUID childId = actor instanceof SwivelBearingBlockEntity bearing
                        ? bearing.getSubLevelID()
                        : KinematicsLink.childId(actor);
                if (childId == null) continue;
                SubLevel child = container.getSubLevel(childId);
                if (child != null && !result.contains(child.getUniqueId())) queue.add(child);
            }
        }
        return result;
    }

    /** Whole body graph below one brain: its own descendants plus those of each member module's carrier and bearing. */
    static Set<UUID> controlledBodies(SynchronizerEntity brain) {
        // Overlapping subtrees merge in the set, so each body appears once.
        Set<UUID> result = bodies(brain.subLevel());
        SubLevelContainer container = SubLevelContainer.getContainer(brain.getLevel());
        for (ModuleLinkBehaviour module : ModuleNetwork.members(brain)) {
            SubLevel carrier = Sable.HELPER.getContaining(module.blockEntity);
            if (carrier instanceof ServerSubLevel server) result.addAll(bodies(server));
            if (module.blockEntity instanceof SwivelBearingBlockEntity bearing
                    && bearing.getSubLevelID() != null) {
                SubLevel child = container.getSubLevel(bearing.getSubLevelID());
                if (child instanceof ServerSubLevel server) result.addAll(bodies(server));
            }
        }
        return result;
    }

    private TurretAiming() {}

    /**
     * Project onto the installed bearing axis. A Y axle uses the heading relative to the front; X/Z axles use
     * elevation, with the sign taken from the front reference crossed with up.
     */
    static double angle(Vec3 localDirection, Direction axisFacing, Direction front) {
        // The heading difference is wrapped into [-180, 180). A heading of 170 against a front of
        // -170 gives -20.
        if (axisFacing.getAxis() == Direction.Axis.Y)
            return Mth.wrapDegrees(TurretBearingEntity.heading(localDirection)
                    - TurretBearingEntity.heading(Vec3.atLowerCornerOf(front.getNormal())));

        // Elevation above the horizontal plane. Direction (1, 1, 0) gives 45 degrees.
        double elevation = Math.toDegrees(Math.atan2(localDirection.y,
                Math.hypot(localDirection.x, localDirection.z)));
        Vec3 reference = Vec3.atLowerCornerOf(front.getNormal());
        // When the front lies along the axle, fall back to a fixed horizontal reference.
        if (front.getAxis() == axisFacing.getAxis())
            reference = axisFacing.getAxis() == Direction.Axis.X
                    ? new Vec3(0, 0, -1) : new Vec3(1, 0, 0);
        // Reference (0, 0, -1) crossed with up gives (1, 0, 0), and (1, 0, 0) gives (0, 0, 1). A
        // south front gives (-1, 0, 0), which flips the sign.
        Vec3 cross = reference.cross(new Vec3(0, 1, 0));
        double sign = axisFacing.getAxis() == Direction.Axis.X ? cross.x : cross.z;
        // Limited to 85 degrees either way so the aim never reaches straight up or down.
        return Mth.clamp(elevation * Math.signum(sign), -85.0, 85.0);
    }
}

// Stand-in for Sable's server sub-level: a rigid body with mass, velocities and queued forces.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private final MassData massTracker = new MassData();
    private final RigidBodyHandle handle = new RigidBodyHandle(this);
    private final Map<ForceGroup, QueuedForceGroup> queued = new LinkedHashMap<>();

    public ServerSubLevel(UUID id, ServerLevel level, SubLevelPlot plot) {
        super(id, level, plot);
    }

    @Override public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }

    /** Mass, centre and inertia, refreshed from the plot's blocks. */
    public MassData getMassTracker() {
        getPlot().refresh(massTracker);
        return massTracker;
    }

    public RigidBodyHandle getPhysicsHandle() { return handle; }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return queued.computeIfAbsent(group, g -> new QueuedForceGroup(g, getMassTracker()));
    }

    public Collection<QueuedForceGroup> getQueuedForceGroups() { return queued.values(); }
}

// Stand-in for Sable's forces queued on a sub-level for the next physics step (each already scaled by the step).
package dev.ryanhcode.sable.api.physics.force;

import dev.ryanhcode.sable.api.physics.mass.MassData;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class QueuedForceGroup {
    /** A recorded point force, local frame. */
    public record PointForce(Vector3dc point, Vector3dc force) {}

    private final ForceGroup group;
    private final MassData mass;
    private final ForceTotal total = new ForceTotal();
    private final List<PointForce> recorded = new ArrayList<>();

    public QueuedForceGroup(ForceGroup group, MassData mass) {
        this.group = group;
        this.mass = mass;
    }

    public ForceTotal getForceTotal() { return total; }

    /** The point forces recorded since the last step. */
    public List<PointForce> recorded() { return recorded; }

    public void applyAndRecordPointForce(Vector3dc localPoint, Vector3dc force) {
        total.applyImpulseAtPoint(mass, localPoint, force);
        recorded.add(new PointForce(new Vector3d(localPoint), new Vector3d(force)));
    }

    public void clear() {
        total.clear();
        recorded.clear();
    }
}

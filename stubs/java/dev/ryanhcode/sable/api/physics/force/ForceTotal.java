// Stand-in for Sable's running total of a force group: a linear and an angular impulse in the body's local frame.
package dev.ryanhcode.sable.api.physics.force;

import dev.ryanhcode.sable.api.physics.mass.MassData;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ForceTotal {
    private final Vector3d linear = new Vector3d();
    private final Vector3d angular = new Vector3d();

    /** Adds an impulse at a local point; its torque is taken about the centre of mass. */
    public void applyImpulseAtPoint(MassData mass, Vector3dc localPoint, Vector3dc localImpulse) {
        linear.add(localImpulse);
        angular.add(new Vector3d(localPoint).sub(mass.getCenterOfMass()).cross(localImpulse));
    }

    public Vector3dc linear() { return linear; }
    public Vector3dc angular() { return angular; }

    public void clear() {
        linear.zero();
        angular.zero();
    }
}

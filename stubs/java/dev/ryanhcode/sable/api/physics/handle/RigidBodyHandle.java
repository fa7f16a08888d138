// Stand-in for Sable's handle on a sub-level's rigid body: velocities (world frame) and impulses (local frame).
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel body;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    /** Made once by its sub-level; use {@link #of}. */
    public RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static RigidBodyHandle of(ServerSubLevel body) {
        return body.getPhysicsHandle();
    }

    public boolean isValid() {
        return !body.isRemoved() && !body.getMassTracker().isInvalid();
    }

    public Vector3dc getLinearVelocity() { return linearVelocity; }
    public Vector3dc getAngularVelocity() { return angularVelocity; }
    public Vector3d getLinearVelocity(Vector3d dest) { return dest.set(linearVelocity); }
    public Vector3d getAngularVelocity(Vector3d dest) { return dest.set(angularVelocity); }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        linearVelocity.add(linear);
        angularVelocity.add(angular);
    }

    /** Sets both velocities (world frame). */
    public void setVelocity(Vector3dc linear, Vector3dc angular) {
        linearVelocity.set(linear);
        angularVelocity.set(angular);
    }

    /** Linear impulse in the body's local frame through its centre of mass. */
    public void applyLinearImpulse(Vector3dc localImpulse) {
        MassData mass = body.getMassTracker();
        if (mass.isInvalid()) return;
        linearVelocity.add(body.logicalPose().transformNormal(localImpulse, new Vector3d()).mul(mass.getInverseMass()));
    }

    /** Angular impulse in the body's local frame. */
    public void applyAngularImpulse(Vector3dc localImpulse) {
        MassData mass = body.getMassTracker();
        if (mass.isInvalid()) return;
        Vector3d dw = mass.getInverseInertiaTensor().transform(localImpulse, new Vector3d());
        angularVelocity.add(body.logicalPose().transformNormal(dw));
    }

    /** Impulse at a local point, both in the body's local frame. */
    public void applyImpulseAtPoint(Vector3dc localPoint, Vector3dc localImpulse) {
        applyLinearImpulse(localImpulse);
        applyAngularImpulse(new Vector3d(localPoint).sub(body.getMassTracker().getCenterOfMass()).cross(localImpulse));
    }

    public void applyImpulseAtPoint(Vec3 localPoint, Vec3 localImpulse) {
        applyImpulseAtPoint(new Vector3d(localPoint.x, localPoint.y, localPoint.z), new Vector3d(localImpulse.x, localImpulse.y, localImpulse.z));
    }

    /** Moves the body so its rotation point sits at {@code position}, turned to {@code orientation}. */
    public void teleport(Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation).normalize();
    }
}

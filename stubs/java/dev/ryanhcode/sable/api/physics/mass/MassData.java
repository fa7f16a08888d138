// Stand-in for Sable's mass tracker: mass, centre of mass and inertia of a sub-level, taken from its blocks.
package dev.ryanhcode.sable.api.physics.mass;

import java.util.Collection;

import net.minecraft.core.BlockPos;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassData {
    /** Mass of one block; each block is a unit cube of even density. */
    public static final double BLOCK_MASS = 1.0;

    private double mass;
    private final Vector3d centerOfMass = new Vector3d();
    private final Matrix3d inertia = new Matrix3d().zero();
    private final Matrix3d inverseInertia = new Matrix3d().zero();

    /** Recomputes everything from the block positions (local, plot coordinates). */
    public void recompute(Collection<BlockPos> blocks) {
        mass = blocks.size() * BLOCK_MASS;
        centerOfMass.zero();
        inertia.zero();
        if (blocks.isEmpty()) return;
        for (BlockPos p : blocks) centerOfMass.add(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
        centerOfMass.div(blocks.size());
        double cube = BLOCK_MASS / 6.0;
        for (BlockPos p : blocks) {
            double x = p.getX() + 0.5 - centerOfMass.x, y = p.getY() + 0.5 - centerOfMass.y, z = p.getZ() + 0.5 - centerOfMass.z;
            double r2 = x * x + y * y + z * z;
            inertia.m00 += cube + BLOCK_MASS * (r2 - x * x);
            inertia.m11 += cube + BLOCK_MASS * (r2 - y * y);
            inertia.m22 += cube + BLOCK_MASS * (r2 - z * z);
            inertia.m01 -= BLOCK_MASS * x * y; inertia.m10 -= BLOCK_MASS * x * y;
            inertia.m02 -= BLOCK_MASS * x * z; inertia.m20 -= BLOCK_MASS * x * z;
            inertia.m12 -= BLOCK_MASS * y * z; inertia.m21 -= BLOCK_MASS * y * z;
        }
        inertia.invert(inverseInertia);
    }

    public double getMass() { return mass; }

    public double getInverseMass() { return mass > 0 ? 1.0 / mass : 0.0; }

    /** Local centre of mass. */
    public Vector3dc getCenterOfMass() { return centerOfMass; }

    /** Local inertia tensor about the centre of mass. */
    public Matrix3dc getInertiaTensor() { return inertia; }

    public Matrix3dc getInverseInertiaTensor() { return inverseInertia; }

    public boolean isInvalid() { return !(mass > 0) || !inverseInertia.isFinite(); }

    /** Inverse of the effective mass along {@code normal} at local {@code point}: 1/m + (r×n)·I⁻¹(r×n). */
    public double getInverseNormalMass(Vector3dc point, Vector3dc normal) {
        if (isInvalid()) return 0.0;
        Vector3d rn = new Vector3d(point).sub(centerOfMass).cross(normal);
        return 1.0 / mass + rn.dot(inverseInertia.transform(rn, new Vector3d()));
    }
}

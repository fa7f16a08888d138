// Stand-in for Sable's read-only pose: a position, an orientation and the local point it turns about.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** World position of the rotation point. */
    Vector3dc position();

    Quaterniondc orientation();

    /** Local (plot) point that sits at {@link #position()}. */
    Vector3dc rotationPoint();

    /** Local point to world: orientation * (local - rotationPoint) + position. */
    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        return orientation().transform(dest.set(local).sub(rotationPoint())).add(position());
    }

    default Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        return orientation().transformInverse(dest.set(world).sub(position())).add(rotationPoint());
    }

    default Vector3d transformNormal(Vector3dc local, Vector3d dest) {
        return orientation().transform(dest.set(local));
    }

    default Vector3d transformNormalInverse(Vector3dc world, Vector3d dest) {
        return orientation().transformInverse(dest.set(world));
    }

    default Vector3d transformPosition(Vector3d v) { return transformPosition(v, v); }
    default Vector3d transformPositionInverse(Vector3d v) { return transformPositionInverse(v, v); }
    default Vector3d transformNormal(Vector3d v) { return transformNormal(v, v); }
    default Vector3d transformNormalInverse(Vector3d v) { return transformNormalInverse(v, v); }

    default Vec3 transformPosition(Vec3 v) { return toVec3(transformPosition(toJoml(v))); }
    default Vec3 transformPositionInverse(Vec3 v) { return toVec3(transformPositionInverse(toJoml(v))); }
    default Vec3 transformNormal(Vec3 v) { return toVec3(transformNormal(toJoml(v))); }
    default Vec3 transformNormalInverse(Vec3 v) { return toVec3(transformNormalInverse(toJoml(v))); }

    private static Vector3d toJoml(Vec3 v) { return new Vector3d(v.x, v.y, v.z); }
    private static Vec3 toVec3(Vector3dc v) { return new Vec3(v.x(), v.y(), v.z()); }
}

/*
 * Builds an axis-aligned orthonormal frame from a drill's facing. front is the facing normal, up
 * is world up, or −Z/+Z for up/down facings, and right is up × front. rotation turns the frame
 * into a quaternion for the model, and side picks the direction nearest right.
 */
package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public record LaserFrame(Vec3 right, Vec3 up, Vec3 front) {
    public static LaserFrame of(final BlockState state) {
        final var facing = state.getValue(LaserDrillBlock.FACING);
        final var front = Vec3.atLowerCornerOf(facing.getNormal());
        // For facing UP, up is (0,0,-1), so right = (0,0,-1) × (0,1,0) = (1,0,0).
        final var up = facing.getAxis() == Direction.Axis.Y
                ? new Vec3(0D, 0D, -facing.getAxisDirection().getStep())
                : new Vec3(0D, 1D, 0D);
        return new LaserFrame(up.cross(front), up, front);
    }

    /**
     * The columns map local x, y, z onto right, up and front. setFromNormalized holds because
     * every axis is a unit vector along a world axis.
     */
    public Quaternionf rotation() {
        return new Quaternionf()
                .setFromNormalized(new Matrix3f()
                        .setColumn(0, new Vector3f((float) right.x, (float) right.y, (float) right.z))
                        .setColumn(1, new Vector3f((float) up.x, (float) up.y, (float) up.z))
                        .setColumn(2, new Vector3f((float) front.x, (float) front.y, (float) front.z)));
    }

    public Direction side() {
        return Direction.getNearest(right.x, right.y, right.z);
    }
}

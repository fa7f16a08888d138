/*
 * Builds a right/up/front basis for an Aim Hinge from its block state. It uses that basis to map
 * vectors between hinge-local and world space and to give the matching rotation quaternion. It
 * also rotates the hinge's pixel-box collision shapes into place. Shapes built from a state go
 * through of(state), so the facing, aim and turn properties decide them.
 */
package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Orthonormal local frame of an Aim Hinge. */
public record HingeFrame(Vec3 right, Vec3 up, Vec3 front) {
    public static HingeFrame of(BlockState state) {
        return of(
                state.getValue(TurretBearingBlock.FACING),
                state.getValue(TurretBearingBlock.AIM_FACING),
                state.getValue(AimHingeBlock.TURN));
    }

    /**
     * Up is the face normal. Front starts as the aim direction when the normal is vertical, and as
     * world up otherwise; each turn then spins it a quarter about up. Example: normal UP, aim
     * NORTH, turn 0 gives up (0,1,0), front (0,0,-1) and right = up×front = (-1,0,0).
     */
    public static HingeFrame of(Direction normal, Direction aim, int turn) {
        Vec3 up = Vec3.atLowerCornerOf(normal.getNormal());
        Vec3 front = normal.getAxis() == Direction.Axis.Y
                ? Vec3.atLowerCornerOf(aim.getNormal())
                : new Vec3(0, 1, 0);
        for (int i = 0; i < turn; i++) front = up.cross(front);
        return new HingeFrame(up.cross(front), up, front);
    }

    /**
     * Dot products against the three axes undo transform, as long as the axes stay unit length and
     * mutually perpendicular.
     */
    public Vec3 local(Vec3 world) {
        return new Vec3(world.dot(right), world.dot(up), world.dot(front));
    }

    public Vec3 transform(Vec3 local) {
        return right.scale(local.x).add(up.scale(local.y)).add(front.scale(local.z));
    }

    /**
     * The columns right, up and front send local x, y and z onto those world axes;
     * setFromNormalized expects such an orthonormal matrix.
     */
    public Quaterniond rotation() {
        return new Quaterniond().setFromNormalized(new Matrix3d()
                .setColumn(0, new Vector3d(right.x, right.y, right.z))
                .setColumn(1, new Vector3d(up.x, up.y, up.z))
                .setColumn(2, new Vector3d(front.x, front.y, front.z)));
    }

    /**
     * Box coordinates are in sixteenths of a block. Each corner is centred on the block, rotated
     * with the frame and moved back. Every axis lies along a world axis, so the min and max of the
     * eight corners rebuild the rotated box exactly.
     */
    public static VoxelShape shape(BlockState state, boolean top) {
        double[][] boxes = top
                ? new double[][]{{0, 12, 4, 16, 16, 12}, {5, 4, 4, 11, 12, 12}}
                : new double[][]{{0, 0, 0, 16, 4, 16}, {1, 4, 5, 5, 11, 11},
                        {11, 4, 5, 15, 11, 11}, {0, 6, 6, 1, 11, 10}, {15, 6, 6, 16, 11, 10}};
        HingeFrame frame = of(state);
        VoxelShape shape = Shapes.empty();
        for (double[] b : boxes) {
            // Starting min at 1 and max at 0 works because every rotated corner stays inside the
            // unit block.
            double[] min = {1, 1, 1}, max = {0, 0, 0};
            // Mask bits 1, 2 and 4 choose max or min per axis; for example, mask 5 takes max x,
            // min y and max z.
            for (int mask = 0; mask < 8; mask++) {
                Vec3 world = frame.transform(new Vec3(
                        b[(mask & 1) == 0 ? 0 : 3] / 16 - .5,
                        b[(mask & 2) == 0 ? 1 : 4] / 16 - .5,
                        b[(mask & 4) == 0 ? 2 : 5] / 16 - .5)).add(.5, .5, .5);
                min[0] = Math.min(min[0], world.x); min[1] = Math.min(min[1], world.y); min[2] = Math.min(min[2], world.z);
                max[0] = Math.max(max[0], world.x); max[1] = Math.max(max[1], world.y); max[2] = Math.max(max[2], world.z);
            }
            shape = Shapes.or(shape, Shapes.box(min[0], min[1], min[2], max[0], max[1], max[2]));
        }
        return shape;
    }
}

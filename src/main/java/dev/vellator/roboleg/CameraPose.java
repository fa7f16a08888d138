package dev.vellator.roboleg;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * The shared orientation of the {@link CameraBlock} model and its block shape.
 *
 * <p>The head turns about {@link #PIVOT} in the block's local coordinates, which is
 * transformed through {@link #orient} exactly like the mesh.
 */
final class CameraPose {
    /** The pivot point at which the model rotates relative to the block / mount. */
    static final Vec3 PIVOT = new Vec3(0.5, 0.375, 0.5);

    /**
     * Rotation applied to the block-local camera model so its upward-facing mount
     * appears mounted on the selected world face.
     */
    static Quaternionf mount(Direction facing) {
        // Takes the model's +Y onto the facing. For example, -90° about X sends +Y to -Z (north),
        // and -90° about Z sends it to +X (east).
        return switch (facing) {
            case UP    -> new Quaternionf();
            case DOWN  -> new Quaternionf().rotationX(Mth.PI);
            case NORTH -> new Quaternionf().rotationX(-Mth.HALF_PI);
            case SOUTH -> new Quaternionf().rotationX(Mth.HALF_PI);
            case EAST  -> new Quaternionf().rotationZ(-Mth.HALF_PI);
            case WEST  -> new Quaternionf().rotationZ(Mth.HALF_PI);
        };
    }

    /** The direction the block points along, resolving VIEW's follow-the-mount state. */
    static Direction forward(BlockState state) {
        int view = state.getValue(CameraBlock.VIEW);
        Direction mount = state.getValue(CameraBlock.FACING);
        // Wall mounts look out along the mount. Floor and ceiling mounts default to north.
        return view < 6 ? Direction.values()[view]
                : mount.getAxis().isVertical() ? Direction.NORTH : mount;
    }

    /** The (yaw, pitch) that look along this block's forward direction. */
    static float[] rest(BlockState state) {
        return angles(Vec3.atLowerCornerOf(forward(state).getNormal()),
                state.getValue(CameraBlock.FACING));
    }

    /** The head rotation: yaw about Y, then pitch about X. */
    static Quaternionf head(float yaw, float pitch) {
        // Pitch is applied after yaw, in the yawed frame.
        return new Quaternionf().rotationY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(pitch));
    }

    /** The head rotation turned a further -90 degrees about X onto the model's axes. */
    static Quaternionf modelHead(float yaw, float pitch) {
        // Used for the mesh. CameraEntity.localEye uses plain head for its -Z eye offset.
        return head(yaw, pitch).rotateX(-Mth.HALF_PI);
    }

    /** Rotate a point by a quaternion. */
    static Vec3 rotate(Vec3 point, Quaternionf q) {
        var v = q.transform(new Vector3d(point.x, point.y, point.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** Rotate a point around the block centre, as the block-local model does. */
    static Vec3 orient(Vec3 point, Direction facing) {
        // The same centring the renderer does: translate, mount, translate back.
        return rotate(point.subtract(0.5, 0.5, 0.5), mount(facing)).add(0.5, 0.5, 0.5);
    }

    /** Yaw and pitch, in degrees, of a direction in the mount's frame: -Z is yaw 0. */
    static float[] angles(Vec3 direction, Direction facing) {
        // The conjugate of the unit mount rotation is its inverse, taking the direction into the
        // mount's frame. +X gives yaw -90, which matches head turning -Z.
        Vec3 d = rotate(direction, mount(facing).conjugate());
        return new float[] {(float) Math.toDegrees(Math.atan2(-d.x, -d.z)),
                (float) Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)))};
    }

    /** The block shape: the base and head boxes, each rotated onto the mount face. */
    static VoxelShape shape(Direction facing) {
        VoxelShape result = Shapes.empty();
        // Boxes in pixels, upright: a 12×3×12 base and an 8×8×8 head.
        for (double[] box : new double[][] {{2, 0, 2, 14, 3, 14}, {4, 2, 4, 12, 10, 12}}) {
            double[] lo = {16, 16, 16}, hi = {0, 0, 0};
            // Every corner is rotated and the bounds are taken. Quarter turns about the centre
            // keep the boxes inside the block.
            for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) {
                // Index 0 or 3 picks a box's minimum or maximum on each axis.
                Vec3 p = orient(new Vec3(box[x * 3] / 16, box[1 + y * 3] / 16, box[2 + z * 3] / 16), facing);
                double[] a = {p.x * 16, p.y * 16, p.z * 16};
                for (int i = 0; i < 3; i++) {
                    lo[i] = Math.min(lo[i], a[i]);
                    hi[i] = Math.max(hi[i], a[i]);
                }
            }
            result = Shapes.or(result, Block.box(
                    lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]));
        }
        return result;
    }

    private CameraPose() {}
}

// Stand-in for Minecraft's VoxelShape: a block's shape as a list of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    /**
     * Returns the boxes as they were built, overlaps included, while the real VoxelShape rebuilds
     * merged boxes from its voxel grid.
     */
    public List<AABB> toAabbs() { return boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /** Casts the ray from start to end (world coordinates) through this shape placed at pos; null on a miss. */
    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = end.subtract(start);
        if (delta.lengthSqr() < 1.0E-7) return null;
        Vec3 origin = Vec3.atLowerCornerOf(pos);
        Vec3 from = start.subtract(origin), to = end.subtract(origin);
        for (AABB box : boxes) {
            if (box.contains(from)) {
                return new BlockHitResult(start, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
            }
        }
        double best = Double.MAX_VALUE;
        Direction face = null;
        for (AABB box : boxes) {
            double t = box.clipFraction(from, to);
            if (t <= 0 || t >= best) continue;
            Vec3 hit = from.lerp(to, t);
            best = t;
            face = faceAt(box, hit, delta);
        }
        return face == null ? null : new BlockHitResult(start.lerp(end, best), face, pos, false);
    }

    /** The face of the box that the point lies on and the ray enters through. */
    private static Direction faceAt(AABB box, Vec3 hit, Vec3 delta) {
        double eps = 1.0E-7;
        Direction best = null;
        double bestDist = Double.MAX_VALUE;
        for (Direction d : Direction.values()) {
            double step = d.getAxis().choose(delta.x, delta.y, delta.z) * d.getAxisDirection().getStep();
            if (step > 0) continue;
            double plane = d.getAxisDirection() == Direction.AxisDirection.POSITIVE
                    ? d.getAxis().choose(box.maxX, box.maxY, box.maxZ) : d.getAxis().choose(box.minX, box.minY, box.minZ);
            double dist = Math.abs(d.getAxis().choose(hit.x, hit.y, hit.z) - plane);
            if (dist < bestDist - eps) { bestDist = dist; best = d; }
        }
        return best;
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}

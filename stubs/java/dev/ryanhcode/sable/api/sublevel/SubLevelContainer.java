// Stand-in for Sable's per-level container of sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    protected final Level level;
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final Map<Integer, SubLevel> byPlot = new LinkedHashMap<>();
    private int nextPlot;

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of {@code level}, made on first use; null for no level. */
    public static synchronized SubLevelContainer getContainer(Level level) {
        if (level == null) return null;
        return CONTAINERS.computeIfAbsent(level, l -> l instanceof ServerLevel server ? new ServerSubLevelContainer(server) : new SubLevelContainer(l));
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) getContainer((Level) level);
    }

    /** Every container made so far. */
    static synchronized List<SubLevelContainer> all() {
        return new ArrayList<>(CONTAINERS.values());
    }

    public Level getLevel() { return level; }

    public SubLevel getSubLevel(UUID id) {
        return id == null ? null : subLevels.get(id);
    }

    public Collection<? extends SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    /** The sub-level whose plot holds {@code pos}, or null. */
    public SubLevel getContaining(BlockPos pos) {
        int index = SubLevelPlot.indexAt(pos.getX(), pos.getZ());
        return index < 0 ? null : byPlot.get(index);
    }

    /** Sub-levels whose world bounds meet {@code box}. */
    public Iterable<SubLevel> queryIntersecting(BoundingBox3d box) {
        List<SubLevel> found = new ArrayList<>();
        for (SubLevel sub : subLevels.values())
            if (!sub.isRemoved() && worldBounds(sub).intersects(box)) found.add(sub);
        return found;
    }

    /** World-space box around the plot's blocks as the pose places them. */
    public static BoundingBox3d worldBounds(SubLevel sub) {
        BoundingBox3i b = sub.getPlot().getBoundingBox();
        Pose3d pose = sub.logicalPose();
        Vector3d min = new Vector3d(Double.MAX_VALUE), max = new Vector3d(-Double.MAX_VALUE), corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? b.minX() : b.maxX() + 1, (i & 2) == 0 ? b.minY() : b.maxY() + 1, (i & 4) == 0 ? b.minZ() : b.maxZ() + 1);
            pose.transformPosition(corner);
            min.min(corner);
            max.max(corner);
        }
        return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    /**
     * Sable's ray-cast overwrite: the nearer of {@code worldHit} and the first block each sub-level
     * that the context does not ignore puts in the ray's way. A sub-level's hit is given in its
     * plot's coordinates, as its blocks are there.
     */
    public BlockHitResult clip(ClipContext context, BlockHitResult worldHit) {
        BlockHitResult best = worldHit;
        double nearest = worldHit.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : context.getFrom().distanceToSqr(worldHit.getLocation());
        for (SubLevel sub : List.copyOf(subLevels.values())) {
            if (sub.isRemoved() || context.sable$getSubLevelIgnoring().test(sub)) continue;
            Pose3d pose = sub.logicalPose();
            Vec3 from = pose.transformPositionInverse(context.getFrom()), to = pose.transformPositionInverse(context.getTo());
            for (BlockPos pos : sub.getPlot().getBlocks()) {
                VoxelShape block = context.getBlockShape(level.getBlockState(pos), level, pos);
                VoxelShape fluid = context.getFluidShape(level.getFluidState(pos), level, pos);
                for (BlockHitResult hit : new BlockHitResult[]{block.isEmpty() ? null : block.clip(from, to, pos), fluid.isEmpty() ? null : fluid.clip(from, to, pos)}) {
                    if (hit == null) continue;
                    double distance = from.distanceToSqr(hit.getLocation());
                    if (distance < nearest) {
                        nearest = distance;
                        best = hit;
                    }
                }
            }
        }
        return best;
    }

    /** A new plot for a sub-level of this level. */
    protected SubLevelPlot newPlot() {
        return new SubLevelPlot(level, nextPlot++);
    }

    /** Adds a sub-level (made by this container or mirrored from elsewhere). */
    public void add(SubLevel sub) {
        subLevels.put(sub.getUniqueId(), sub);
        byPlot.put(sub.getPlot().getIndex(), sub);
    }

    public void removeSubLevel(SubLevel sub) {
        sub.markRemoved();
        subLevels.remove(sub.getUniqueId(), sub);
        byPlot.remove(sub.getPlot().getIndex(), sub);
    }

    /** Start of a tick: each pose of the last tick is kept for blending. */
    public void keepLastPoses() {
        for (SubLevel sub : subLevels.values()) sub.lastPose().set(sub.logicalPose());
    }
}

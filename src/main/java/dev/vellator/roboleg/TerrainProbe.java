/*
 * Finds the walkable surface beneath a point for a machine made of several sub-level bodies. The
 * block-only overload scans collision shapes down one column. The machine overload adds one
 * collider clip against other sub-levels and keeps that hit only when it lies above the world
 * surface. Both clip and bodyNear rely on own, which caches for each machine and game tick whether
 * another body belongs to it, using TurretAiming.bodies and ModuleNetwork.rootBody.
 */
package dev.vellator.roboleg;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/** Collision probes that see foreign terrain but ignore the machine's own bodies. */
final class TerrainProbe {
    /**
     * Highest upward-facing collision surface in the column at (x, z) between ceiling and bottom,
     * read directly from block collision shapes; null when none is found.
     */
    static Vec3 surface(BlockGetter level, double x, double z, double ceiling, double bottom) {
        if (!Double.isFinite(ceiling) || !Double.isFinite(bottom) || ceiling < bottom) return null;
        Vec3 best = null;

        // The scan runs down to one cell below floor(bottom), so a top face lying exactly at
        // bottom is still found: bottom 64.0 also scans cell 63, whose top face is at 64.0.
        for (int y = Mth.floor(ceiling); y >= Mth.floor(bottom) - 1; y--) {
            BlockPos pos = new BlockPos(Mth.floor(x), y, Mth.floor(z));
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.empty());
            if (shape.isEmpty()) continue;
            // The ray starts two blocks above the cell so shapes taller than one block, such as a
            // 1.5-high fence, are entered from above, and it ends just below the cell floor.
            BlockHitResult hit = shape.clip(
                    new Vec3(x, y + 2.001, z), new Vec3(x, y - 0.001, z), pos);
            // Only top faces struck from outside the shape count as standing surfaces.
            if (hit == null || hit.isInside() || hit.getDirection() != Direction.UP) continue;
            Vec3 p = hit.getLocation();
            // A face with another collision box directly above it is buried rather than open, so
            // it is skipped.
            if (p.y > ceiling + 1.0E-5 || p.y < bottom || solidAt(level, p.add(0, 0.002, 0))) continue;
            if (best == null || p.y > best.y) best = p;
        }
        return best;
    }

    /**
     * Terrain top beneath a planar point, also considering other sub-levels above the world surface
     * while excluding the machine's own bodies.
     */
    static Vec3 surface(ServerSubLevel machine, double x, double z, double ceiling, double bottom) {
        ServerLevel level = machine.getLevel();
        Vec3 world = surface(level, x, z, ceiling, bottom);
        // With non-finite bounds the first overload has already returned null, and no sub-level
        // clip is tried.
        if (!Double.isFinite(ceiling) || !Double.isFinite(bottom)) return world;

        // Only the span above the world surface is searched, so a sub-level wins only when it
        // stands higher than the terrain.
        double low = world == null ? bottom : Math.max(bottom, world.y);
        // The clip is skipped unless a foreign body overlaps the ray's box.
        if (ceiling <= low || !bodyNear(machine, new Vec3(x, ceiling, z), new Vec3(x, low - 0.01, z)))
            return world;
        BlockHitResult hit = clip(
                machine, new Vec3(x, ceiling, z), new Vec3(x, low - 0.01, z));
        // A hit must be an upward face on a sub-level block, because world blocks were already
        // covered by the column scan.
        if (hit.getType() != HitResult.Type.BLOCK || hit.isInside()
                || hit.getDirection() != Direction.UP
                || Sable.HELPER.getContaining(level, hit.getBlockPos()) == null) return world;

        Vec3 p = hit.getLocation();
        return p.y >= low - 0.01 && p.y <= ceiling + 1.0E-5 ? p : world;
    }

    /** One collider clip that ignores the machine's own bodies; hits on sub-levels are returned in world space. */
    static BlockHitResult clip(SubLevel machine, Vec3 from, Vec3 to) {
        Level level = machine.getLevel();
        ClipContext context = new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        // With no foreign body near, every sub-level is ignored, so the clip sees world blocks
        // only; otherwise only the machine's own bodies are ignored.
        boolean near = bodyNear(machine, from, to);
        ((ClipContextExtension) context).sable$setSubLevelIgnoring(other -> !near || own(machine, other));

        BlockHitResult hit = level.clip(context);
        if (hit.getType() != HitResult.Type.BLOCK) return hit;
        SubLevel struck = Sable.HELPER.getContaining(level, hit.getBlockPos());
        if (struck == null) return hit;

        // Rotate the local face normal by the struck body's pose and project the hit point out to the world.
        Direction side = hit.getDirection();
        Vector3d normal = struck.logicalPose().transformNormal(
                new Vector3d(side.getStepX(), side.getStepY(), side.getStepZ()));
        // The rotated normal snaps to the nearest axis, so a top face tilted 30 degrees still
        // reports UP.
        return new BlockHitResult(Sable.HELPER.projectOutOfSubLevel(level, hit.getLocation()),
                Direction.getNearest(normal.x, normal.y, normal.z), hit.getBlockPos(), hit.isInside());
    }

    private static boolean bodyNear(SubLevel machine, Vec3 from, Vec3 to) {
        SubLevelContainer container = SubLevelContainer.getContainer(machine.getLevel());
        if (container == null) return false;
        // The 0.1 padding gives a vertical ray's zero-width box some volume to intersect.
        BoundingBox3d box = new BoundingBox3d(
                Math.min(from.x, to.x) - 0.1, Math.min(from.y, to.y) - 0.1, Math.min(from.z, to.z) - 0.1,
                Math.max(from.x, to.x) + 0.1, Math.max(from.y, to.y) + 0.1, Math.max(from.z, to.z) + 0.1);
        for (SubLevel other : container.queryIntersecting(box))
            if (!own(machine, other)) return true;
        return false;
    }

    /**
     * Holds the game time the cache was built for, the ids collected below the machine, and one
     * ownership decision per other body.
     */
    private static final class Own {
        long tick = Long.MIN_VALUE;
        Set<UUID> children;
        final Map<UUID, Boolean> known = new HashMap<>();
    }

    /**
     * Weak keys let entries for discarded machines be collected.
     */
    private static final WeakHashMap<SubLevel, Own> OWN = new WeakHashMap<>();

    private static boolean own(SubLevel machine, SubLevel other) {
        if (other == machine) return true;
        if (machine instanceof ServerSubLevel server) {
            Own cache = OWN.computeIfAbsent(machine, m -> new Own());
            long now = server.getLevel().getGameTime();
            // The cache is rebuilt on the first call in each new game tick.
            if (cache.tick != now) {
                cache.tick = now;
                cache.known.clear();
                // A changing synchronised-body graph must not leave old ownership decisions alive.
                cache.children = TurretAiming.bodies(server);
            }
            Boolean known = cache.known.get(other.getUniqueId());
            if (known == null) {
                SubLevel root = ModuleNetwork.rootBody(other);
                // A body counts as the machine's own when it lies below the machine, has no root,
                // or shares the machine's root.
                known = cache.children.contains(other.getUniqueId())
                        || root == null || root == ModuleNetwork.rootBody(machine);
                cache.known.put(other.getUniqueId(), known);
            }
            return known;
        }
        // For a machine that is not a ServerSubLevel, every body counts as its own, so clip
        // ignores all sub-levels and bodyNear is false.
        return true;
    }

    private static boolean solidAt(BlockGetter level, Vec3 point) {
        // The point is converted to block-local coordinates because collision boxes are relative
        // to the block's corner.
        BlockPos pos = BlockPos.containing(point);
        Vec3 local = point.subtract(Vec3.atLowerCornerOf(pos));
        for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.empty()).toAabbs())
            if (box.contains(local)) return true;
        return false;
    }

    private TerrainProbe() {}
}

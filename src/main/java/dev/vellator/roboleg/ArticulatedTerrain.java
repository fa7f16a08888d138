/*
 * Builds a collision model of the leg from the same geometry JSON and scores IK poses by how
 * deeply the posed model sinks into block collision boxes. Every six consecutive faces of a bone
 * are reduced to one bounding cube in model space. A Query fixes where the leg is placed in the
 * world and caches each block's collision boxes by packed position, so one Query can score many
 * poses cheaply. solve() takes the plain IK pose, searches fixed knee offsets if it collides, and
 * bisects back toward the default knee while staying clear. The returned Plan carries the yaw,
 * pose, remaining collision and the sole's miss distance from the target.
 */
package dev.vellator.roboleg;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Scores leg poses against terrain using the bounding boxes of the leg model's cubes.
 */
final class ArticulatedTerrain {

    /**
     * Center and half extents in un-posed bone model space, before any joint rotation.
     */
    record Cube(Vec3 center, Vec3 half) {}
    record Bone(Vec3 pivot, List<Cube> cubes) {}
    /**
     * collision is the summed squared penetration depth, with values under 1e-7 treated as clear;
     * targetError is the in-plane distance from the pose's sole to the foot target.
     */
    record Plan(double yaw, ArticulatedLegIk.Pose pose, double collision, double targetError) {}

    /**
     * Loaded once at class initialisation from the classpath rather than the resource manager; a
     * failure surfaces as ExceptionInInitializerError wrapping the IllegalStateException.
     */
    private static final List<Bone> BONES = load();

    private static List<Bone> load() {
        final var bones = new ArrayList<Bone>();
        try (final var reader = new InputStreamReader(
            ArticulatedTerrain.class.getResourceAsStream(
                "/assets/roboleg/geometry/articulated_leg.json"), StandardCharsets.UTF_8)) {
            for (final var element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("bones")) {
                final var object = element.getAsJsonObject();
                final var faces = object.getAsJsonArray("faces");
                final var cubes = new ArrayList<Cube>();
                // Assumes the face count is a multiple of six and that each six consecutive faces
                // outline one cube. Faces spanning x 0 to 2, y 1 to 3 and z -1 to 1 give center
                // (1, 2, 0) and half extents (1, 1, 1).
                for (var first = 0; first < faces.size(); first += 6) {
                    // The ±1e9 seeds are replaced by the first vertex read.
                    var minX = 1.0E9;
                    var minY = 1.0E9;
                    var minZ = 1.0E9;
                    var maxX = -1.0E9;
                    var maxY = -1.0E9;
                    var maxZ = -1.0E9;
                    for (var face = 0; face < 6; face++) {
                        for (final var vertexElement : faces.get(first + face).getAsJsonObject()
                            .getAsJsonArray("vertices")) {
                            final var vertex = point(vertexElement);
                            minX = Math.min(minX, vertex.x);
                            minY = Math.min(minY, vertex.y);
                            minZ = Math.min(minZ, vertex.z);
                            maxX = Math.max(maxX, vertex.x);
                            maxY = Math.max(maxY, vertex.y);
                            maxZ = Math.max(maxZ, vertex.z);
                        }
                    }
                    cubes.add(new Cube(new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0),
                        new Vec3((maxX - minX) / 2.0, (maxY - minY) / 2.0, (maxZ - minZ) / 2.0)));
                }
                bones.add(new Bone(point(object.get("pivot")), cubes));
            }
        } catch (final Exception exception) {
            throw new IllegalStateException("Unable to load articulated collision geometry", exception);
        }
        return List.copyOf(bones);
    }

    private static Vec3 point(final JsonElement element) {
        final var array = element.getAsJsonArray();
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    /** Scores poses for one root placement; terrain boxes are fetched lazily and cached per block. */
    static final class Query {
        /**
         * The placement transform is applied in the order origin translation, then rotation, then
         * root offset, then yaw, matching the renderer's chain.
         */
        final Vec3 root;
        final Vec3 origin;
        final Quaterniondc rotation;
        final Function<BlockPos, List<AABB>> boxes;
        /**
         * Cache keyed by BlockPos.asLong and never cleared, so a Query reflects terrain as it was
         * when each block was first fetched.
         */
        final Map<Long, List<AABB>> terrain = new HashMap<>();

        /**
         * Block collision shapes come in block-local coordinates and are moved by the position
         * into world coordinates; an empty CollisionContext is used because no entity is involved.
         */
        Query(final Level level, final Vec3 root, final Vec3 origin,
                final Quaterniondc rotation) {
            this(root, origin, rotation, position -> {
                final var boxes = new ArrayList<AABB>();
                for (final var box : level.getBlockState(position)
                    .getCollisionShape(level, position, CollisionContext.empty())
                    .toAabbs()) {
                    boxes.add(box.move(position));
                }
                return boxes;
            });
        }

        /**
         * Accepts any box supplier, so scoring can run without a Level.
         */
        Query(final Vec3 root, final Vec3 origin, final Quaterniondc rotation,
                final Function<BlockPos, List<AABB>> boxes) {
            this.root = root;
            this.origin = origin;
            this.rotation = rotation;
            this.boxes = boxes;
        }

        /**
         * Poses each bone the same way the renderer does, then adds depth squared for every cube
         * overlapping every block box near it. A result of 0 means no pair penetrates past the
         * 0.008 tolerance in overlap().
         */
        double collision(final double yaw, final ArticulatedLegIk.Pose joints) {
            final var model = new Matrix4d()
                .translation(origin.x, origin.y, origin.z)
                .rotate(rotation)
                .translate(root.x, root.y, root.z)
                .rotateY(yaw);
            var loss = 0.0;
            for (var bone = 0; bone < BONES.size(); bone++) {
                final var part = BONES.get(bone);
                final var pivot = part.pivot;
                if (bone > 0) {
                    model.translate(pivot.x, pivot.y, pivot.z)
                        .rotateZ(joints.angle(bone))
                        .translate(-pivot.x, -pivot.y, -pivot.z);
                }
                // The transform for bone 0 is still set up, but its cubes are never scored.
                if (bone == 0) {
                    continue;
                }
                // World directions of the bone's local axes after all rotations; the matrix holds
                // only translations and rotations, so these stay unit length.
                final var axes = new Vector3d[] {
                    model.transformDirection(new Vector3d(1, 0, 0)),
                    model.transformDirection(new Vector3d(0, 1, 0)),
                    model.transformDirection(new Vector3d(0, 0, 1)),
                };
                for (final var cube : part.cubes) {
                    final var center = model.transformPosition(new Vector3d(
                        cube.center.x, cube.center.y, cube.center.z));
                    final var half = cube.half;
                    // Half extents of the world-aligned box that encloses the rotated cube. A cube
                    // with half (0.5, 0.1, 0.1) turned 90° about Z gives radiusX 0.1 and radiusY
                    // 0.5.
                    final var radiusX = Math.abs(axes[0].x) * half.x
                        + Math.abs(axes[1].x) * half.y + Math.abs(axes[2].x) * half.z;
                    final var radiusY = Math.abs(axes[0].y) * half.x
                        + Math.abs(axes[1].y) * half.y + Math.abs(axes[2].y) * half.z;
                    final var radiusZ = Math.abs(axes[0].z) * half.x
                        + Math.abs(axes[1].z) * half.y + Math.abs(axes[2].z) * half.z;
                    // Visits every block cell touched by that enclosing box, with inclusive bounds
                    // on both ends.
                    for (var x = (int) Math.floor(center.x - radiusX);
                         x <= Math.floor(center.x + radiusX); x++) {
                        for (var y = (int) Math.floor(center.y - radiusY);
                             y <= Math.floor(center.y + radiusY); y++) {
                            for (var z = (int) Math.floor(center.z - radiusZ);
                                 z <= Math.floor(center.z + radiusZ); z++) {
                                final var position = new BlockPos(x, y, z);
                                for (final var box : terrain.computeIfAbsent(position.asLong(),
                                    ignored -> boxes.apply(position))) {
                                    final var depth = overlap(center, axes, half, box);
                                    // Squaring makes one deep penetration outweigh several shallow
                                    // ones.
                                    loss += depth * depth;
                                }
                            }
                        }
                    }
                }
            }
            return loss;
        }
    }

    /**
     * Separating-axis penetration depth of an oriented box into an AABB; zero when some axis
     * leaves an overlap of at most 0.008.
     */
    static double overlap(final Vector3d center, final Vector3d[] axes,
            final Vec3 half, final AABB block) {
        // Offset from the cube center to the block box's center; the box is described by that
        // center and its half extents.
        final var delta = new Vector3d(
            (block.minX + block.maxX) / 2.0 - center.x,
            (block.minY + block.maxY) / 2.0 - center.y,
            (block.minZ + block.maxZ) / 2.0 - center.z);
        final var boxX = (block.maxX - block.minX) / 2.0;
        final var boxY = (block.maxY - block.minY) / 2.0;
        final var boxZ = (block.maxZ - block.minZ) / 2.0;
        var shortestSeparation = 1.0E9;
        // Fifteen separating-axis candidates: three cube axes, three world axes and their nine
        // cross products.
        final var candidates = new ArrayList<Vector3d>(15);
        final var world = new Vector3d[] {
            new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)
        };
        Collections.addAll(candidates, axes);
        Collections.addAll(candidates, world);
        for (final var modelAxis : axes) {
            for (final var worldAxis : world) {
                candidates.add(new Vector3d(modelAxis).cross(worldAxis));
            }
        }
        for (final var axis : candidates) {
            final var length = axis.length();
            // A cross product of near-parallel axes is almost zero and gives no usable direction,
            // so it is skipped.
            if (length < 1.0E-8) {
                continue;
            }
            axis.div(length);
            final var modelRadius = half.x * Math.abs(axis.dot(axes[0]))
                + half.y * Math.abs(axis.dot(axes[1])) + half.z * Math.abs(axis.dot(axes[2]));
            final var blockRadius = boxX * Math.abs(axis.x) + boxY * Math.abs(axis.y) + boxZ * Math.abs(axis.z);
            // Projected overlap along this axis. For cube radius 0.3, block radius 0.5 and centers
            // 0.6 apart, the overlap is 0.2.
            final var separation = modelRadius + blockRadius - Math.abs(delta.dot(axis));
            // One axis with overlap of 0.008 or less ends the test with zero, so resting contact
            // within that tolerance costs nothing.
            if (separation <= 0.008) {
                return 0.0;
            }
            shortestSeparation = Math.min(shortestSeparation, separation);
        }
        // The smallest overlap over all tested axes is the depth reported.
        return shortestSeparation;
    }

    /**
     * Solves the leg for the foot target, trying other knee angles when the default solution
     * collides with terrain.
     */
    static Plan solve(final Query query, final Vec3 foot, final Vec3 surfaceUp) {
        // Uses the same yaw, reach and roll derivation as the renderer's solve, so plans line up
        // with rendered frames.
        final var delta = foot.subtract(query.root);
        final var yaw = Math.atan2(-delta.z, delta.x);
        final var radius = Math.hypot(delta.x, delta.z);
        final var localUp = surfaceUp.yRot((float) -yaw);
        final var roll = Math.atan2(-localUp.x, localUp.y);
        final var initial = ArticulatedLegIk.solve(radius, delta.y, roll);
        // The default knee is converted to degrees because the four-argument IK solve is given
        // knee angles in degrees here.
        final var defaultKnee = Math.toDegrees(initial.leg2());
        final var collision = query.collision(yaw, initial);
        var pose = initial;
        var residual = collision;
        if (collision > 1.0E-7) {
            // Try knee angles offset from the default solution.
            for (final var kneeOffset : new double[] { 15, 30, 45, 60, 90, 120, -15, -30, -45, -60 }) {
                final var candidate = ArticulatedLegIk.solve(radius, delta.y, roll,
                    defaultKnee + kneeOffset);
                final var candidateCollision = query.collision(yaw, candidate);
                if (candidateCollision < residual - 1.0E-9) {
                    residual = candidateCollision;
                    pose = candidate;
                }
                if (residual < 1.0E-7) {
                    break;
                }
            }
        }
        // Runs only when the default pose collided and the search found a clear one. Each of the
        // five steps halves the gap between the blocked and clear angles, ending within 1/32 of
        // the original gap: default 40° and clear 70° give a first midpoint of 55°, and the result
        // settles within about 0.94° of the blocking boundary.
        if (residual < 1.0E-7 && collision > 1.0E-7) {
            // Bisect back toward the default knee angle while staying clear of terrain.
            var blocked = defaultKnee;
            var clear = Math.toDegrees(pose.leg2());
            for (var i = 0; i < 5; i++) {
                final var mid = (blocked + clear) / 2.0;
                final var candidate = ArticulatedLegIk.solve(radius, delta.y, roll, mid);
                if (query.collision(yaw, candidate) < 1.0E-7) {
                    clear = mid;
                    pose = candidate;
                } else {
                    blocked = mid;
                }
            }
        }
        // Measures the sole's distance from the target in the leg plane, which shows how far a
        // knee-forced pose misses the foot target.
        final var sole = pose.sole();
        return new Plan(yaw, pose, residual, Math.hypot(sole.x() - radius, sole.y() - delta.y));
    }

    private ArticulatedTerrain() {}
}

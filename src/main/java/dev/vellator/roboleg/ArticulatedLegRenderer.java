/*
 * Loads the leg's quad mesh from a JSON resource into a chain of bones, works out joint angles for
 * the current foot target on each frame, and draws the bones with those angles. frame() starts
 * from the interpolated and limited foot position and expresses world up in the containing
 * sub-level's coordinates when there is one. It then runs the IK for that foot. When the leg sits
 * in a client sub-level and is not retracted, it first lifts the foot until the sole corners clear
 * the surface, then takes a terrain-avoiding plan from ArticulatedTerrain and retries with raised
 * targets while that plan still collides. render() turns the frame into one yaw plus a Z rotation
 * per bone, drawing textured faces in one pass and copycat faces in a second pass.
 */
package dev.vellator.roboleg;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class ArticulatedLegRenderer {

    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("roboleg", "textures/entity/articulated_leg.png");

    /**
     * One quad: four model-space corners with a UV pair per corner, a single normal shared by all
     * corners, and whether CopycatVisuals marked it for the copycat pass.
     */
    private record Face(Vec3[] vertices, float[][] uv, Vec3 normal, boolean copycat) {}
    /**
     * Faces are kept in un-posed model coordinates rather than relative to the pivot, so posing
     * rotates them about the pivot in place.
     */
    private record Bone(Vec3 pivot, List<Face> faces) {}

    private final List<Bone> bones = new ArrayList<>();
    /**
     * Bottom corners of bone 4 relative to its pivot, filled once by the constructor and used by
     * frame() to keep the sole above the surface.
     */
    private final List<Vec3> soleCorners = new ArrayList<>();

    /**
     * Reads through the client resource manager, so the game's resources must already be loaded; a
     * missing resource, missing key or malformed array is rethrown as IllegalStateException.
     */
    ArticulatedLegRenderer() {
        final var location = ResourceLocation.fromNamespaceAndPath("roboleg",
            "geometry/articulated_leg.json");
        try (final var reader = new InputStreamReader(
            Minecraft.getInstance().getResourceManager().getResourceOrThrow(location).open(),
            StandardCharsets.UTF_8)) {
            for (final var element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("bones")) {
                final var boneObject = element.getAsJsonObject();
                final var faces = new ArrayList<Face>();
                var faceIndex = 0;
                for (final var faceElement : boneObject.getAsJsonArray("faces")) {
                    final var object = faceElement.getAsJsonObject();
                    final var vertices = new Vec3[4];
                    final var uv = new float[4][2];
                    // Only the first four entries of "vertices" and "uv" are read; a face with
                    // fewer entries fails the whole load.
                    for (var corner = 0; corner < 4; corner++) {
                        vertices[corner] = point(object.getAsJsonArray("vertices").get(corner));
                        final var texture = object.getAsJsonArray("uv").get(corner).getAsJsonArray();
                        uv[corner][0] = texture.get(0).getAsFloat();
                        uv[corner][1] = texture.get(1).getAsFloat();
                    }
                    // Every six faces belong to one cube.
                    final var copycat = CopycatVisuals.panel(
                        bones.size(), faceIndex++ / 6, point(object.get("normal")));
                    faces.add(new Face(vertices, uv, point(object.get("normal")), copycat));
                }
                // The order of the bones array is the chain order that render() walks and that
                // frame.pose.angle(index) is indexed by.
                bones.add(new Bone(point(boneObject.get("pivot")), List.copyOf(faces)));
            }
            // Bone index 4 is treated as the foot, so the geometry needs at least five bones.
            final var foot = bones.get(4);
            final var bottom = foot.faces.stream()
                .flatMap(face -> Arrays.stream(face.vertices))
                .mapToDouble(vertex -> vertex.y)
                .min()
                .orElseThrow();
            // Corners within 1e-6 of the lowest y form the sole; distinct() collapses a corner
            // shared by several faces, so a box-shaped foot yields its four bottom corners rather
            // than one copy per face that touches them.
            foot.faces.stream()
                .flatMap(face -> Arrays.stream(face.vertices))
                .filter(vertex -> vertex.y < bottom + 1.0E-6)
                .distinct()
                .map(vertex -> vertex.subtract(foot.pivot))
                .forEach(soleCorners::add);
        } catch (final Exception exception) {
            throw new IllegalStateException("Unable to load articulated leg", exception);
        }
    }

    /**
     * Reads the first three numbers of a JSON array as x, y, z.
     */
    private static Vec3 point(final JsonElement element) {
        final var array = element.getAsJsonArray();
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    /**
     * Yaw is in radians about +Y; the pose holds the in-plane joint angles.
     */
    record Frame(double yaw, ArticulatedLegIk.Pose pose) {}

    /**
     * Yaw uses atan2(-dz, dx) because rotating +X by that angle about Y gives the horizontal
     * root-to-foot direction; for delta (0, y, -2) yaw is π/2. The foot is then solved in that
     * vertical plane with reach hypot(dx, dz) and height dy, and world up is rotated into the
     * plane to give the surface roll, which is 0 for straight up.
     */
    private Frame solve(final LegEntity leg, final Vec3 foot, final Vec3 up) {
        final var root = leg.modelPoint(Vec3.ZERO);
        final var delta = foot.subtract(root);
        final var yaw = Math.atan2(-delta.z, delta.x);
        final var localUp = up.yRot((float) -yaw);
        final var surfaceRoll = Math.atan2(-localUp.x, localUp.y);
        return new Frame(yaw, ArticulatedLegIk.solve(Math.hypot(delta.x, delta.z), delta.y, surfaceRoll));
    }

    Frame frame(final LegEntity leg, final float partialTicks) {
        var foot = leg.limitedDisplayFoot(
            leg.interpolatedFoot(partialTicks), partialTicks);
        var up = new Vec3(0.0, 1.0, 0.0);
        // surfaceUp stays world up; up becomes the same direction expressed in sub-level
        // coordinates, where the foot target and the IK live.
        final var surfaceUp = up;
        final var container = Sable.HELPER.getContaining(leg);
        final var clientSubLevel = container instanceof ClientSubLevel sublevel ? sublevel : null;
        if (clientSubLevel != null) {
            up = clientSubLevel.renderPose(partialTicks)
                .transformNormalInverse(surfaceUp);
        }
        var frame = solve(leg, foot, up);

        final var legOrigin = Vec3.atLowerCornerOf(leg.getBlockPos());
        final var root = leg.modelPoint(Vec3.ZERO);
        // Up to three passes: each pass poses every sole corner into world space, asks
        // clearFootSurface for its support point, and takes the largest depth of any corner below
        // it. Raise starts at 0, so corners already above the surface never lower the foot.
        if (clientSubLevel != null && !leg.retracted()) {
            // Raise the foot until no sole corner sinks below the surface.
            for (var iteration = 0; iteration < 3; iteration++) {
                final var pose = clientSubLevel.renderPose(partialTicks);
                final var ankle = frame.pose.ankle();
                final var roll = frame.pose.footAngle();
                var raise = 0.0;
                final var hip = pose.transformPosition(legOrigin.add(root));
                for (final var corner : soleCorners) {
                    // Rotates the pivot-relative corner by the foot angle in the X-Y plane; with
                    // roll π/2, corner (0.1, 0) becomes (0, 0.1). It is then offset by the ankle,
                    // yawed, and shifted by the root into model space.
                    final var localX = corner.x * Math.cos(roll) - corner.y * Math.sin(roll);
                    final var localY = corner.x * Math.sin(roll) + corner.y * Math.cos(roll);
                    final var model = root.add(new Vec3(
                        ankle.x() + localX, ankle.y() + localY, corner.z).yRot((float) frame.yaw));
                    final var world = pose.transformPosition(legOrigin.add(model));
                    final var support = leg.clearFootSurface(clientSubLevel, hip, world, 0.06);
                    raise = Math.max(raise, support.y - world.y);
                }
                if (raise < 1.0E-5) {
                    break;
                }
                // The raise is measured in world Y, so it is turned into a sub-level offset before
                // being added to the foot target.
                foot = foot.add(pose.transformNormalInverse(surfaceUp.scale(raise)));
                frame = solve(leg, foot, up);
            }
        }

        // Whenever this branch runs it replaces the frame, so the lift loop above affects the
        // result only through the raised foot target.
        if (clientSubLevel != null && !leg.retracted()) {
            final var pose = clientSubLevel.renderPose(partialTicks);
            final var query = new ArticulatedTerrain.Query(clientSubLevel.getLevel(), root,
                pose.transformPosition(legOrigin), pose.orientation());
            var plan = ArticulatedTerrain.solve(query, foot, up);
            frame = new Frame(plan.yaw(), plan.pose());
            // Raises of 0.15 to 1.0 along world up are tried in increasing order. A candidate is
            // kept only if it strictly lowers the collision, the first clear one is returned at
            // once, and if none is clear the lowest-collision plan stands.
            if (plan.collision() > 1.0E-7) {
                for (final var raise : new double[] { 0.15, 0.3, 0.5, 0.75, 1.0 }) {
                    final var raisedFoot = foot.add(pose.transformNormalInverse(surfaceUp.scale(raise)));
                    final var candidate = ArticulatedTerrain.solve(query, raisedFoot, up);
                    if (candidate.collision() < plan.collision()) {
                        plan = candidate;
                        frame = new Frame(plan.yaw(), plan.pose());
                    }
                    if (candidate.collision() < 1.0E-7) {
                        return frame;
                    }
                }
            }
        }
        return frame;
    }

    void render(final LegEntity leg, final float partialTicks, final PoseStack pose,
            final MultiBufferSource buffers, final int packedLight) {
        final var frame = frame(leg, partialTicks);
        final var root = leg.modelPoint(Vec3.ZERO);
        final var copycat = leg.copycat()
            ? new CopycatSurface(leg, buffers, pose, partialTicks) : null;
        // Pass 0 draws textured faces; pass 1 sends copycat-flagged faces to CopycatSurface.
        // Without copycat, all faces go through the textured pass.
        final var passes = copycat == null ? 1 : 2;
        for (var pass = 0; pass < passes; pass++) {
            // The consumer is only read in the pass 0 branch, so it can stay null in pass 1.
            final var consumer = pass == 0 ? buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)) : null;
            // Each pass pushes and pops its own transform, so both passes start from the same base
            // and pose the bones identically.
            pose.pushPose();
            pose.translate(root.x, root.y, root.z);
            pose.mulPose(Axis.YP.rotation((float) frame.yaw));
            for (var index = 0; index < bones.size(); index++) {
                final var bone = bones.get(index);
                // The stack is not pushed per bone, so each bone's rotation stacks on every
                // earlier one and angle(index) acts relative to the previous bone; bone 0 gets
                // only the root offset and yaw.
                if (index > 0) {
                    pose.translate(bone.pivot.x, bone.pivot.y, bone.pivot.z);
                    pose.mulPose(Axis.ZP.rotation((float) frame.pose.angle(index)));
                    pose.translate(-bone.pivot.x, -bone.pivot.y, -bone.pivot.z);
                }
                for (final var face : bone.faces) {
                    if (copycat != null && face.copycat) {
                        if (pass == 1) {
                            copycat.face(face.vertices, face.normal, pose, packedLight);
                        }
                    } else if (pass == 0) {
                        for (var corner = 0; corner < 4; corner++) {
                            final var vertex = face.vertices[corner];
                            final var normal = face.normal;
                            // Color -1 sets all ARGB bits, giving opaque white so the texture
                            // shows unchanged.
                            consumer.addVertex(pose.last(), (float) vertex.x, (float) vertex.y, (float) vertex.z)
                                .setColor(-1).setUv(face.uv[corner][0], face.uv[corner][1])
                                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                                .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
                        }
                    }
                }
            }
            pose.popPose();
        }
    }
}

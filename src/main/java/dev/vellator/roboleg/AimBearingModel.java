/*
 * Loads a model description from a JSON resource in the roboleg namespace into named parts and
 * draws them into vertex buffers. Each part is a pivot plus a list of four-corner faces, and each
 * face has per-corner UVs and one normal. The constructor parses the resource once into a map
 * keyed by part name. render and glow look a part up by that name, rotate the pose about the
 * part's pivot, and emit every face corner. The static orient is applied to the pose beforehand so
 * the whole model follows the block state's FACING and AIM_FACING, and any read or parse failure
 * is rethrown as IllegalStateException.
 */
package dev.vellator.roboleg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the Aim Bearing model, loaded from exported JSON geometry and a
 * block texture, part by part around each part's pivot.
 */
final class AimBearingModel {
    /**
     * Every face is a quad: the constructor fills vertices and uv with exactly four entries in
     * index order, and the normal is stored as the JSON gives it, without normalizing.
     */
    private record Face(Vec3[] vertices, float[][] uv, Vec3 normal) {}
    private record Part(Vec3 pivot, List<Face> faces) {}

    /**
     * Filled only by the constructor; a repeated part name replaces the earlier entry because put
     * overwrites.
     */
    private final Map<String, Part> parts = new HashMap<>();
    private final ResourceLocation texture;

    AimBearingModel() {
        this("aim_bearing");
    }

    AimBearingModel(String geometry) {
        this(geometry, geometry);
    }

    AimBearingModel(String geometry, String texture) {
        // For example, the default name "aim_bearing" resolves to
        // roboleg:textures/block/aim_bearing.png.
        this.texture = ResourceLocation.fromNamespaceAndPath("roboleg", "textures/block/" + texture + ".png");
        // getResourceOrThrow makes a missing geometry file fail inside the try, so it reaches
        // callers wrapped in the IllegalStateException below, and try-with-resources closes the
        // reader on every path.
        try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("roboleg", "geometry/" + geometry + ".json")).open(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement partElement : root.getAsJsonArray("parts")) {
                JsonObject part = partElement.getAsJsonObject();
                List<Face> faces = new ArrayList<>();
                for (JsonElement faceElement : part.getAsJsonArray("faces")) {
                    JsonObject face = faceElement.getAsJsonObject();
                    Vec3[] vertices = new Vec3[4];
                    float[][] uv = new float[4][2];
                    // Only the first four vertex and uv entries are read; a face with fewer than
                    // four makes get throw, which aborts the whole load.
                    for (int i = 0; i < 4; i++) {
                        vertices[i] = point(face.getAsJsonArray("vertices").get(i));
                        JsonArray coordinates = face.getAsJsonArray("uv").get(i).getAsJsonArray();
                        uv[i][0] = coordinates.get(0).getAsFloat();
                        uv[i][1] = coordinates.get(1).getAsFloat();
                    }
                    faces.add(new Face(vertices, uv, point(face.get("normal"))));
                }
                parts.put(part.get("name").getAsString(), new Part(point(part.get("pivot")), faces));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to load Aim Bearing model", exception);
        }
    }

    /**
     * Takes the first three numbers of a JSON array as x, y, z; any further entries are ignored.
     */
    private static Vec3 point(JsonElement element) {
        JsonArray array = element.getAsJsonArray();
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    /**
     * Builds a rotation whose matrix columns are right, up and front, so model +Y maps to the
     * FACING normal and model +Z maps to the AIM_FACING normal. For unit axis normals the dot
     * product is 0 or ±1, so the fallback is taken only when aim is parallel to up; it then picks
     * -Z for an up on the X axis and +X otherwise, and both are perpendicular to up. Because right
     * = up × front, the determinant is +1, which setFromNormalized requires. Example: up (0,1,0)
     * and front (0,0,-1) give right (-1,0,0).
     */
    static void orient(PoseStack pose, BlockState state) {
        Vec3 up = Vec3.atLowerCornerOf(state.getValue(TurretBearingBlock.FACING).getNormal());
        Vec3 front = Vec3.atLowerCornerOf(state.getValue(TurretBearingBlock.AIM_FACING).getNormal());
        if (Math.abs(up.dot(front)) > 0.5D) {
            front = up.x != 0.0D ? new Vec3(0.0D, 0.0D, -1.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 right = up.cross(front);
        Matrix3f basis = new Matrix3f()
                .setColumn(0, new Vector3f((float)right.x, (float)right.y, (float)right.z))
                .setColumn(1, new Vector3f((float)up.x, (float)up.y, (float)up.z))
                .setColumn(2, new Vector3f((float)front.x, (float)front.y, (float)front.z));
        // Translating to the block centre and back makes the rotation turn about the centre rather
        // than the block's corner.
        pose.translate(0.5D, 0.5D, 0.5D);
        pose.mulPose(new Quaternionf().setFromNormalized(basis));
        pose.translate(-0.5D, -0.5D, -0.5D);
    }

    /**
     * Rotates about positive Y.
     */
    void render(String part, float angle, PoseStack pose, MultiBufferSource buffers, int light) {
        render(part, angle, Axis.YP, pose, buffers, light);
    }

    void render(String part, float angle, Axis axis, PoseStack pose, MultiBufferSource buffers, int light) {
        // An unknown part name yields null here, and the pivot access below then throws
        // NullPointerException.
        Part region = parts.get(part);
        pose.pushPose();
        Vec3 pivot = region.pivot;
        // The translate, rotate, translate-back sequence turns the part about its own pivot; the
        // angle is passed to Axis.rotation, which takes radians.
        pose.translate(pivot.x, pivot.y, pivot.z);
        pose.mulPose(axis.rotation(angle));
        pose.translate(-pivot.x, -pivot.y, -pivot.z);
        // entityCutoutNoCull draws both sides of each face.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        for (Face face : region.faces) {
            for (int i = 0; i < 4; i++) {
                Vec3 v = face.vertices[i];
                Vec3 n = face.normal;
                // A colour of -1 is opaque white, so the texture shows unchanged; the normal is
                // transformed by the same pose entry as the vertex.
                out.addVertex(pose.last(), (float)v.x, (float)v.y, (float)v.z).setColor(-1).setUv(face.uv[i][0], face.uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose.last(), (float)n.x, (float)n.y, (float)n.z);
            }
        }
        pose.popPose();
    }

    /**
     * Amounts at or below 0.001 draw nothing. Unlike render, the rotation here is always about Y.
     * Each vertex is pushed 0.003 along its face normal so the overlay sits just in front of the
     * textured face. Red stays 255, green falls from 65 to 0 as amount rises, blue is 12, and
     * alpha is amount × 175; for example, amount 0.5 gives green 32 and alpha 87.
     */
    void glow(String part, float angle, PoseStack pose, MultiBufferSource buffers, float amount) {
        if (amount <= 0.001F) return;
        Part region = parts.get(part);
        Vec3 pivot = region.pivot;
        pose.pushPose();
        pose.translate(pivot.x, pivot.y, pivot.z);
        pose.mulPose(Axis.YP.rotation(angle));
        pose.translate(-pivot.x, -pivot.y, -pivot.z);
        VertexConsumer out = buffers.getBuffer(RenderType.lightning());
        for (Face face : region.faces) {
            for (Vec3 vertex : face.vertices) {
                Vec3 v = vertex.add(face.normal.scale(0.003D));
                // Only position and colour are emitted, matching the vertex format of the
                // lightning render type.
                out.addVertex(pose.last(), (float)v.x, (float)v.y, (float)v.z).setColor(255, (int)(65.0F * (1.0F - amount)), 12, (int)(amount * 175.0F));
            }
        }
        pose.popPose();
    }
}

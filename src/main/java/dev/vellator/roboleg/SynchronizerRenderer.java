/*
 * Draws the synchronizer's block entity from three bone models read as JSON when the renderer is
 * built, and picks one from the block's BOTTOM and WHEEL flags. Each bone has a pivot, a rest
 * angle about X and quads with per-vertex UVs and one normal. A render turns the whole model by
 * the block's facing about the block centre. Then, for each bone, it replays the parent chain and
 * the bone's own rotation on the pose stack and emits the bone's vertices. Animated angles come
 * from the entity's controlPose by channel index, and the shaft angle comes from Create's kinetic
 * renderer helper.
 */
package dev.vellator.roboleg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class SynchronizerRenderer implements BlockEntityRenderer<SynchronizerEntity> {
    /**
     * All three models share one texture.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("roboleg", "textures/block/synchronizer.png");

    /**
     * The parent name "Base" marks a root bone; rest is in degrees about X.
     */
    private record Bone(String name, String parent, Vec3 pivot, float rest, List<Face> faces) {}
    /**
     * Each face is one quad, with four vertices, four UV pairs and a single normal.
     */
    private record Face(Vec3[] vertices, float[][] uv, Vec3 normal) {}

    private final List<Bone> bones = new ArrayList<>();
    private final List<Bone> wheelBones = new ArrayList<>();
    private final List<Bone> bottomBones = new ArrayList<>();

    /**
     * All models load once here; any read or parse failure throws, so the renderer cannot be built
     * without all three files.
     */
    SynchronizerRenderer(BlockEntityRendererProvider.Context context) {
        load("synchronizer", bones);
        load("synchronizer_b", wheelBones);
        load("synchronizer_c", bottomBones);
    }

    private void load(String model, List<Bone> target) {
        // The model file is read as UTF-8 from roboleg:geometry/<model>.json.
        try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager().getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("roboleg", "geometry/" + model + ".json")).open(), StandardCharsets.UTF_8)) {
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("bones")) {
                JsonObject boneJson = entry.getAsJsonObject();
                // Bones named "Base" are dropped with their faces, so that name serves only as the
                // root that other bones point to.
                if (boneJson.get("name").getAsString().equals("Base")) continue;
                List<Face> faces = new ArrayList<>();
                for (JsonElement entryFace : boneJson.getAsJsonArray("faces")) {
                    JsonObject faceJson = entryFace.getAsJsonObject();
                    Vec3[] vertices = new Vec3[4];
                    float[][] uv = new float[4][2];
                    // Only the first four vertices and UVs of a face are read; a face with fewer
                    // fails the whole load.
                    for (int i = 0; i < 4; i++) {
                        vertices[i] = point(faceJson.getAsJsonArray("vertices").get(i));
                        JsonArray uvJson = faceJson.getAsJsonArray("uv").get(i).getAsJsonArray();
                        uv[i][0] = uvJson.get(0).getAsFloat();
                        uv[i][1] = uvJson.get(1).getAsFloat();
                    }
                    faces.add(new Face(vertices, uv, point(faceJson.get("normal"))));
                }
                // A bone with no "parent" becomes a root; "name", "pivot" and "restX" must be
                // present.
                target.add(new Bone(boneJson.get("name").getAsString(), boneJson.has("parent") ? boneJson.get("parent").getAsString() : "Base", point(boneJson.get("pivot")), boneJson.get("restX").getAsFloat(), List.copyOf(faces)));
            }
        } catch (Exception e) { throw new IllegalStateException("Unable to load synchronizer", e); }
    }

    /**
     * Reads the first three numbers of a JSON array as x, y, z.
     */
    private static Vec3 point(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    // Applies the parent chain first, then this bone's animated rotation about its pivot.
    private void apply(Bone bone, List<Bone> model, SynchronizerEntity brain, float partial, PoseStack stack, Direction facing) {
        // Ancestors are applied first, so the root's transform is outermost; the first bone with a
        // matching name is used, and a parent name that matches nothing adds no transform.
        if (!bone.parent.equals("Base")) for (Bone parent : model) if (parent.name.equals(bone.parent)) { apply(parent, model, brain, partial, stack, facing); break; }
        Vec3 p = bone.pivot;
        stack.translate(p.x, p.y, p.z);
        // Joysticks and pedals read pose channels 0 to 3; channel 4 lowers both joysticks, 5
        // drives WheelMid and 6 drives Wheel.
        int joint = switch (bone.name) { case "JoystickLeft" -> 0; case "JoystickRight" -> 1; case "PedalLeft" -> 2; case "PedalRight" -> 3; default -> -1; };
        if (bone.name.equals("Shaft")) {
            boolean bottom = brain.getBlockState().getValue(SynchronizerBlock.BOTTOM);
            // Example: in plain form facing WEST the axis is X with step -1, so the kinetic angle
            // is negated before the Z rotation; in bottom form it spins on Y with no sign change.
            stack.mulPose((bottom ? Axis.YP : Axis.ZP).rotation(KineticBlockEntityRenderer.getAngleForBe(brain, brain.getBlockPos(), bottom ? Direction.Axis.Y : facing.getAxis()) * (bottom ? 1 : facing.getAxisDirection().getStep())));
        } else if (bone.name.equals("WheelMid")) {
            // A pose value of 1 tilts WheelMid 20 degrees past its rest angle.
            stack.mulPose(Axis.XP.rotationDegrees(bone.rest + 20f * brain.controlPose(5, partial)));
        } else if (bone.name.equals("Wheel")) {
            stack.mulPose(Axis.XP.rotationDegrees(bone.rest));
            // The spin follows the rest tilt, so it turns about the tilted Y axis rather than the
            // world's.
            stack.mulPose(Axis.YP.rotationDegrees(45f * brain.controlPose(6, partial)));
        } else if (joint >= 0) {
            // Joysticks swing 12 degrees per unit of pose in bottom form and 30 otherwise, pedals
            // -20; for example, a joystick at 0.5 in plain form sits at rest plus 15 degrees.
            stack.mulPose(Axis.XP.rotationDegrees(bone.rest + (joint < 2 ? (brain.getBlockState().getValue(SynchronizerBlock.BOTTOM) ? 12 : 30) : -20) * brain.controlPose(joint, partial)));
        }
        // The joystick drop of 0.06 per unit of channel 4 is applied after the rotation, in the
        // rotated frame.
        if (joint >= 0 && joint < 2) stack.translate(0, -0.06 * brain.controlPose(4, partial), 0);
        // Moving back by the pivot makes each rotation above turn about the pivot, not the origin.
        stack.translate(-p.x, -p.y, -p.z);
    }

    @Override
    public void render(SynchronizerEntity brain, float partial, PoseStack stack, MultiBufferSource buffers, int light, int overlay) {
        Direction facing = brain.getBlockState().getValue(SynchronizerBlock.FACING);
        // SOUTH needs no turn; NORTH, the default, gets 180 degrees.
        float yaw = switch (facing) { case EAST -> 90f; case SOUTH -> 0f; case WEST -> -90f; default -> 180f; };
        // The yaw turns about the vertical line through the block centre, so the model stays
        // inside its own cell.
        stack.pushPose(); stack.translate(0.5, 0, 0.5); stack.mulPose(Axis.YP.rotationDegrees(yaw)); stack.translate(-0.5, 0, -0.5);
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // The BOTTOM model is chosen over the WHEEL model when both flags are set.
        List<Bone> model = brain.getBlockState().getValue(SynchronizerBlock.BOTTOM) ? bottomBones : brain.getBlockState().getValue(SynchronizerBlock.WHEEL) ? wheelBones : bones;
        for (Bone bone : model) {
            // Each bone gets its own push and pop, so its ancestors' transforms are rebuilt from
            // scratch rather than carried over from the bone drawn before it.
            stack.pushPose(); apply(bone, model, brain, partial, stack, facing);
            for (Face face : bone.faces) for (int i = 0; i < 4; i++) {
                Vec3 v = face.vertices[i], n = face.normal;
                // Positions and normals both pass through the current pose, so lighting follows
                // the animated bone.
                out.addVertex(stack.last(), (float) v.x, (float) v.y, (float) v.z).setColor(-1).setUv(face.uv[i][0], face.uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(stack.last(), (float) n.x, (float) n.y, (float) n.z);
            }
            stack.popPose();
        }
        // Balances the facing push, leaving the caller's stack as it was.
        stack.popPose();
    }
}

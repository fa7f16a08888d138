/*
 * Draws two bone models, a connector and an engine, read from JSON geometry resources when the
 * renderer is built. Each frame they are posed from the block entity's kinetic angle, fan extra
 * angle, visual tilt and nozzle opening. render turns everything by the facing yaw and builds a
 * Pose. draw then emits every bone through transform, which applies the parent chain's pivots and
 * rotations before the bone's own. While the entity is jetting, a translucent air cone built by
 * jet, point and quad is drawn from the HoverEngine bone using a custom position-color render
 * type.
 */
package dev.vellator.roboleg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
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

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Hover visuals: a skeleton posed from bone data. A translucent air jet is drawn
 *  below the engine while jetting. */
final class HoverRenderer implements BlockEntityRenderer<HoverEntity> {

    /**
     * pivot is in pixels (divided by 16 when used) and rest holds Euler angles in degrees. Each
     * face array starts with a normal (floats 0–2), followed by four vertices of x, y, z, u, v, so
     * draw reads 23 floats per face.
     */
    private record Bone(String name, String parent, float[] pivot, float[] rest,
                        List<float[]> faces) {}

    private static final ResourceLocation CONNECTOR = ResourceLocation.fromNamespaceAndPath(
            "roboleg", "textures/block/hover_connector.png");
    private static final ResourceLocation ENGINE = ResourceLocation.fromNamespaceAndPath(
            "roboleg", "textures/block/hover_engine.png");

    /**
     * The models load during construction, so a missing or malformed file makes creating the
     * renderer throw.
     */
    private final List<Bone> connector = load("hover_connector");
    private final List<Bone> engine = load("hover_engine");

    HoverRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Reads roboleg:geometry/<model>.json, keeps bones in file order and treats a JSON null parent
     * as a root. Each bone's face list is copied into an unmodifiable list.
     */
    private static List<Bone> load(String model) {
        List<Bone> bones = new ArrayList<>();
        try (var reader = new InputStreamReader(
                Minecraft.getInstance().getResourceManager()
                        .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("roboleg",
                                "geometry/" + model + ".json")).open(),
                StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                List<float[]> faces = new ArrayList<>();
                for (JsonElement face : bone.getAsJsonArray("faces")) {
                    JsonArray raw = face.getAsJsonArray();
                    float[] data = new float[raw.size()];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = raw.get(i).getAsFloat();
                    }
                    faces.add(data);
                }
                bones.add(new Bone(bone.get("name").getAsString(),
                        bone.get("parent").isJsonNull() ? null : bone.get("parent").getAsString(),
                        floats(bone.getAsJsonArray("pivot")), floats(bone.getAsJsonArray("rest")),
                        List.copyOf(faces)));
            }
        } catch (Exception exception) {
            // Any failure, including a missing resource, a missing key or a short array, is
            // wrapped with the model name.
            throw new IllegalStateException("Unable to load " + model, exception);
        }
        return bones;
    }

    /**
     * Only the first three elements are read; extra ones are ignored, and fewer cause an exception
     * that load wraps.
     */
    private static float[] floats(JsonArray array) {
        return new float[] {
                array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /**
     * At a nozzle value of 1 the nozzle bones are unbent, at 0.5 they bend by -20 degrees, and at
     * 0 by -40 degrees about X.
     */
    private static final float NOZZLE_BEND_DEGREES = 40.0f;

    /**
     * shaft, roll, pitch and fan are radians; nozzle is an opening fraction scaled by
     * NOZZLE_BEND_DEGREES.
     */
    private record Pose(float shaft, float roll, float pitch, float fan, float nozzle) {}

    /**
     * Recursing to the parent first applies the whole root-to-bone chain, so a child inherits
     * every ancestor's rotation. The parent is found by name; a name with no match is treated as a
     * root. Each step rotates about the bone's pivot: translate in, rotate, translate back.
     */
    private static void transform(Bone bone, List<Bone> model, Pose pose, PoseStack stack) {
        if (bone.parent != null) {
            for (Bone parent : model) {
                if (parent.name.equals(bone.parent)) {
                    transform(parent, model, pose, stack);
                    break;
                }
            }
        }
        float[] pivot = bone.pivot;
        stack.translate(pivot[0] / 16.0f, pivot[1] / 16.0f, pivot[2] / 16.0f);
        // Only these four names receive live angles; all other bones get only their rest rotation
        // and, if named Nozzle*, the nozzle bend.
        switch (bone.name) {
            case "Shaft" -> stack.mulPose(Axis.ZP.rotation(pose.shaft));
            case "Mount1" -> stack.mulPose(Axis.ZP.rotation(pose.roll));
            case "HoverEngine" -> stack.mulPose(Axis.XP.rotation(pose.pitch));
            case "Fan" -> stack.mulPose(Axis.YP.rotation(pose.fan));
            default -> {
            }
        }
        float[] rest = bone.rest;
        // The rest rotation applies after the live one, in ZYX order, and is skipped when all
        // three angles are zero.
        if (rest[0] != 0.0f || rest[1] != 0.0f || rest[2] != 0.0f) {
            stack.mulPose(new Quaternionf().rotationZYX((float) Math.toRadians(rest[2]),
                    (float) Math.toRadians(rest[1]), (float) Math.toRadians(rest[0])));
        }
        if (bone.name.startsWith("Nozzle")) {
            stack.mulPose(Axis.XP.rotationDegrees((pose.nozzle - 1.0f) * NOZZLE_BEND_DEGREES));
        }
        stack.translate(-pivot[0] / 16.0f, -pivot[1] / 16.0f, -pivot[2] / 16.0f);
    }

    /**
     * Each bone gets its own push/pop, and its parent chain is reapplied from the yawed model
     * pose, so no bone's transform leaks into the next.
     */
    private static void draw(List<Bone> model, Pose pose, PoseStack stack,
                             VertexConsumer out, int light) {
        for (Bone bone : model) {
            stack.pushPose();
            transform(bone, model, pose, stack);
            for (float[] face : bone.faces) {
                for (int vertex = 0; vertex < 4; vertex++) {
                    // The vertex offsets are 3, 8, 13 and 18. Positions are divided by 16 into
                    // block units, UVs are used as stored, and the face normal is transformed by
                    // the same pose.
                    int offset = 3 + vertex * 5;
                    out.addVertex(stack.last(), face[offset] / 16.0f,
                                    face[offset + 1] / 16.0f, face[offset + 2] / 16.0f)
                            .setColor(0xFFFFFFFF)
                            .setUv(face[offset + 3], face[offset + 4])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(stack.last(), face[0], face[1], face[2]);
                }
            }
            stack.popPose();
        }
    }

    @Override
    public void render(HoverEntity hover, float partial, PoseStack stack,
                       MultiBufferSource buffers, int light, int overlay) {
        // When PodRenderHook.deferred() is true, nothing is drawn on this pass.
        if (PodRenderHook.deferred()) {
            return;
        }
        Direction facing = hover.getBlockState().getValue(HoverBlock.FACING);
        // The model turns by the input yaw plus a half turn.
        float yaw = MountFrame.inputYaw(facing) + 180.0f;
        // The shaft uses Create's kinetic angle about the facing axis, with its sign flipped by
        // MountFrame.shaftSign. The fan adds the entity's extra degrees, converted to radians, to
        // the Y-axis angle.
        float shaft = KineticBlockEntityRenderer.getAngleForBe(hover, hover.getBlockPos(),
                facing.getAxis()) * -MountFrame.shaftSign(facing);
        float fan = KineticBlockEntityRenderer.getAngleForBe(hover, hover.getBlockPos(),
                Direction.Axis.Y) + (float) Math.toRadians(hover.fanExtra(partial));
        // Jet axis from the visual tilt, brought into the yawed model space.
        Vector3f axis = new Vector3f(-hover.visualTiltX(partial), -1.0f,
                -hover.visualTiltZ(partial)).normalize();
        // The conjugate undoes the model yaw, so the world-space jet direction is expressed in the
        // same frame the bones are drawn in.
        axis = new Quaternionf(Axis.YP.rotationDegrees(yaw)).conjugate().transform(axis);
        // With no tilt the axis is (0,-1,0), so roll and pitch are both 0. Ignoring yaw, an axis
        // of (-0.707,-0.707,0) gives roll = atan2(-0.707, 0.707) = -45 degrees.
        float roll = (float) Math.atan2(axis.x, -axis.y);
        // z is clamped to [-1,1] before asin so rounding after normalize cannot yield NaN.
        float pitch = (float) -Math.asin(Math.max(-1.0f, Math.min(1.0f, axis.z)));
        Pose pose = new Pose(shaft, roll, pitch, fan, hover.visualOpen(partial));
        stack.pushPose();
        // The yaw is applied about the block centre.
        stack.translate(0.5, 0.5, 0.5);
        stack.mulPose(Axis.YP.rotationDegrees(yaw));
        stack.translate(-0.5, -0.5, -0.5);
        // Both models share one pose, each with its own cutout texture.
        draw(connector, pose, stack, buffers.getBuffer(RenderType.entityCutout(CONNECTOR)), light);
        draw(engine, pose, stack, buffers.getBuffer(RenderType.entityCutout(ENGINE)), light);
        // The game time is read from the level, so the jet is only drawn when a level is present.
        if (hover.jetting() && hover.getLevel() != null) {
            stack.pushPose();
            // Reapplying the HoverEngine chain makes the jet follow the engine's roll and pitch.
            // The offset that follows places the jet's origin in that frame.
            for (Bone bone : engine) {
                if (bone.name.equals("HoverEngine")) {
                    transform(bone, engine, pose, stack);
                    break;
                }
            }
            stack.translate(0.5f, 0.0f, -0.75f);
            // Power is |speed| / 64, capped at 1: a speed of 32 gives 0.5 and 128 gives 1.
            float power = Math.min(1.0f, Math.abs(hover.getSpeed()) / 64.0f);
            // Adding the low six bits of the packed position (0–63) to the time puts neighbouring
            // jets out of phase.
            long position = hover.getBlockPos().asLong();
            float time = hover.getLevel().getGameTime()
                    + partial
                    + (position & 63L);
            jet(stack, buffers.getBuffer(AirType.AIR), time, power);
            stack.popPose();
        }
        stack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(HoverEntity hover) {
        // Always true, so the renderer is not skipped when its block is outside the view.
        return true;
    }

    /**
     * Extending RenderType gives access to its protected create method and state constants.
     */
    private static final class AirType extends RenderType {
        private AirType() {
            super("roboleg_air", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 1536, false, true, () -> {}, () -> {});
        }

        /**
         * Position-color quads using the lightning shader with translucent blending and a LEQUAL
         * depth test. It writes color only, so the jet leaves the depth buffer untouched.
         */
        static final RenderType AIR = create("roboleg_hover_air",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536,
                false, true,
                CompositeState.builder().setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE).createCompositeState(false));
    }

    /**
     * The jet's length grows from 0.9 at power 0 to 1.5 at full power. First comes a shell of 6
     * bands by 8 sectors whose alpha fades along the length. At full power band 0 gets 34, and
     * band 5 gets 34·(1/6)^1.2 ≈ 3.96, truncated to 3.
     */
    private static void jet(PoseStack stack, VertexConsumer out, double time, float power) {
        double length = 0.9 + 0.6 * power;
        for (int band = 0; band < 6; band++) {
            for (int radial = 0; radial < 8; radial++) {
                double z0 = band / 6.0;
                double z1 = (band + 1) / 6.0;
                double a0 = radial * Math.PI / 4.0;
                double a1 = (radial + 1) * Math.PI / 4.0;
                int alpha = (int) (34.0f * power * Math.pow(1.0 - z0, 1.2));
                quad(out, stack,
                        point(z0, a0, length, time, 1.0), point(z0, a1, length, time, 1.0),
                        point(z1, a1, length, time, 1.0), point(z1, a0, length, time, 1.0),
                        215, 235, 255, alpha);
            }
        }
        // Five sheets 72 degrees apart twist 5.5 rad along the jet and spin with time at
        // 0.15·(0.4+power) rad per tick. They sit at scale 0.92, just inside the shell. Each
        // sheet's half-width is 0.20 at z=0 and shrinks with z0 (about 0.125 on the last segment),
        // and alpha peaks at 95.
        for (int sheet = 0; sheet < 5; sheet++) {
            double offset = sheet * 2 * Math.PI / 5.0;
            for (int segment = 0; segment < 16; segment++) {
                double z0 = segment / 16.0;
                double z1 = (segment + 1) / 16.0;
                double twist = 5.5;
                double a0 = offset + z0 * twist - time * 0.15 * (0.4 + power);
                double a1 = offset + z1 * twist - time * 0.15 * (0.4 + power);
                double w0 = 0.20 * (1.0 - 0.4 * z0);
                int alpha = (int) (95.0f * power * Math.pow(1.0 - z0, 1.4));
                quad(out, stack,
                        point(z0, a0 - w0, length, time, 0.92),
                        point(z0, a0 + w0, length, time, 0.92),
                        point(z1, a1 + w0, length, time, 0.92),
                        point(z1, a1 - w0, length, time, 0.92),
                        240, 248, 255, alpha);
            }
        }
    }

    /**
     * z runs 0 to 1 and maps downward to y = -z·length. The radius grows from 0.32 to 0.92 times
     * scale, with a ±5% ripple that moves with z, time and angle.
     */
    private static float[] point(double z, double angle, double length,
                                 double time, double scale) {
        // Square cross-section: the radius is scaled by max(|cos|,|sin|).
        double radius = (0.32 + 0.6 * Math.pow(z, 0.85)) * scale
                * (1.0 + 0.05 * Math.sin(z * 13.0 - time * 0.6 + angle * 2.0));
        double ux = Math.cos(angle);
        double uy = Math.sin(angle);
        // Dividing by max(|cos|,|sin|) pushes points onto a square. At 45 degrees both components
        // are 0.707, so the point lands on the corner (radius, radius); at 0 degrees it lands at
        // (radius, 0).
        double divisor = Math.max(Math.abs(ux), Math.abs(uy));
        return new float[] {(float) (ux / divisor * radius), (float) (-z * length),
                (float) (uy / divisor * radius)};
    }

    /**
     * Faded quads whose truncated alpha is 0, for example at power 0, are skipped. Every other
     * quad is emitted twice with opposite winding so it shows from both sides.
     */
    private static void quad(VertexConsumer out, PoseStack stack, float[] a, float[] b, float[] c,
                             float[] d, int red, int green, int blue, int alpha) {
        if (alpha <= 0) {
            return;
        }
        float[][][] winding = {{a, b, c, d}, {d, c, b, a}};
        for (float[][] orientation : winding) {
            for (float[] vertex : orientation) {
                out.addVertex(stack.last(), vertex[0], vertex[1], vertex[2])
                        .setColor(red, green, blue, alpha);
            }
        }
    }

}

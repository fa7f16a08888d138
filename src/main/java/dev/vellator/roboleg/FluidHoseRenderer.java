/*
 * Renders a fluid hose block entity. Each instance draws its pump, spun by the kinetic rotation.
 * When the block owns the hose and has a partner, it also draws a flexible tube between the two
 * joints. Joint points, facing normals and side vectors are moved into world space through the
 * containing sub-level's pose. HoseGeometry builds the centerline and frames, HoseDynamics moves
 * them, and everything is then mapped back into the owning block's local frame. Per-hose twist and
 * dynamics are kept in a weak map and reset when the partner endpoint changes, and the pump
 * geometry is read from resources once, at construction.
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

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the rotating pump and, from the end that owns the hose, the hose to its partner.
 * Only the owning end keeps retained hose state.
 */
final class FluidHoseRenderer implements BlockEntityRenderer<FluidHoseEntity> {
    /**
     * Shared by the pump quads and the tube quads, both drawn with an entity cutout no-cull render
     * type.
     */
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("roboleg", "textures/block/fluid_hose.png");
    /**
     * Kept per owning hose between frames. Twist is NaN until the first mesh is built and again
     * after any partner change; otherwise it carries the previous frame's mesh twist into the next
     * build.
     */
    private static final class State {
        UUID partner;
        double twist = Double.NaN;
        final HoseDynamics dynamics = new HoseDynamics();
    }
    /**
     * Pump quads for outlet hoses (pumpDown) and for all others (pumpUp), filled by the
     * constructor and only read afterwards.
     */
    private final List<HoseMidModel.Face> pumpUp = new ArrayList<>(),
        pumpDown = new ArrayList<>();

    /**
     * Loads the faces of the part named Pump from geometry/fluid_hose_<variant>.json. Each face
     * needs at least four vertices, four UV pairs and a normal, and only the first four are used.
     * Any read or parse failure is rethrown as IllegalStateException, which aborts renderer
     * construction.
     */
    private void loadPump(String variant, List<HoseMidModel.Face> faces) {
        try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager()
            .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("roboleg",
                "geometry/fluid_hose_" + variant + ".json")).open(), StandardCharsets.UTF_8)) {
            for (JsonElement part : JsonParser.parseReader(reader).getAsJsonObject()
                .getAsJsonArray("parts"))
            {
                // Other parts in the same file are skipped.
                if (!part.getAsJsonObject().get("name").getAsString().equals("Pump")) continue;
                for (JsonElement entry : part.getAsJsonObject().getAsJsonArray("faces")) {
                    JsonObject f = entry.getAsJsonObject();
                    Vec3[] v = new Vec3[4]; float[][] uv = new float[4][];
                    for (int i = 0; i < 4; i++) {
                        v[i] = point(f.getAsJsonArray("vertices").get(i));
                        JsonArray a = f.getAsJsonArray("uv").get(i).getAsJsonArray();
                        uv[i] = new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat()};
                    }
                    faces.add(new HoseMidModel.Face(v, uv, point(f.get("normal"))));
                }
            }
        } catch (Exception e) { throw new IllegalStateException("Fluid Hose Pump model", e); }
    }

    /**
     * Reads the first three numbers of a JSON array as x, y, z.
     */
    private static Vec3 point(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /**
     * Turns the model's +Y axis onto the facing, so UP needs no rotation. Poses multiply on the
     * right, so vertices get the X turn before the Y turn: for WEST, +Y goes to -Z under the X
     * turn and then to -X under the Y turn.
     */
    static void orient(PoseStack pose, Direction facing) {
        switch (facing) {
            case WEST -> { pose.mulPose(Axis.YP.rotationDegrees(90)); pose.mulPose(Axis.XP.rotationDegrees(-90)); }
            case EAST -> { pose.mulPose(Axis.YP.rotationDegrees(-90)); pose.mulPose(Axis.XP.rotationDegrees(-90)); }
            case NORTH -> pose.mulPose(Axis.XP.rotationDegrees(-90));
            case SOUTH -> pose.mulPose(Axis.XP.rotationDegrees(90));
            case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(180));
            default -> {}
        }
    }

    private void renderPump(FluidHoseEntity hose, float partialTick, PoseStack pose,
        MultiBufferSource buffers, int light)
    {
        Direction facing = hose.facing();
        pose.pushPose();
        // All rotations below happen about the block centre and are undone by the translate back.
        pose.translate(0.5, 0.5, 0.5);
        orient(pose, facing);
        // After orient, local Y lies along the facing axis. Multiplying the kinetic angle by the
        // axis step (+1 or -1) keeps the spin consistent for ends facing either way along that
        // axis.
        pose.mulPose(Axis.YP.rotation(KineticBlockEntityRenderer.getAngleForBe(hose,
            hose.getBlockPos(), facing.getAxis()) * facing.getAxisDirection().getStep()));
        pose.translate(-0.5, -0.5, -0.5);
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Each face is one quad of four vertices; colour -1 sets every channel to 255.
        for (HoseMidModel.Face face : hose.outlet() ? pumpDown : pumpUp) for (int i = 0; i < 4; i++) {
            Vec3 p = face.vertices()[i], n = face.normal();
            out.addVertex(pose.last(), (float) p.x, (float) p.y, (float) p.z).setColor(-1)
                .setUv(face.uv()[i][0], face.uv()[i][1])
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose.last(), (float) n.x, (float) n.y, (float) n.z);
        }
        pose.popPose();
    }
    /**
     * Weak keys let a State be dropped once its block entity is no longer referenced elsewhere.
     */
    private final Map<FluidHoseEntity, State> states = new WeakHashMap<>();
    /**
     * Tube cross-section model that render sweeps along each segment.
     */
    private final HoseMidModel model =
        new HoseMidModel("fluid_hose_mid");

    FluidHoseRenderer(BlockEntityRendererProvider.Context ignored) {
        loadPump("up", pumpUp);
        loadPump("down", pumpDown);
    }
    /**
     * Joint point, the block centre moved JOIN_OFFSET along the facing. Inside a client sub-level
     * it is placed with the interpolated render pose, inside any other sub-level with its logical
     * pose, and otherwise it is left as is.
     */
    private static Vec3 position(FluidHoseEntity hose, float partialTick) {
        Vec3 local = hose.getBlockPos().getCenter().add(
            Vec3.atLowerCornerOf(hose.facing().getNormal()).scale(FluidHoseEntity.JOIN_OFFSET));
        SubLevel container = Sable.HELPER.getContaining(hose);
        if (container instanceof ClientSubLevel body)
            return body.renderPose(partialTick).transformPosition(local);
        return container == null ? local : container.logicalPose().transformPosition(local);
    }
    /**
     * Facing direction in the same space as position, turned but not translated.
     */
    private static Vec3 normal(FluidHoseEntity hose, float partialTick) {
        Vec3 local = Vec3.atLowerCornerOf(hose.facing().getNormal());
        SubLevel container = Sable.HELPER.getContaining(hose);
        if (container instanceof ClientSubLevel body)
            return body.renderPose(partialTick).transformNormal(local);
        return container == null ? local : container.logicalPose().transformNormal(local);
    }
    /**
     * Side vector for the tube frame: +Z for EAST, -Z for WEST and +X for every other facing,
     * transformed the same way as normal.
     */
    private static Vec3 right(FluidHoseEntity hose, float partialTick) {
        Vec3 local = switch (hose.facing()) {
            case EAST -> new Vec3(0, 0, 1); case WEST -> new Vec3(0, 0, -1);
            default -> new Vec3(1, 0, 0);
        };
        SubLevel container = Sable.HELPER.getContaining(hose);
        if (container instanceof ClientSubLevel body)
            return body.renderPose(partialTick).transformNormal(local);
        return container == null ? local : container.logicalPose().transformNormal(local);
    }

    @Override public void render(FluidHoseEntity hose, float partialTick, PoseStack pose,
        MultiBufferSource buffers, int light, int overlay)
    {
        renderPump(hose, partialTick, pose, buffers, light);
        // Only the owning end draws the tube, so each pair is drawn once.
        if (!hose.ownsHose()) return;
        FluidHoseEntity other = hose.partner();
        if (other == null) return;
        Vec3 a = position(hose, partialTick), b = position(other, partialTick);
        double span = a.distanceTo(b);
        // No tube past RANGE, or when the two ends nearly coincide.
        if (span > FluidHoseEntity.RANGE || span < 0.01) return;
        Vec3 an = normal(hose, partialTick), bn = normal(other, partialTick);
        SubLevel container = Sable.HELPER.getContaining(hose);
        Vec3 origin = Vec3.atLowerCornerOf(hose.getBlockPos());
        State state = states.computeIfAbsent(hose, ignored -> new State());
        // A new State has a null partner, so its first frame also takes this branch. A different
        // partner clears the twist and the dynamics.
        if (!other.endpointId().equals(state.partner)) {
            state.partner = other.endpointId(); state.twist = Double.NaN;
            state.dynamics.reset();
        }
        // Both ends are given in world space and the partner's side vector goes in negated. The
        // twist from the previous frame is passed in.
        HoseGeometry.Mesh mesh = HoseGeometry.build(a, an, right(hose, partialTick),
            b, bn, right(other, partialTick).scale(-1), hose.renderSegments(span), state.twist);
        state.twist = mesh.twist();
        Vec3[] points = mesh.points(), rs = mesh.right(), us = mesh.up();
        // Mesh arrays hold one entry per joint, so there is one segment fewer than there are
        // points.
        int segments = points.length - 1;
        // Time in seconds: game ticks plus the partial tick, divided by 20 ticks per second.
        state.dynamics.apply(points, rs, us, (hose.getLevel().getGameTime()
            + partialTick) / 20.0);
        // Undoes the sub-level pose with the same pose that position used, then subtracts the
        // block corner, because the pose stack already sits at the block origin.
        for (int i = 0; i <= segments; i++) {
            if (container instanceof ClientSubLevel body) {
                Pose3dc renderPose = body.renderPose(partialTick);
                points[i] = renderPose.transformPositionInverse(points[i]);
                rs[i] = renderPose.transformNormalInverse(rs[i]);
                us[i] = renderPose.transformNormalInverse(us[i]);
            } else if (container != null) {
                Pose3d xf = container.logicalPose();
                points[i] = xf.transformPositionInverse(points[i]);
                rs[i] = xf.transformNormalInverse(rs[i]);
                us[i] = xf.transformNormalInverse(us[i]);
            }
            points[i] = points[i].subtract(origin);
        }
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        for (int segment = 0; segment < segments; segment++) for (HoseMidModel.Face face : model.sides) {
            for (int i = 0; i < 4; i++) {
                Vec3 m = face.vertices()[i];
                // Model height becomes a share of the segment: with minY 0 and maxY 1, a vertex at
                // y .5 lands halfway between two joints.
                double t = (m.y - model.minY) / (model.maxY - model.minY);
                Vec3 r = rs[segment].lerp(rs[segment + 1], t).normalize(),
                    u = us[segment].lerp(us[segment + 1], t).normalize();
                // The cross-section is centred on x = z = .5, so those coordinates become offsets
                // along the interpolated side and up vectors.
                Vec3 p = points[segment].lerp(points[segment + 1], t)
                    .add(r.scale(m.x - .5)).add(u.scale(m.z - .5));
                // The face normal's x and z are expressed in the same side/up frame, and its y
                // part is dropped.
                Vec3 n = r.scale(face.normal().x).add(u.scale(face.normal().z)).normalize();
                out.addVertex(pose.last(), (float) p.x, (float) p.y, (float) p.z).setColor(-1)
                    .setUv(face.uv()[i][0], face.uv()[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose.last(), (float) n.x, (float) n.y, (float) n.z);
            }
        }
    }
    @Override public AABB getRenderBoundingBox(FluidHoseEntity hose) {
        return hose.getRenderBoundingBox();
    }
    /**
     * The tube can reach well past its block, so it is drawn even when the block is off screen, up
     * to 128 blocks away.
     */
    @Override public boolean shouldRenderOffScreen(FluidHoseEntity hose) { return true; }
    @Override public int getViewDistance() { return 128; }
}

/*
 * Client renderer that draws the hose body from the source endpoint to its partner. Each frame it
 * takes interpolated join positions, normals and right vectors for both ends and has HoseGeometry
 * build a framed centreline. It lets HoseDynamics move that centreline, maps the mesh into this
 * block's local frame, and sweeps each HoseMidModel side face along every segment. Per-hose State
 * keeps twist and dynamics between frames and resets when the partner changes.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class ItemHoseRenderer implements BlockEntityRenderer<ItemHoseEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("roboleg", "textures/block/item_hose_mid.png");

    private static final class State {
        UUID partner;
        /**
         * NaN marks that no twist from an earlier frame exists yet.
         */
        double twist = Double.NaN;
        final HoseDynamics dynamics = new HoseDynamics();
    }

    /**
     * Weak keys let an entry go once its entity is no longer referenced elsewhere.
     */
    private final Map<ItemHoseEntity, State> states = new WeakHashMap<>();
    private final HoseMidModel model = new HoseMidModel();

    ItemHoseRenderer(final BlockEntityRendererProvider.Context context) {
    }

    /**
     * Computes the same join as worldJoin(), but a client sub-level uses its render pose at
     * partialTick, so the hose follows the interpolated motion.
     */
    private static Vec3 position(final ItemHoseEntity hose, final float partialTick) {
        final Vec3 local = hose.getBlockPos().getCenter().add(Vec3.atLowerCornerOf(hose.facing().getNormal()).scale(ItemHoseEntity.JOIN_OFFSET));
        final SubLevel body = Sable.HELPER.getContaining(hose);
        return body instanceof ClientSubLevel clientBody ? clientBody.renderPose(partialTick).transformPosition(local)
                : body == null ? local : body.logicalPose().transformPosition(local);
    }

    private static Vec3 normal(final ItemHoseEntity hose, final float partialTick) {
        final Vec3 normal = Vec3.atLowerCornerOf(hose.facing().getNormal());
        final SubLevel body = Sable.HELPER.getContaining(hose);
        return body instanceof ClientSubLevel clientBody ? clientBody.renderPose(partialTick).transformNormal(normal)
                : body == null ? normal : body.logicalPose().transformNormal(normal);
    }

    /**
     * A reference side vector. It is +X for most facings, but ±Z for east and west, where X would
     * be parallel to the normal.
     */
    private static Vec3 right(final ItemHoseEntity hose, final float partialTick) {
        Vec3 local = switch (hose.facing()) {
            case EAST -> new Vec3(0.0, 0.0, 1.0);
            case WEST -> new Vec3(0.0, 0.0, -1.0);
            default -> new Vec3(1.0, 0.0, 0.0);
        };
        final SubLevel body = Sable.HELPER.getContaining(hose);
        return body instanceof ClientSubLevel clientBody ? clientBody.renderPose(partialTick).transformNormal(local)
                : body == null ? local : body.logicalPose().transformNormal(local);
    }

    @Override
    public void render(final ItemHoseEntity hose, final float partialTick, final PoseStack stack, final MultiBufferSource buffers, final int light, final int overlay) {
        // Only the source end draws, so each link is drawn once.
        if (!hose.isSource()) {
            return;
        }
        final ItemHoseEntity other = hose.partner();
        if (other == null) {
            return;
        }
        final Vec3 a = position(hose, partialTick);
        final Vec3 b = position(other, partialTick);
        final double distance = a.distanceTo(b);
        // Skips links past the range and nearly coincident ends.
        if (distance > ItemHoseEntity.RANGE || distance < 0.01) {
            return;
        }
        final Vec3 an = normal(hose, partialTick);
        final Vec3 bn = normal(other, partialTick);
        final SubLevel body = Sable.HELPER.getContaining(hose);
        final Vec3 origin = Vec3.atLowerCornerOf(hose.getBlockPos());
        final State state = states.computeIfAbsent(hose, key -> new State());
        // A new partner drops the old twist and dynamics.
        if (!other.endpointId().equals(state.partner)) {
            state.partner = other.endpointId();
            state.twist = Double.NaN;
            state.dynamics.reset();
        }
        final HoseGeometry.Mesh mesh = HoseGeometry.build(a, an, right(hose, partialTick), b, bn, right(other, partialTick).scale(-1.0),
                hose.renderSegments(distance), state.twist);
        // Kept for the next frame's build.
        state.twist = mesh.twist();
        final Vec3[] points = mesh.points();
        final Vec3[] right = mesh.right();
        final Vec3[] up = mesh.up();
        // Number of segments; points holds count + 1 entries.
        final int count = points.length - 1;
        // Time in seconds, from game ticks plus the partial tick divided by 20.
        state.dynamics.apply(points, right, up, (hose.getLevel().getGameTime() + partialTick) / 20.0);
        // Bring the mesh back into the block's local frame for rendering.
        for (int i = 0; i <= count; i++) {
            // Uses the inverse of the same pose used in position(), then subtracts the block
            // corner, because rendering is relative to the block origin.
            if (body instanceof ClientSubLevel clientBody) {
                final Pose3dc pose = clientBody.renderPose(partialTick);
                points[i] = pose.transformPositionInverse(points[i]);
                right[i] = pose.transformNormalInverse(right[i]);
                up[i] = pose.transformNormalInverse(up[i]);
            } else if (body != null) {
                final Pose3d pose = body.logicalPose();
                points[i] = pose.transformPositionInverse(points[i]);
                right[i] = pose.transformNormalInverse(right[i]);
                up[i] = pose.transformNormalInverse(up[i]);
            }
            points[i] = points[i].subtract(origin);
        }
        final VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // For each segment, each model face gives a quad. A vertex's model y is scaled to t in
        // 0..1 to blend between the two ends, and its x and z, centred on 0.5, offset it along
        // right and up. A vertex at minY lands at points[i] and one at maxY at points[i + 1].
        for (int i = 0; i < count; i++) {
            for (final HoseMidModel.Face face : model.sides) {
                for (int k = 0; k < 4; k++) {
                    final Vec3 v = face.vertices()[k];
                    final double t = (v.y - model.minY) / (model.maxY - model.minY);
                    final Vec3 r = right[i].lerp(right[i + 1], t).normalize();
                    final Vec3 u = up[i].lerp(up[i + 1], t).normalize();
                    final Vec3 p = points[i].lerp(points[i + 1], t).add(r.scale(v.x - 0.5)).add(u.scale(v.z - 0.5));
                    // The face normal's x and z are mapped into the blended right and up frame.
                    final Vec3 n = r.scale(face.normal().x).add(u.scale(face.normal().z)).normalize();
                    out.addVertex(stack.last(), (float) p.x, (float) p.y, (float) p.z)
                            .setColor(0xffffffff)
                            .setUv(face.uv()[k][0], face.uv()[k][1])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(stack.last(), (float) n.x, (float) n.y, (float) n.z);
                }
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox(final ItemHoseEntity hose) {
        // Uses the entity's curve-based bounds.
        return hose.getRenderBoundingBox();
    }

    @Override
    public boolean shouldRenderOffScreen(final ItemHoseEntity hose) {
        // The hose reaches far outside its block, so culling by the block alone would hide it.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }
}

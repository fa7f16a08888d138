/*
 * Draws the lens glass and its heat glow. Lenses in the client level are drawn each frame by
 * renderWorld from LaserLensEntity.LOADED, while the block entity renderer path draws only lenses
 * flagged virtual. Both paths place a PoseStack at the lens, turn it with orient to the lens
 * facing, and call parts. parts picks the range or expanding models and layers the textured glass,
 * plus two glow passes when the lens is hot. renderWorld also follows lenses on Sable sub-levels
 * by folding their pose into the matrix, and it flushes the glass and glow buffers itself.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class LaserLensRenderer implements BlockEntityRenderer<LaserLensEntity> {

    /**
     * The subclass gives access to RenderType's protected create method and state shard constants,
     * which GLASS is built from.
     */
    private static final class GlassType extends RenderType {

        private GlassType() {
            super("roboleg_lens", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false,
                    true, () -> {
                    }, () -> {
            });
        }

        /**
         * Uses the translucent entity shader on the block atlas with alpha blending and a depth
         * test. It writes colour but not depth, so the glass does not block surfaces drawn behind
         * it afterwards. The sort flag is true so that translucent quads are sorted on upload.
         */
        static final RenderType GLASS = create("roboleg_lens_glass", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, false, true, RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(false));
    }

    public LaserLensRenderer(final BlockEntityRendererProvider.Context context) {
    }

    /**
     * For example, range true with glass true gives roboleg:block/range_lens_glass, and range
     * false with glass false gives roboleg:block/expanding_lens.
     */
    static ResourceLocation modelId(final boolean range, final boolean glass) {
        final var base = range ? "range_lens" : "expanding_lens";
        return ResourceLocation.fromNamespaceAndPath("roboleg", "block/" + base + (glass ? "_glass" : ""));
    }

    static BakedModel model(final boolean range, final boolean glass) {
        return Minecraft.getInstance().getModelManager().getModel(ModelResourceLocation.standalone(modelId(range, glass)));
    }

    /**
     * Turns the model about the block centre. NORTH falls through to the default case with no
     * turn, so the models face NORTH before rotation.
     */
    static void orient(final PoseStack stack, final Direction facing) {
        stack.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> stack.mulPose(Axis.YP.rotationDegrees(180f));
            case EAST -> stack.mulPose(Axis.YP.rotationDegrees(-90f));
            case WEST -> stack.mulPose(Axis.YP.rotationDegrees(90f));
            case UP -> stack.mulPose(Axis.XP.rotationDegrees(90f));
            case DOWN -> stack.mulPose(Axis.XP.rotationDegrees(-90f));
            default -> {
            }
        }
        stack.translate(-0.5, -0.5, -0.5);
    }

    static void parts(
            final boolean range, final float temperature, final PoseStack stack,
            final MultiBufferSource buffers, final int light, final boolean everything
    ) {
        // The opaque body is drawn only when everything is true; both callers in this class pass
        // false, so they draw only glass and glow.
        if (everything) {
            textured(model(range, false), stack, buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)), light, 1f);
        }
        textured(model(range, true), stack, buffers.getBuffer(GlassType.GLASS), light, 0.55f);
        // A cold lens stops after the glass. At a temperature of 0.001 the glow alpha would be
        // (int)(0.001*175)=0 anyway.
        if (temperature <= 0.001f) {
            return;
        }
        final var effect = buffers.getBuffer(LaserBeamRenderer.effect());
        glow(model(range, false), stack, effect, temperature, .45f);
        glow(model(range, true), stack, effect, temperature, 1f);
    }

    private static void textured(
            final BakedModel model, final PoseStack stack, final VertexConsumer effect,
            final int light, final float alpha
    ) {
        // A null side returns the model's unculled quads, and the fixed seed keeps any random
        // model choice the same on every frame. The colour is white, so the texture is unchanged
        // except for alpha.
        for (final var quad : model.getQuads(null, null, RandomSource.create(0), ModelData.EMPTY, null)) {
            effect.putBulkData(stack.last(), quad, 1f, 1f, 1f, alpha, light, OverlayTexture.NO_OVERLAY);
        }
    }

    private static void glow(
            final BakedModel model, final PoseStack stack, final VertexConsumer effect, final float temperature,
            final float intensity
    ) {
        for (final var quad : model.getQuads(null, null, RandomSource.create(0), ModelData.EMPTY, null)) {
            final var vertices = quad.getVertices();
            // The quad's int array holds four vertices of equal stride, and the first three ints
            // of each vertex are position floats, read back here with intBitsToFloat.
            final var size = vertices.length / 4;
            final var normal = quad.getDirection().getNormal();
            for (int i = 0; i < 4; i++) {
                final var offset = i * size;
                // Each vertex is pushed 0.003 outward along the quad's face normal so the glow
                // sits just off the textured surface instead of z-fighting with it. Green falls
                // and alpha rises with heat. At temperature 0.5 and intensity 1, green is
                // (int)32.5=32 and alpha is (int)87.5=87; at temperature 1 and intensity 0.45,
                // green is 0 and alpha is (int)78.75=78.
                effect.addVertex(stack.last(),
                                Float.intBitsToFloat(vertices[offset]) + normal.getX() * 0.003f,
                                Float.intBitsToFloat(vertices[offset + 1]) + normal.getY() * 0.003f,
                                Float.intBitsToFloat(vertices[offset + 2]) + normal.getZ() * 0.003f)
                        .setColor(255, (int) (65f * (1f - temperature)), 12, (int) (temperature * 175f * intensity));
            }
        }
    }

    @Override
    public void render(
            final LaserLensEntity lens, final float partialTick, final PoseStack stack,
            final MultiBufferSource buffers, final int light, final int overlay
    ) {
        // Non-virtual lenses are left to renderWorld, which draws the ones registered in LOADED.
        if (!lens.isVirtual()) {
            return;
        }
        stack.pushPose();
        orient(stack, lens.getBlockState().getValue(LaserLensBlock.FACING));
        // The block's range flag chooses the model pair, and the temperature comes from the drill
        // behind the lens at this partial tick.
        parts(((LaserLensBlock) lens.getBlockState().getBlock()).range, lens.temperature(partialTick), stack, buffers, light, false);
        stack.popPose();
    }

    @SubscribeEvent
    public static void renderWorld(final RenderLevelStageEvent event) {
        final var mc = Minecraft.getInstance();
        // Draws only once per frame, at the AFTER_LEVEL stage, and does nothing when no client
        // level is loaded.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || mc.level == null) {
            return;
        }

        final var partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final var camera = event.getCamera().getPosition();
        final var buffers = mc.renderBuffers().bufferSource();
        var drew = false;
        // Iterates a snapshot, so adds and removals made on other threads during the loop cannot
        // disturb iteration of the synchronized set.
        for (final var lens : List.copyOf(LaserLensEntity.LOADED)) {
            // Skips lenses belonging to another level and any that current() finds stale.
            if (lens.getLevel() != mc.level || !lens.current()) {
                continue;
            }

            final SubLevel body = Sable.HELPER.getContaining(lens);
            var position = Vec3.atLowerCornerOf(lens.getBlockPos());
            // Stays the identity for lenses in the plain world. For a sub-level, its first three
            // columns become the sub-level's transformed axes, and its translation stays zero
            // because the position is applied separately.
            final var pose = new Matrix4f();
            if (body != null) {
                // Carry the sub-level's rotation into the pose so the lens follows its moving body
                final Pose3dc transform = body instanceof ClientSubLevel active ? active.renderPose(partial) : body.logicalPose();
                // A client sub-level is interpolated with renderPose at this partial tick; any
                // other sub-level falls back to logicalPose. The block corner is then carried into
                // world space.
                position = transform.transformPosition(position);
                final var x = transform.transformNormal(new Vec3(1, 0, 0));
                final var y = transform.transformNormal(new Vec3(0, 1, 0));
                final var z = transform.transformNormal(new Vec3(0, 0, 1));
                pose.setColumn(0, new Vector4f((float) x.x, (float) x.y, (float) x.z, 0f));
                pose.setColumn(1, new Vector4f((float) y.x, (float) y.y, (float) y.z, 0f));
                pose.setColumn(2, new Vector4f((float) z.x, (float) z.y, (float) z.z, 0f));
            }
            // Lenses more than 96 blocks from the camera are skipped. The comparison uses squared
            // distances (9216) to avoid a square root.
            if (position.distanceToSqr(camera) > 96.0 * 96.0) {
                continue;
            }

            final var stack = new PoseStack();
            // Starts from the frame's model-view matrix and moves to the lens relative to the
            // camera. It then applies the sub-level rotation about the lens corner, and orient
            // turns the model about the block centre.
            stack.mulPose(event.getModelViewMatrix());
            stack.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
            stack.mulPose(pose);
            orient(stack, lens.getBlockState().getValue(LaserLensBlock.FACING));
            parts(((LaserLensBlock) lens.getBlockState().getBlock()).range, lens.temperature(partial), stack,
                    buffers, LevelRenderer.getLightColor(mc.level, lens.getBlockPos()), false);
            drew = true;
        }

        // The glass and glow buffers are ended here so they are drawn during this stage; the flush
        // is skipped when no lens was drawn.
        if (drew) {
            buffers.endBatch(GlassType.GLASS);
            buffers.endBatch(LaserBeamRenderer.effect());
        }
    }
}

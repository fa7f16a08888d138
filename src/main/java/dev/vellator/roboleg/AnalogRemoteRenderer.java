/*
 * Draws the analog remote from standalone baked models: a static body plus two levers and two
 * pedals. Each moving part is tilted about its own pivot by a pose value from ClientControls. The
 * values are used only when the rendered stack is one of the local player's held stacks and not in
 * a GUI. In first person the whole remote also tilts and lifts by ClientControls' raise amount.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Static body model plus one animated model per remote control. */
final class AnalogRemoteRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Part ordinal is an index for both `remotePose` and MODELS (ordinal + 1), so the order here
     * must match MODELS after "body".
     */
    private enum Part {
        LEFT_LEVER(4, 2, 8, -25),
        RIGHT_LEVER(12, 2, 8, -25),
        LEFT_PEDAL(4, 3, 4, -20),
        RIGHT_PEDAL(12, 3, 4, -20);

        final float x, y, z, degrees;
        Part(float x, float y, float z, float degrees) {
            // Pivots are given in model pixels and stored in block units; LEFT_LEVER's pivot
            // becomes (0.25, 0.125, 0.5).
            this.x = x / 16;
            this.y = y / 16;
            this.z = z / 16;
            this.degrees = degrees;
        }
    }

    static ResourceLocation modelId(String part) {
        return ResourceLocation.fromNamespaceAndPath("roboleg", "item/analog_remote/" + part);
    }

    /**
     * Index 0 is the body; the rest follow Part order.
     */
    static final String[] MODELS = {
        "body", "left_lever", "right_lever", "left_pedal", "right_pedal"
    };

    AnalogRemoteRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override public void renderByItem(
        ItemStack item, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        float partial = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        pose.pushPose();
        boolean left = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        // Both first-person hands share the lift; `side` mirrors the sideways shift so the remote
        // moves toward the center in either hand.
        if (left || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            float raise = ClientControls.remoteRaise(partial);
            float side = left ? -1 : 1;
            // The translations around the rotation make it pivot on the model center (0.5, 0.5,
            // 0.5) instead of its corner.
            pose.translate(.5, .5, .5);
            pose.translate(-.25 * raise * side, .14 * raise, -.14 * raise);
            pose.mulPose(Axis.XP.rotationDegrees(12 * raise));
            pose.translate(-.5, -.5, -.5);
        }

        draw(MODELS[0], pose, out, light, overlay);
        // The stack is matched by identity against the player's hand stacks, so copies in other
        // places are drawn at rest.
        boolean held = context != ItemDisplayContext.GUI && minecraft.player != null
            && (item == minecraft.player.getMainHandItem() || item == minecraft.player.getOffhandItem());
        for (Part part : Part.values()) {
            // The pose value scales the part's maximum tilt; a value of 1 turns a lever -25° and a
            // pedal -20°.
            float value = held ? ClientControls.remotePose(part.ordinal(), partial) : 0;
            pose.pushPose();
            // Translating to the pivot, rotating, then translating back rotates the part about its
            // pivot.
            pose.translate(part.x, part.y, part.z);
            pose.mulPose(Axis.XP.rotationDegrees(part.degrees * value));
            pose.translate(-part.x, -part.y, -part.z);
            draw(MODELS[part.ordinal() + 1], pose, out, light, overlay);
            pose.popPose();
        }
        pose.popPose();
    }

    private static void draw(String part, PoseStack pose, VertexConsumer out, int light, int overlay) {
        BakedModel model = Minecraft.getInstance().getModelManager()
            .getModel(ModelResourceLocation.standalone(modelId(part)));
        // A null side selects the model's general quad list, and the random seed is fixed so the
        // same quads are drawn each frame.
        for (BakedQuad quad : model.getQuads(null, null, RandomSource.create(0), ModelData.EMPTY, null)) {
            out.putBulkData(pose.last(), quad, 1, 1, 1, 1, light, overlay);
        }
    }
}

// Stand-in for Minecraft's BlockRenderDispatcher: a block's model, drawn as its quads into the buffers.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;
    /** Models by block state; a state with none gives the missing model. */
    public final Map<BlockState, BakedModel> blockModels = new HashMap<>();

    public BlockRenderDispatcher(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getBlockModel(BlockState state) {
        return blockModels.getOrDefault(state, modelManager.getMissingModel());
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BakedModel model = getBlockModel(state);
        // Every quad goes untinted (colour 1, 1, 1, 1) to the solid buffer; Minecraft uses the
        // model's own render types, applies block tints and hands entity-shaped blocks to the item
        // renderer.
        VertexConsumer out = buffers.getBuffer(RenderType.solid());
        RandomSource random = RandomSource.create(42);
        for (Direction side : Direction.values())
            for (BakedQuad quad : model.getQuads(state, side, random)) out.putBulkData(poseStack.last(), quad, 1, 1, 1, 1, packedLight, packedOverlay);
        for (BakedQuad quad : model.getQuads(state, null, random)) out.putBulkData(poseStack.last(), quad, 1, 1, 1, 1, packedLight, packedOverlay);
    }
}

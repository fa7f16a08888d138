/*
 * Item renderer shared by the lens block items. It draws whatever LaserLensBlock a BlockItem
 * places, using that block's range and default FACING. It calls LaserLensRenderer.orient and
 * LaserLensRenderer.parts at temperature zero, and wraps both in a push/pop so the caller's pose
 * is left as it was.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws both lens items, body and glass, cold and in the lens block's default facing. It loads
 * nothing when built, since it is built during registration.
 */
final class LaserLensItemRenderer extends BlockEntityWithoutLevelRenderer {
    LaserLensItemRenderer() {
        // Only takes the game's shared block entity dispatcher and entity models, which already
        // exist by the time the renderer is built.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack item, ItemDisplayContext context, PoseStack stack,
                             MultiBufferSource buffers, int light, int overlay) {
        // Items that do not place a LaserLensBlock draw nothing.
        if (!(item.getItem() instanceof BlockItem block) || !(block.getBlock() instanceof LaserLensBlock lens)) return;
        stack.pushPose();
        // Uses the block's default FACING, so the item never depends on how a placed lens is
        // turned.
        LaserLensRenderer.orient(stack, lens.defaultBlockState().getValue(LaserLensBlock.FACING));
        // Temperature 0 skips the glow, and everything adds the body under the glass.
        LaserLensRenderer.parts(lens.range, 0f, stack, buffers, light, true);
        // Balances pushPose, so the orient transform does not leak into the next item drawn.
        stack.popPose();
    }
}

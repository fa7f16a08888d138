/*
 * Draws engine items in hand and in inventories with the models the placed blocks use, picking the
 * model by item type.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Holds one model per drawn kind; any item that is neither the controller nor the intake
 * compressor falls through to the end module model.
 */
final class EngineItemRenderer extends BlockEntityWithoutLevelRenderer {
    private final AimBearingModel controller = new AimBearingModel("engine_controller");
    private final AimBearingModel end = new AimBearingModel("engine_module_end", "engine_module");
    private final AimBearingModel compressor = new AimBearingModel("intake_compressor");

    EngineItemRenderer() {
        // Takes its dispatcher and entity models from the client Minecraft instance, so it can
        // only be built on the client.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack item, ItemDisplayContext context, PoseStack stack,
                             MultiBufferSource buffers, int light, int overlay) {
        if (item.is(RoboLeg.ENGINE_CONTROLLER_ITEM.get())) {
            // The controller is drawn as its base plus the four shaft parts Shaft1 to Shaft4.
            controller.render("Base", 0, stack, buffers, light);
            for (int i = 1; i <= 4; i++) controller.render("Shaft" + i, 0, stack, buffers, light);
        } else if (item.is(RoboLeg.INTAKE_COMPRESSOR_ITEM.get())) {
            IntakeCompressorRenderer.draw(compressor, 0, stack, buffers, light);
        } else {
            EngineRenderer.drawModule(end, 0, false, stack, buffers, light);
        }
    }
}

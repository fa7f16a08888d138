// Stand-in for Minecraft's BlockEntityRendererProvider: makes a renderer from the renderer context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /**
     * Minecraft's context also supplies the block, item and entity renderers and the model set.
     */
    class Context {
        private final BlockEntityRenderDispatcher dispatcher;
        private final Font font;

        public Context(BlockEntityRenderDispatcher dispatcher, Font font) {
            this.dispatcher = dispatcher;
            this.font = font;
        }

        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
            return dispatcher;
        }

        public Font getFont() {
            return font;
        }
    }
}

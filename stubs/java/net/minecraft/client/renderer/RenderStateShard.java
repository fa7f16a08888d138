// Stand-in for Minecraft's RenderStateShard: named pieces of render state; nothing is applied to a GPU.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_entity_translucent");
    protected static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard("rendertype_lightning");
    protected static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    protected static final ShaderStateShard RENDERTYPE_TEXT_SEE_THROUGH_SHADER = new ShaderStateShard("rendertype_text_see_through");
    protected static final ShaderStateShard RENDERTYPE_TRANSLUCENT_MOVING_BLOCK_SHADER = new ShaderStateShard("rendertype_translucent_moving_block");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    protected static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard("lightmap");
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard("overlay");
    protected static final TextureStateShard BLOCK_SHEET_MIPPED = new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, true);

    protected static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shader) {
            // Takes a shader name where Minecraft takes a ShaderInstance supplier, so no shader is
            // bound.
            super("shader[" + shader + "]", () -> {}, () -> {});
        }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    protected static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]", () -> {}, () -> {});
        }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    protected static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    protected static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    protected static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    protected static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are dropped; Minecraft's shard applies them to the texture when its
            // state is set up.
            super("texture[" + texture + "]", () -> {}, () -> {});
        }
    }

    protected static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            // The width only shows in the name; Minecraft sets the line width from it on setup.
            super("line_width[" + width + "]", () -> {}, () -> {});
        }
    }
}

// Stand-in for Minecraft's RenderType: a named vertex format, mode and state set; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> ENTITY_TYPES = new HashMap<>();
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, blocks(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, blocks(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false, blocks(false));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder()
            .setTextureState(BLOCK_SHEET_MIPPED).setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP).createCompositeState(true));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder()
            .setShaderState(RENDERTYPE_LIGHTNING_SHADER).setTransparencyState(LIGHTNING_TRANSPARENCY).createCompositeState(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * Buffer size, affectsCrumbling and sortOnUpload are dropped; Minecraft keeps them and exposes
     * them through bufferSize, affectsCrumbling and sortOnUpload.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    private static CompositeState blocks(boolean mipped) {
        return CompositeState.builder().setTextureState(mipped ? BLOCK_SHEET_MIPPED : new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                .setLightmapState(LIGHTMAP).createCompositeState(true);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static List<RenderType> chunkBufferLayers() {
        return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, true);
    }

    private static RenderType entity(String kind, ResourceLocation texture, boolean noCull) {
        return ENTITY_TYPES.computeIfAbsent(kind + "[" + texture + "]", name -> {
            CompositeState.Builder state = CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false))
                    .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY);
            if (noCull) state.setCullState(NO_CULL);
            return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false, state.createCompositeState(true));
        });
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
        }
    }

    /** The shards of a composite render type, in the order they were set. */
    public static final class CompositeState {
        final List<RenderStateShard> shards;
        private CompositeState(List<RenderStateShard> shards) {
            this.shards = shards;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * Keyed by shard class, so setting a kind twice keeps the last shard in the first
             * one's place; Minecraft's composite state always holds one shard of every kind, with
             * defaults for unset kinds, in a fixed order.
             */
            private final Map<Class<?>, RenderStateShard> shards = new java.util.LinkedHashMap<>();

            private Builder set(RenderStateShard shard) {
                shards.put(shard.getClass(), shard);
                return this;
            }

            public Builder setShaderState(ShaderStateShard shard) {
                return set(shard);
            }

            public Builder setTextureState(TextureStateShard shard) {
                return set(shard);
            }

            public Builder setTransparencyState(TransparencyStateShard shard) {
                return set(shard);
            }

            public Builder setDepthTestState(DepthTestStateShard shard) {
                return set(shard);
            }

            public Builder setCullState(CullStateShard shard) {
                return set(shard);
            }

            public Builder setLightmapState(LightmapStateShard shard) {
                return set(shard);
            }

            public Builder setOverlayState(OverlayStateShard shard) {
                return set(shard);
            }

            public Builder setLineState(LineStateShard shard) {
                return set(shard);
            }

            public Builder setWriteMaskState(WriteMaskStateShard shard) {
                return set(shard);
            }

            /**
             * The outline argument is ignored; Minecraft stores it as the type's outline property.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.copyOf(shards.values()));
            }
        }
    }
}

// Stand-in for Minecraft's MultiBufferSource: hands out a vertex sink per render type.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Counts the vertices given to each render type; endBatch adds them to the drawn totals. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        public final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Every type keeps its own builder until endBatch; Minecraft ends a shared type's
            // batch when another type is requested.
            return pending.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format()));
        }

        public void endBatch() {
            pending.forEach((type, builder) -> drawn.merge(type, builder.vertices(), Integer::sum));
            pending.clear();
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = pending.remove(type);
            if (builder != null) drawn.merge(type, builder.vertices(), Integer::sum);
        }
    }
}

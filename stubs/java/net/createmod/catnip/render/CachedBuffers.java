// Stand-in for Catnip's CachedBuffers: one buffer per partial model and block state.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private static final Map<PartialModel, Map<BlockState, SuperByteBuffer>> PARTIALS = new HashMap<>();

    private CachedBuffers() {}

    /** The model is drawn as one full block box; the renderer is not rebuilt. */
    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return PARTIALS.computeIfAbsent(partial, p -> new HashMap<>())
                .computeIfAbsent(referenceState, s -> new SuperByteBuffer(SuperByteBuffer.box(0, 0, 0, 1, 1, 1)));
    }
}

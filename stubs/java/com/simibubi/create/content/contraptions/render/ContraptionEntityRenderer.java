// Stand-in for Create's ContraptionEntityRenderer: one buffer per render layer with a box for each solid block of the contraption.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

public final class ContraptionEntityRenderer {
    private ContraptionEntityRenderer() {}

    /** Every block is drawn in the solid layer; the other layers are empty. */
    public static SuperByteBuffer getBuffer(Contraption contraption, VirtualRenderWorld renderWorld, RenderType layer) {
        return contraption.getOrCreateClientContraptionLazy().buffers().computeIfAbsent(layer, l -> {
            List<Vector3f> vertices = new ArrayList<>();
            if (l == RenderType.solid())
                renderWorld.getBlocks().forEach((pos, state) -> {
                    if (!state.isAir())
                        vertices.addAll(SuperByteBuffer.box(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1));
                });
            return new SuperByteBuffer(vertices);
        });
    }
}

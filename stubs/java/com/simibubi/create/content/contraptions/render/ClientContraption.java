// Stand-in for Create's ClientContraption: a contraption's render world and its cached buffers.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;

public class ClientContraption {
    private final Contraption contraption;
    private final Map<RenderType, SuperByteBuffer> buffers = new HashMap<>();
    private VirtualRenderWorld renderLevel;

    public ClientContraption(Contraption contraption) { this.contraption = contraption; }

    public VirtualRenderWorld getRenderLevel() {
        if (renderLevel == null) {
            renderLevel = new VirtualRenderWorld();
            contraption.getBlocks().values().forEach(info -> renderLevel.setBlock(info.pos(), info.state()));
        }
        return renderLevel;
    }

    Map<RenderType, SuperByteBuffer> buffers() { return buffers; }
}

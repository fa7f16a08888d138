// Stand-in for Create's Contraption: the blocks a moving structure carries, by position relative to its anchor.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.content.contraptions.render.ClientContraption;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class Contraption {
    protected final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();
    private ClientContraption clientContraption;

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() { return blocks; }

    /** The client-side view of the blocks, made on first use. */
    public ClientContraption getOrCreateClientContraptionLazy() {
        if (clientContraption == null) clientContraption = new ClientContraption(this);
        return clientContraption;
    }
}

// Stand-in for Create's VirtualRenderWorld: the block states a contraption renders, by local position.
package com.simibubi.create.foundation.virtualWorld;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A plain map where Create's VirtualRenderWorld is a whole Level; any position never set reads as
 * air.
 */
public class VirtualRenderWorld {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public void setBlock(BlockPos pos, BlockState state) { blocks.put(pos.immutable(), state); }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    public Map<BlockPos, BlockState> getBlocks() { return blocks; }
}

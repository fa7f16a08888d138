// Stand-in for Minecraft's BlockColors: block tints; no block here registers a colour provider, and a block without one gives -1.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        // Even grass, leaves and water give -1 here; Minecraft registers tints for them.
        return -1;
    }
}

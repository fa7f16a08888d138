// Stand-in for Minecraft's SignalGetter: redstone signals read from the blocks around a position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    Direction[] DIRECTIONS = Direction.values();

    /** The strong signal that the block at pos sends towards direction (its neighbour is on the other side). */
    default int getDirectSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getDirectSignal(this, pos, direction); }

    default int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : DIRECTIONS) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    default boolean hasSignal(BlockPos pos, Direction direction) { return getSignal(pos, direction) > 0; }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : DIRECTIONS) if (hasSignal(pos.relative(d), d)) return true;
        return false;
    }
}

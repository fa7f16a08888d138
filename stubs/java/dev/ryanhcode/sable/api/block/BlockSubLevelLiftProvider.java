// Stand-in for Sable's interface of blocks that give lift (sails), with the normal they push along.
package dev.ryanhcode.sable.api.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface BlockSubLevelLiftProvider {
    Direction sable$getNormal(BlockState state);

    /** A lifting block: where it is, its state and its normal. */
    record LiftProviderContext(BlockPos pos, BlockState state, Vec3 normal) {}
}

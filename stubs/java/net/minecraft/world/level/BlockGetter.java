// Stand-in for Minecraft's BlockGetter: reads block states, block entities and fluids, and casts rays through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Fixed for every getter; in the game each level reports its own height range.
     */
    default int getMinBuildHeight() { return -64; }

    default int getMaxBuildHeight() { return 320; }

    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    /** Walks the block spaces the ray crosses, in order, and returns the first hit of the context's block or fluid shape. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() > 0) {
            int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
            int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
            double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / delta.x;
            double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / delta.y;
            double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / delta.z;
            double tMaxX = tDeltaX * (stepX > 0 ? 1 - Mth.frac(from.x) : Mth.frac(from.x));
            double tMaxY = tDeltaY * (stepY > 0 ? 1 - Mth.frac(from.y) : Mth.frac(from.y));
            double tMaxZ = tDeltaZ * (stepZ > 0 ? 1 - Mth.frac(from.z) : Mth.frac(from.z));
            // A few more steps than the ray's length covers the last partial space.
            int limit = (int) (Math.abs(delta.x) + Math.abs(delta.y) + Math.abs(delta.z)) + 4;
            for (int i = 0; i < limit; i++) {
                BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z));
                if (hit != null) return hit;
                if (tMaxX > 1 && tMaxY > 1 && tMaxZ > 1) break;
                if (tMaxX < tMaxY && tMaxX < tMaxZ) { x += stepX; tMaxX += tDeltaX; }
                else if (tMaxY < tMaxZ) { y += stepY; tMaxY += tDeltaY; }
                else { z += stepZ; tMaxZ += tDeltaZ; }
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        VoxelShape blockShape = context.getBlockShape(state, this, pos);
        BlockHitResult blockHit = blockShape.isEmpty() ? null : blockShape.clip(context.getFrom(), context.getTo(), pos);
        VoxelShape fluidShape = context.getFluidShape(fluid, this, pos);
        BlockHitResult fluidHit = fluidShape.isEmpty() ? null : fluidShape.clip(context.getFrom(), context.getTo(), pos);
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        double b = context.getFrom().distanceToSqr(blockHit.getLocation()), f = context.getFrom().distanceToSqr(fluidHit.getLocation());
        return b <= f ? blockHit : fluidHit;
    }
}

// Stand-in for Sable's plot: the far region of the level where a sub-level's blocks live.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SubLevelPlot {
    /** Plots lie side by side along X from here, each SIZE blocks square, far from the played world. */
    public static final int BASE = 1 << 22, SIZE = 4096;

    private final Level level;
    private final int index;
    private final Set<BlockPos> blocks = new LinkedHashSet<>();
    private boolean dirty = true;

    public SubLevelPlot(Level level, int index) {
        this.level = level;
        this.index = index;
    }

    public int getIndex() { return index; }

    /** The block at the middle of the plot, at height {@code y}. */
    public BlockPos center(int y) { return new BlockPos(BASE + index * SIZE, y, BASE); }

    /** Index of the plot whose region holds {@code pos}, or -1. */
    public static int indexAt(int x, int z) {
        int half = SIZE / 2;
        if (z < BASE - half || z >= BASE + half || x < BASE - half) return -1;
        return Math.floorDiv(x - (BASE - half), SIZE);
    }

    public boolean holds(BlockPos pos) { return indexAt(pos.getX(), pos.getZ()) == index; }

    public void addBlock(BlockPos pos) {
        if (holds(pos) && blocks.add(pos.immutable())) dirty = true;
    }

    /** Positions of the plot's blocks; those turned to air are dropped first. */
    public Set<BlockPos> getBlocks() {
        if (blocks.removeIf(p -> level.getBlockState(p).isAir())) dirty = true;
        return blocks;
    }

    /** Recomputes {@code mass} when the blocks changed since the last call. */
    public void refresh(MassData mass) {
        getBlocks();
        if (dirty) mass.recompute(blocks);
        dirty = false;
    }

    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        for (BlockPos pos : List.copyOf(getBlocks()))
            if (level.getBlockEntity(pos) instanceof BlockEntitySubLevelActor actor) actors.add(actor);
        return actors;
    }

    /** Inclusive block bounds of the plot's blocks; the plot centre alone when it has none. */
    public BoundingBox3i getBoundingBox() {
        Set<BlockPos> all = getBlocks();
        if (all.isEmpty()) {
            BlockPos c = center(0);
            return new BoundingBox3i(c.getX(), c.getY(), c.getZ(), c.getX(), c.getY(), c.getZ());
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : all) {
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
        }
        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

// Stand-in for Simulated's assembly gatherer: collects the blocks joined to a start block, for making a sub-level.
package dev.simulated_team.simulated.util.assembly;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SimAssemblyContraption {
    /** Most blocks one assembly takes. */
    public static final int MAX_BLOCKS = 4096;

    private final Set<BlockPos> blocks = new LinkedHashSet<>();
    private final Set<BlockPos> excluded = new HashSet<>();
    /** Blocks glued to each other beyond plain contact, both ways. */
    private final Map<BlockPos, Set<BlockPos>> glue = new HashMap<>();

    /** {@code anchor} (the bearing that assembles) is never taken. */
    public SimAssemblyContraption(BlockPos anchor) {
        excluded.add(anchor.immutable());
    }

    public Set<BlockPos> getBlocks() { return blocks; }

    /** Gathers every block joined to {@code start}; false when there are more than {@link #MAX_BLOCKS}. */
    public boolean assemble(Level level, BlockPos start) {
        Queue<BlockPos> frontier = new ArrayDeque<>();
        Set<BlockPos> checked = new HashSet<>(excluded);
        frontier.add(start.immutable());
        while (!frontier.isEmpty())
            if (!moveBlock(level, frontier, checked)) return false;
        return true;
    }

    /** Takes the next block of the frontier and queues the blocks joined to it. */
    protected boolean moveBlock(Level level, Queue<BlockPos> frontier, Set<BlockPos> checked) {
        BlockPos pos = frontier.poll();
        if (pos == null || !checked.add(pos)) return true;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.canBeReplaced()) return true;
        if (blocks.size() >= MAX_BLOCKS) return false;
        blocks.add(pos);
        for (BlockPos partner : glue.getOrDefault(pos, Set.of()))
            if (!checked.contains(partner)) frontier.add(partner);
        if (SimBlocks.SWIVEL_BEARING.has(state)) {
            moveSwivelBearing(level, pos, frontier, checked, state);
            return true;
        }
        for (Direction d : Direction.values()) {
            BlockPos next = pos.relative(d);
            if (!checked.contains(next)) frontier.add(next);
        }
        return true;
    }

    /**
     * A bearing inside the structure takes every side; its front is glued to it, so the structure carries the
     * bearing with what hangs in front of it, and the bearing can later assemble that part itself.
     */
    protected void moveSwivelBearing(Level oldLevel, BlockPos start, Queue<BlockPos> frontier, Set<BlockPos> checked, BlockState newState) {
        Direction front = newState.hasProperty(SwivelBearingBlock.FACING) ? newState.getValue(SwivelBearingBlock.FACING) : null;
        if (front != null) addInitialHoneyGlue(oldLevel, this, start, start.relative(front), true);
        for (Direction d : Direction.values()) {
            BlockPos next = start.relative(d);
            if (!checked.contains(next)) frontier.add(next);
        }
    }

    /** Glues {@code offset} to {@code current} so assembly passes from one to the other. */
    protected static void addInitialHoneyGlue(Level level, SimAssemblyContraption contraption, BlockPos current, BlockPos offset, boolean addOnlySourcePlane) {
        contraption.glue.computeIfAbsent(current.immutable(), p -> new HashSet<>()).add(offset.immutable());
        contraption.glue.computeIfAbsent(offset.immutable(), p -> new HashSet<>()).add(current.immutable());
    }
}

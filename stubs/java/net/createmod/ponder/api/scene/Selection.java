// Stand-in for Ponder's Selection: a set of block positions in a scene.
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Every block between the corners is listed up front, x outermost and z innermost, where Ponder's
 * cuboid keeps only its bounding box.
 */
public class Selection {
    private final Set<BlockPos> positions = new LinkedHashSet<>();

    public static Selection fromTo(BlockPos a, BlockPos b) {
        Selection selection = new Selection();
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                    selection.positions.add(new BlockPos(x, y, z));
        return selection;
    }

    public Set<BlockPos> positions() { return positions; }

    public boolean test(BlockPos pos) { return positions.contains(pos); }

    @Override
    public String toString() { return positions.toString(); }
}

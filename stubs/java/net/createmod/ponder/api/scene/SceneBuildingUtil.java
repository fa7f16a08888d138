// Stand-in for Ponder's SceneBuildingUtil: makes selections of scene positions.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

/**
 * Gives only selections; Ponder's also offers grid and vector helpers.
 */
public class SceneBuildingUtil {
    private final SelectionUtil select = new SelectionUtil();

    public SelectionUtil select() { return select; }

    public static class SelectionUtil {
        public Selection position(int x, int y, int z) { return position(new BlockPos(x, y, z)); }

        public Selection position(BlockPos pos) { return Selection.fromTo(pos, pos); }

        public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
            return Selection.fromTo(new BlockPos(x, y, z), new BlockPos(x2, y2, z2));
        }
    }
}

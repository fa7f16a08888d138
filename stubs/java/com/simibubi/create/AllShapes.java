// Stand-in for Create's AllShapes: the block shapes the mod borrows.
package com.simibubi.create;

import net.createmod.catnip.math.VoxelShaper;

public final class AllShapes {
    /** A low plate on the face the block is mounted on. */
    public static final VoxelShaper REDSTONE_BRIDGE = VoxelShaper.forDirectional(1, 0, 1, 15, 3, 15);

    private AllShapes() {}
}

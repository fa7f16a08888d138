// Stand-in for Catnip's AngleHelper: the yaw in degrees of a horizontal direction.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {
    private AngleHelper() {}

    /** The angle about +Y that turns south onto the facing: south 0, east 90, north 180, west -90; vertical faces give 0. */
    public static float horizontalAngle(Direction facing) {
        if (facing.getAxis().isVertical()) return 0;
        float yRot = facing.get2DDataValue() * 90f;
        return facing.getAxis() == Direction.Axis.X ? -yRot : yRot;
    }
}

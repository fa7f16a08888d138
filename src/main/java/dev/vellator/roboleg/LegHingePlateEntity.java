/*
 * Leg hinge plate block entity: it adds nothing to the aim hinge plate entity except its
 * registered type.
 */
package dev.vellator.roboleg;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class LegHingePlateEntity extends AimHingePlateEntity {
    public LegHingePlateEntity(BlockPos p, BlockState s) {
        super(RoboLeg.LEG_HINGE_PLATE_ENTITY.get(), p, s);
    }
}

package dev.vellator.roboleg;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity of a hinge's top plate: the shared {@link TurretPlateEntity} with the hinge plate's tile type.
 */
public class AimHingePlateEntity extends TurretPlateEntity {

    public AimHingePlateEntity(BlockPos pos, BlockState state) {
        // Uses the registered hinge plate type; subclasses pass their own type through the
        // protected constructor.
        this(RoboLeg.HINGE_PLATE_ENTITY.get(), pos, state);
    }

    protected AimHingePlateEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}

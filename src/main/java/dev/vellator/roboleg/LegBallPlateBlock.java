/*
 * Defines the ball joint's plate block, tied to the ball plate entity type and to the ball item as
 * its hinge item. Its outline and support shape both come from partShape with the plate flag set
 * and follow FACING. Wrenching is first limited to the hinge block's rotation faces, then handed
 * to the inherited wrench handling.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ball joint's plate block.
 */
public final class LegBallPlateBlock extends AimHingePlateBlock {
    public LegBallPlateBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntityType<? extends SwivelBearingPlateBlockEntity> getBlockEntityType() {
        return RoboLeg.LEG_BALL_PLATE_ENTITY.get();
    }

    @Override
    protected Item hingeItem() {
        // The inherited plate logic uses this as the item of the hinge this plate belongs to.
        return RoboLeg.LEG_BALL_ITEM.get();
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state, final BlockGetter level,
            final BlockPos pos, final CollisionContext context) {
        return TurretBearingBlock.partShape(state.getValue(TurretBearingBlock.FACING), true);
    }

    @Override
    protected VoxelShape getBlockSupportShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        // The support shape matches the outline, so support checks against this block see the
        // partial plate shape rather than a full face.
        return TurretBearingBlock.partShape(state.getValue(TurretBearingBlock.FACING), true);
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        // Only the faces the hinge block itself rotates on.
        if (!AimHingeBlock.rotationFace(state, context.getClickedFace())) return InteractionResult.PASS;
        // Reached only for faces the hinge block rotates on.
        return super.onWrenched(state, context);
    }
}

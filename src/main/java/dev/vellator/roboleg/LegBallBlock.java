/*
 * Defines the ball-joint block as a variant of the aim hinge block, tied to the ball entity type
 * and drawn with its block model. A wrench click turns the mount only on faces the hinge rotation
 * accepts. Once assembled, its outline is just the base part shape for its facing and it has no
 * collision; unassembled, it is a full cube for both.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ball-joint block: an {@link AimHingeBlock} whose entity drives three axes.
 */
public final class LegBallBlock extends AimHingeBlock {
    public LegBallBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntityType<? extends SwivelBearingBlockEntity> getBlockEntityType() {
        return RoboLeg.LEG_BALL_ENTITY.get();
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        // Any other face returns PASS, so the click goes on to other handling instead of being
        // used up here.
        if (!rotationFace(state, context.getClickedFace())) {
            return InteractionResult.PASS;
        }
        rotateMount(context.getLevel(), context.getClickedPos());
        // Gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state, final BlockGetter level,
            final BlockPos pos, final CollisionContext context) {
        // This is the same partShape helper the plate block calls with true.
        return state.getValue(ASSEMBLED)
                ? TurretBearingBlock.partShape(state.getValue(FACING), false)
                : Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(
            final BlockState state, final BlockGetter level,
            final BlockPos pos, final CollisionContext context) {
        // An assembled block is still clickable through its outline shape, but nothing collides
        // with it.
        return state.getValue(ASSEMBLED) ? Shapes.empty() : Shapes.block();
    }
}

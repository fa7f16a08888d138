/*
 * Forms the upper plate of a hinge on top of the turret plate block, adding the hinge's SIDE and
 * TURN state properties. Its outline and support shapes both come from HingeFrame.shape with the
 * flag set to true, and its block entity type is the hinge plate tile. A wrench click finds the
 * parent joint through the plate's block entity and hands the rotate or toggle action to
 * AimHingeBlock at the parent's position, so the plate holds no joint logic of its own.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The top plate of a hinge: a {@link TurretPlateBlock} with the hinge's side and turn states, the hinge's shape and wrench handling.
 */
public class AimHingePlateBlock extends TurretPlateBlock {

    public AimHingePlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The hinge properties can only be given defaults because createBlockStateDefinition has
        // already added them while the superclass constructor ran.
        registerDefaultState(defaultBlockState().setValue(AimHingeBlock.SIDE, false).setValue(AimHingeBlock.TURN, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties, FACING among them, must stay registered, since onWrenched reads
        // FACING from this state.
        super.createBlockStateDefinition(builder);
        builder.add(AimHingeBlock.SIDE, AimHingeBlock.TURN);
    }

    @Override
    public BlockEntityType<? extends SwivelBearingPlateBlockEntity> getBlockEntityType() {
        return RoboLeg.HINGE_PLATE_ENTITY.get();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return HingeFrame.shape(state, true);
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter world, BlockPos pos) {
        return HingeFrame.shape(state, true);
    }

    /**
     * Wrenching the plate rotates or toggles the joint it belongs to; clicks on the faces along the facing axis pass.
     */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Only a plate whose block entity exposes TurretPlateAccess and is linked to a parent
        // acts; an unlinked plate passes.
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof TurretPlateAccess plate
                && plate.roboleg$parent() != null) {
            // Checks run in order: rotation faces win first, then clicks on either face along
            // FACING's axis pass, and any other face toggles. For example, with FACING up and a
            // click on the top face that is not a rotation face, the axes are both Y, so the click
            // passes.
            if (AimHingeBlock.rotationFace(state, context.getClickedFace()))
                AimHingeBlock.rotateMount(context.getLevel(), plate.roboleg$parent().getBlockPos());
            else if (context.getClickedFace().getAxis() == state.getValue(FACING).getAxis())
                return InteractionResult.PASS;
            else
                AimHingeBlock.toggle(context.getLevel(), plate.roboleg$parent().getBlockPos());
            // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the
            // server.
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /** Middle-click gives back a joint, not the plate standing in for its top half. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return hingeItem().getDefaultInstance();
    }

    /**
     * The item read by getCloneItemStack; a subclass can override it to return another item.
     */
    protected Item hingeItem() {
        return RoboLeg.HINGE_ITEM.get();
    }
}

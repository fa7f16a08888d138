/*
 * Defines a gearbox-based block that also carries a facing and lines itself up with an engine
 * module when placed against one. Item use, wrench rotation and its block entity type are handed
 * to engine-specific helpers. When it is replaced by a different block it stops the controller's
 * modules and drops its fuel, and it always drops or picks as its own plain item.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.gearbox.GearboxBlock;
import com.simibubi.create.content.kinetics.gearbox.GearboxBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** A gearbox with a facing, which lines up with an engine module it is placed against. */
public final class EngineControllerBlock extends GearboxBlock implements IWrenchable {
    public EngineControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to facing north with a vertical axis until placement chooses otherwise.
        registerDefaultState(defaultBlockState().setValue(EngineFrame.FACING, Direction.NORTH).setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // FACING is added next to the gearbox's own properties, which include AXIS.
        builder.add(EngineFrame.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block behind the clicked face, that is, the block the player clicked on.
        BlockState backing = context.getLevel()
                .getBlockState(context.getClickedPos().relative(context.getClickedFace().getOpposite()));
        // Only when the player clicks the module's front face does the controller copy the
        // module's facing and axis.
        if (backing.getBlock() instanceof EngineModuleBlock
                && context.getClickedFace() == backing.getValue(EngineFrame.FACING))
            return defaultBlockState()
                    .setValue(EngineFrame.FACING, backing.getValue(EngineFrame.FACING))
                    .setValue(AXIS, backing.getValue(EngineFrame.AXIS));

        // Otherwise it faces the player with a vertical axis.
        return defaultBlockState()
                .setValue(EngineFrame.FACING, context.getHorizontalDirection().getOpposite())
                .setValue(AXIS, Direction.Axis.Y);
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction face) {
        // Wrench rotation is computed by EngineFrame.rotate from the state and the clicked face.
        return EngineFrame.rotate(state, face);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        return EnginePlacementHelper.use(stack, state, level, pos, player, hand, hit);
    }

    @Override
    public BlockEntityType<? extends GearboxBlockEntity> getBlockEntityType() {
        return RoboLeg.ENGINE_CONTROLLER_ENTITY.get();
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Skipped when the replacement is the same block, as in a state change, so the modules and
        // fuel are touched only when the controller itself goes.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(pos) instanceof EngineControllerEntity controller) {
            // Stop the attached modules, and on the server drop the stored fuel.
            controller.stopModules();
            if (!level.isClientSide) controller.dropFuel();
        }

        super.onRemove(state, level, pos, replacement, moving);
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Loot parameters are ignored: the drop is one default controller item.
        return List.of(RoboLeg.ENGINE_CONTROLLER_ITEM.get().getDefaultInstance());
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target,
            LevelReader level, BlockPos pos, Player player) {
        // Pick-block gives the same default controller item.
        return RoboLeg.ENGINE_CONTROLLER_ITEM.get().getDefaultInstance();
    }
}

/*
 * A kinetic laser drill whose block state holds only FACING. The rotation axis and both shaft
 * faces come from LaserFrame.of(state).side(), so rotating or mirroring the state moves its
 * kinetic connections too. A water bucket fills the entity's coolant tank, one whole bucket at a
 * time, and an empty hand opens the entity's item buffer on the server. When the block is replaced
 * by a different block, every buffer slot is dropped at the drill's centre before the superclass
 * cleans up.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Laser drill: FACING is where the beam leaves, and the shaft enters from both sides along the
 * frame's side axis.
 */
public final class LaserDrillBlock extends KineticBlock implements IBE<LaserDrillEntity>, IWrenchable {
    /**
     * Vanilla's six-way FACING, so the beam can point up or down as well as sideways.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public LaserDrillBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default; placement always sets FACING from the clicked face.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Like the lens, the drill faces away from the clicked face, so a lens placed on its front
        // lines up with it.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Only the axis of the frame's side direction is used, so the two opposite side faces turn
        // together and the shaft passes through.
        return LaserFrame.of(state).side().getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Both side faces take the shaft; the front and back do not.
        return face.getAxis() == getRotationAxis(state);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand falls through to useWithoutItem; other items keep their own use.
        if (stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Any other item, or a missing drill entity, ends the interaction here without falling
        // through to useWithoutItem.
        if (!stack.is(Items.WATER_BUCKET) || !(level.getBlockEntity(pos) instanceof LaserDrillEntity drill))
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // A bucket is poured in only when the whole 1000 mB fits.
        final FluidStack water = new FluidStack(Fluids.WATER, 1000);
        // Simulates first, and both sides run this check. For example, a tank with only 500 mB of
        // room answers 500, which is under 1000, so the bucket is kept and nothing is poured.
        if (drill.coolantTank.fill(water, IFluidHandler.FluidAction.SIMULATE) < 1000)
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            // Only the server changes the tank. The client just gets sidedSuccess below, which
            // swings the hand.
            drill.coolantTank.fill(water, IFluidHandler.FluidAction.EXECUTE);
            // In creative the bucket stays full.
            if (!player.isCreative()) {
                stack.shrink(1);
                // The emptied bucket goes back through the vanilla inventory helper, which also
                // handles a full inventory.
                player.getInventory().placeItemBackInInventory(new ItemStack(Items.BUCKET));
            }
        }
        // Returns SUCCESS on the client and CONSUME on the server, so one use is not handled
        // twice.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The buffer opens on the server only; the client just reports success.
        if (!level.isClientSide && player instanceof ServerPlayer server
                && level.getBlockEntity(pos) instanceof LaserDrillEntity drill) {
            // The buffer is opened for the server-side player only.
            drill.openBuffer(server);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Skipped when only the state changes, so a turned drill keeps its buffer. This runs
        // before super so the block entity can still be read.
        if (!state.is(replacement.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) instanceof LaserDrillEntity drill) {
            // Every slot drops at the position the drill reports as its centre, not at the block
            // corner.
            final Vec3 at = drill.worldCenter();
            // Walks every index of the buffer, including empty slots.
            for (int i = 0; i < drill.buffer.getContainerSize(); i++) {
                Containers.dropItemStack(level, at.x, at.y, at.z, drill.buffer.getItem(i));
            }
        }
        // Must run after the drops. Moving it above them would clear the block entity before the
        // buffer is read.
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    public Class<LaserDrillEntity> getBlockEntityClass() {
        return LaserDrillEntity.class;
    }

    @Override
    public BlockEntityType<? extends LaserDrillEntity> getBlockEntityType() {
        // The type registered in RoboLeg. IBE uses it together with getBlockEntityClass to create
        // the entity and look it up.
        return RoboLeg.LASER_ENTITY.get();
    }
}

/*
 * Defines a kinetic block that sits against a face, with one FACING property taken from the
 * clicked face. FACING decides the rotation axis, the single shaft side at the back, and a thin
 * plate shape lying on the supporting block. A normal wrench use passes the player to the block
 * entity's two-step selection. A sneaking wrench use on a linked hose unlinks both ends. Breaking
 * the block drops any held stack at the join point and unlinks it. Link and transfer state live in
 * ItemHoseEntity, and the block only routes interactions and removal into it.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ItemHoseBlock extends KineticBlock implements IBE<ItemHoseEntity>, IWrenchable {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public ItemHoseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // UP is the facing a hose gets when placed on top of a block, where the clicked face is
        // UP.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a chest gives FACING UP, so the hose points away from the block it
        // is placed on, and its back faces that block.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the back face takes a shaft. With FACING UP the shaft comes from below, the same
        // side that ItemHoseEntity.inventory() reads items from.
        return face == state.getValue(FACING).getOpposite();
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
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // A use with no player, or by a player who may not build, is passed on so nothing gets
        // selected.
        if (context.getPlayer() == null || !context.getPlayer().mayBuild()) {
            return InteractionResult.PASS;
        }
        // Selection runs only on the server, because it edits player persistent data and the
        // server's endpoint registry. The client still gets a success result.
        if (!context.getLevel().isClientSide && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof ItemHoseEntity hose) {
            hose.select(context.getPlayer());
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // The sneak wrench is only taken over for a hose that is linked. An unlinked hose falls
        // through to the inherited handling.
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof ItemHoseEntity hose && hose.linked()) {
            if (!context.getLevel().isClientSide && context.getPlayer() != null && context.getPlayer().mayBuild()) {
                hose.disconnect();
                context.getPlayer().displayClientMessage(Component.translatable("message.roboleg.hose.disconnected"), true);
            }
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        return super.onSneakWrenched(state, context);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // The stack is dropped and the link broken only when the block really changes. A
        // state-only change of the same block, such as a new FACING, keeps both.
        if (!state.is(replacement.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) instanceof ItemHoseEntity hose) {
            // worldJoin() goes through the sub-level pose, so the drop appears at the visible
            // joint even on a moving body.
            final Vec3 at = hose.worldJoin();
            Containers.dropItemStack(level, at.x, at.y, at.z, hose.takePending());
            hose.disconnect();
        }
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Box units are sixteenths of a block. Each shape is a 14×14 plate 4 thick on the back
        // side; for example, UP fills y 0 to 4 above the supporting block.
        return switch (state.getValue(FACING)) {
            case UP -> box(1, 0, 1, 15, 4, 15);
            case DOWN -> box(1, 12, 1, 15, 16, 15);
            case NORTH -> box(1, 1, 12, 15, 15, 16);
            case SOUTH -> box(1, 1, 0, 15, 15, 4);
            case WEST -> box(12, 1, 1, 16, 15, 15);
            case EAST -> box(0, 1, 1, 4, 15, 15);
        };
    }

    @Override
    public Class<ItemHoseEntity> getBlockEntityClass() {
        return ItemHoseEntity.class;
    }

    @Override
    public BlockEntityType<? extends ItemHoseEntity> getBlockEntityType() {
        return RoboLeg.HOSE_ENTITY.get();
    }
}

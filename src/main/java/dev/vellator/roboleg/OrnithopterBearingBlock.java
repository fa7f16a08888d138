/*
 * A kinetic bearing for an ornithopter wing. Its six-way FACING sets both the rotation axis and
 * the single shaft face, which lies opposite the wing. Rotating or mirroring the state moves both
 * together. An empty-hand use toggles the wing through its OrnithopterBearingEntity: a running
 * wing is disassembled at once, and a stopped one is flagged so the entity assembles it on its
 * next tick. Held items never trigger anything here.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * Ornithopter bearing: FACING points toward the wing, the shaft enters from the opposite face, and
 * it turns about FACING's axis.
 */
public final class OrnithopterBearingBlock extends KineticBlock implements IBE<OrnithopterBearingEntity>, IWrenchable {
    /**
     * Vanilla's six-way FACING, so the wing can be built out from any face.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public OrnithopterBearingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default; placement always overwrites it from the clicked face.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The bearing faces away from the clicked face, so its shaft side rests against the block
        // that was clicked and the wing is built out in front.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The bearing turns about FACING's own axis. For example, FACING UP gives the Y axis.
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only one face accepts a shaft. For example, FACING EAST takes its shaft on the WEST
        // face, and the other five faces refuse one.
        return face == state.getValue(FACING).getOpposite();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation remaps FACING, and the axis and shaft face follow from it without further
        // state.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    // Held items skip the default interaction; an empty hand falls through to useWithoutItem.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS_TO_DEFAULT lets an empty hand reach useWithoutItem, while SKIP keeps any held item
        // from toggling the wing.
        return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Players without build rights pass, so the event can go on to other handlers and nothing
        // changes.
        if (!player.mayBuild()) return InteractionResult.PASS;
        // The action runs on the server only. A running wing is taken apart; otherwise the bearing
        // assembles it on its next tick.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof OrnithopterBearingEntity wing) {
            // The assembly is not run inline. The flag is read by the entity on its next tick,
            // which then assembles the wing.
            if (wing.isRunning()) wing.disassemble();
            else wing.assembleNextTick = true;
        }
        // SUCCESS on the client and CONSUME on the server, even when there was no entity to act
        // on.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Class<OrnithopterBearingEntity> getBlockEntityClass() {
        return OrnithopterBearingEntity.class;
    }

    @Override
    public BlockEntityType<? extends OrnithopterBearingEntity> getBlockEntityType() {
        // The type registered in RoboLeg. IBE uses it with getBlockEntityClass to create the
        // entity and look it up.
        return RoboLeg.ORNITHOPTER_ENTITY.get();
    }
}

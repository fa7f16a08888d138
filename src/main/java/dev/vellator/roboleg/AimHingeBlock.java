/*
 * Turns the turret bearing block into a hinge with two extra state properties. SIDE is chosen at
 * placement from the clicked face and flipped by wrenching, and TURN is a 0–3 counter advanced by
 * wrenching a rotation face. onWrenched routes to rotateMount or toggle; both act only on the
 * server and write new block states. rotateMount disassembles an assembled hinge before turning
 * it, and toggle copies the new SIDE onto the plate only when the hinge entity owns the block at
 * its plate position. Outline shapes come from HingeFrame, and collision is removed while the
 * hinge is assembled.
 */
package dev.vellator.roboleg;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Hinge block with a side/top mounting mode and a four-step mount turn. */
public class AimHingeBlock extends TurretBearingBlock {
    public static final IntegerProperty TURN = IntegerProperty.create("mount_turn", 0, 3);
    public static final BooleanProperty SIDE = BooleanProperty.create("side_mode");

    public AimHingeBlock(BlockBehaviour.Properties p) {
        super(p);
        // setValue works here because the Block constructor has already built the state
        // definition, including SIDE and TURN; placement later overwrites SIDE.
        registerDefaultState(defaultBlockState().setValue(SIDE, false).setValue(TURN, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super keeps the inherited FACING, AIM_FACING and ASSEMBLED properties that the
        // rest of this class reads.
        super.createBlockStateDefinition(builder);
        builder.add(SIDE, TURN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking a horizontal face places the hinge in side mode; clicking the top or bottom of
        // a block places it in top mode.
        return super.getStateForPlacement(context).setValue(SIDE, context.getClickedFace().getAxis() != Direction.Axis.Y);
    }

    @Override
    public BlockEntityType<? extends SwivelBearingBlockEntity> getBlockEntityType() {
        return RoboLeg.HINGE_ENTITY.get();
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // The up face or the FACING face turns the mount, the face opposite FACING passes, and
        // every other face toggles the mode. Example with FACING north: UP or NORTH rotates, SOUTH
        // passes, and DOWN, EAST or WEST toggle.
        if (rotationFace(state, context.getClickedFace())) rotateMount(context.getLevel(), context.getClickedPos());
        else {
            if (context.getClickedFace().getAxis() == state.getValue(FACING).getAxis()) return InteractionResult.PASS;
            toggle(context.getLevel(), context.getClickedPos());
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    static boolean rotationFace(BlockState state, Direction face) {
        return face == Direction.UP || face == state.getValue(FACING);
    }

    public static void rotateMount(Level level, BlockPos pos) {
        // Clients return at once; the server's block update carries the change to them.
        if (level.isClientSide) return;
        if (level.getBlockEntity(pos) instanceof AimHingeEntity hinge && hinge.isAssembled()) hinge.disassemble();
        BlockState state = level.getBlockState(pos);
        // The state is re-read after disassembly and checked to still be a hinge; the modulo makes
        // the turn cycle 0, 1, 2, 3, 0.
        if (state.getBlock() instanceof AimHingeBlock) level.setBlockAndUpdate(pos, state.setValue(TURN, (state.getValue(TURN) + 1) % 4));
    }

    public static void toggle(Level level, BlockPos pos) {
        if (level.isClientSide) return;
        BlockState state = level.getBlockState(pos);
        boolean side = !state.getValue(SIDE);
        level.setBlockAndUpdate(pos, state.setValue(SIDE, side));
        // The plate is rewritten only when the hinge has a plate position and ownsPlate accepts
        // the block there, so an unrelated block never gets SIDE set.
        if (level.getBlockEntity(pos) instanceof AimHingeEntity hinge && hinge.getPlatePos() != null) {
            BlockState plate = level.getBlockState(hinge.getPlatePos());
            if (hinge.ownsPlate(plate)) level.setBlockAndUpdate(hinge.getPlatePos(), plate.setValue(SIDE, side));
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = HingeFrame.shape(state, false);
        // While unassembled, the outline is the union of both HingeFrame shapes; once assembled,
        // only the shape built with false is used.
        return state.getValue(ASSEMBLED) ? shape : Shapes.or(shape, HingeFrame.shape(state, true));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(ASSEMBLED) ? Shapes.empty() : getShape(state, level, pos, context);
    }
}

/*
 * Defines a swivel-bearing block that stores a horizontal aim front, AIM_FACING, next to the
 * inherited facing. Placement takes the facing from the clicked face and the aim front from the
 * player's horizontal direction. Empty-hand use and the static interact method act on the block
 * entity on the server only: sneaking disassembles, and otherwise the joint either assembles or
 * its menu opens. Wrenching the front or top face runs turnFront, which changes the aim front on
 * the bearing and, when the entity owns it, on its plate. Once assembled, the outline and
 * collision shrink to a slab.
 */
package dev.vellator.roboleg;

import com.simibubi.create.content.kinetics.base.IRotate;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public class TurretBearingBlock extends SwivelBearingBlock {

    /**
     * Only horizontal values exist, so the aim front can never be up or down.
     */
    public static final DirectionProperty AIM_FACING = DirectionProperty.create("aim_facing", Direction.Plane.HORIZONTAL);

    public TurretBearingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(AIM_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AIM_FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        Direction front = context.getHorizontalDirection();

        // An aim front on the bearing's own axis would leave nothing to turn. For example,
        // clicking a block's north face while looking south gives facing NORTH, and because both
        // lie on Z the aim front becomes WEST.
        if (front.getAxis() == facing.getAxis()) {
            front = front.getClockWise();
        }

        return defaultBlockState().setValue(FACING, facing).setValue(AIM_FACING, front);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    /**
     * Has no shaft on any face and reports the Y axis; getExtraKineticsRotationConfiguration hands
     * it out for the extra kinetics.
     */
    private static final IRotate DISCONNECTED_COG = new IRotate() {
        @Override
        public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
            return false;
        }

        @Override
        public Direction.Axis getRotationAxis(BlockState state) {
            return Direction.Axis.Y;
        }
    };

    @Override
    public boolean hasShaftTowards(LevelReader world, net.minecraft.core.BlockPos pos,
                                   net.minecraft.world.level.block.state.BlockState state, Direction face) {
        Direction facing = state.getValue(FACING);
        // Input always comes through the back face. The front face also counts as a shaft, but
        // only while unassembled and only for blocks that are none of the three leg block classes.
        return face == facing.getOpposite() || (face == facing && !state.getValue(SwivelBearingBlock.ASSEMBLED)
                && !(this instanceof LegBearingBlock) && !(this instanceof LegHingeBlock)
                && !(this instanceof LegBallBlock));
    }

    @Override
    public IRotate getExtraKineticsRotationConfiguration() {
        // A cog with no shafts, so the extra kinetics connect to nothing.
        return DISCONNECTED_COG;
    }

    @Override
    public BlockEntityType<? extends SwivelBearingBlockEntity> getBlockEntityType() {
        return RoboLeg.TURRET_ENTITY.get();
    }

    // Held items skip the default interaction; an empty hand falls through to useWithoutItem.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Players who may not build get PASS on both sides, and nothing reaches interact.
        if (!player.mayBuild()) return InteractionResult.PASS;
        // Only the server touches the entity; sidedSuccess returns SUCCESS on the client so the
        // hand still swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TurretBearingEntity bearing)
            interact(bearing, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Shared joint interaction: sneaking disassembles, an unassembled joint assembles on the next tick,
     * an assembled one opens the joint menu.
     */
    public static void interact(TurretBearingEntity bearing, Player player) {
        // Repeats the build and side checks because the method is public and can be reached
        // without going through useWithoutItem.
        if (!player.mayBuild() || bearing.getLevel().isClientSide) return;
        if (player.isShiftKeyDown()) {
            if (bearing.isAssembled()) bearing.disassemble();
        } else if (!bearing.isAssembled()) {
            bearing.assembleNextTick = true;
        } else if (player instanceof ServerPlayer server) {
            // Only a ServerPlayer can be sent the packet, which carries just the bearing position.
            PacketDistributor.sendToPlayer(server, new SyncPackets.JointMenu(bearing.getBlockPos()));
        }
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // The front or top face turns the aim front whether or not the joint is assembled. Any
        // other face does nothing on an assembled joint and falls back to the inherited wrench
        // behaviour otherwise.
        if (context.getClickedFace() == state.getValue(FACING) || context.getClickedFace() == Direction.UP) {
            turnFront(context.getLevel(), context.getClickedPos());
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }

        if (state.getValue(ASSEMBLED))
            return InteractionResult.PASS;

        return super.onWrenched(state, context);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Both directions turn together so a rotated structure keeps its aim front relative to its
        // facing; vertical facings come back unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
                .setValue(AIM_FACING, rotation.rotate(state.getValue(AIM_FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
                .setValue(AIM_FACING, mirror.mirror(state.getValue(AIM_FACING)));
    }

    /**
     * Turns the aim front: clockwise on a vertical base, flipped on a horizontal one. The facing is also
     * written onto the existing plate when this bearing owns it.
     */
    public static void turnFront(Level level, BlockPos pos) {
        if (level.isClientSide) return;
        BlockState state = level.getBlockState(pos);
        Direction front = state.getValue(AIM_FACING);

        // Example: facing UP with aim NORTH becomes EAST, while facing EAST with aim NORTH becomes
        // SOUTH. Flipping on a horizontal base keeps the front off the facing axis, where a
        // clockwise turn would land on it.
        front = state.getValue(FACING).getAxis() == Direction.Axis.Y ? front.getClockWise() : front.getOpposite();
        level.setBlockAndUpdate(pos, state.setValue(AIM_FACING, front));

        // The plate position is null when nothing is assembled. ownsPlate limits the write to the
        // turret plate block, whose state is built with AIM_FACING in plateState.
        if (level.getBlockEntity(pos) instanceof TurretBearingEntity b && b.getPlatePos() != null) {
            BlockState plate = level.getBlockState(b.getPlatePos());
            if (b.ownsPlate(plate))
                level.setBlockAndUpdate(b.getPlatePos(), plate.setValue(AIM_FACING, front));
        }
    }

    /** A slab on the side opposite {@code face}: pixels 0–6, or 12–16 when {@code top}. */
    public static VoxelShape partShape(Direction face, boolean top) {
        // Example: top false gives lo 0 and hi 6, so for UP the slab spans y 0 to 6 and for DOWN
        // it spans y 10 to 16. Top true spans 12 to 16 from the far side instead.
        double lo = top ? 12 : 0;
        double hi = top ? 16 : 6;
        return switch (face) {
            case DOWN -> Block.box(0, 16 - hi, 0, 16, 16 - lo, 16);
            case EAST -> Block.box(lo, 0, 0, hi, 16, 16);
            case WEST -> Block.box(16 - hi, 0, 0, 16 - lo, 16, 16);
            case NORTH -> Block.box(0, 0, 16 - hi, 16, 16, 16 - lo);
            case SOUTH -> Block.box(0, 0, lo, 16, 16, hi);
            // Covers UP, which uses the unflipped bounds.
            default -> Block.box(0, lo, 0, 16, hi, 16);
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext context) {
        // An assembled bearing keeps only its base slab, with the moving part on the plate; an
        // unassembled one is a full cube.
        return state.getValue(ASSEMBLED)
                ? partShape(state.getValue(FACING), false)
                : Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state,
                                           BlockGetter level,
                                           BlockPos pos, CollisionContext context) {
        // Collision always follows the outline, so an assembled bearing can also be walked into up
        // to its slab.
        return getShape(state, level, pos, context);
    }
}

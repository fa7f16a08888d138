/*
 * Defines a directional lens block that stores a facing and a fixed range flag, and pairs it with
 * LaserLensEntity as its block entity. Placement points it toward the clicked face, and rotate and
 * mirror remap that facing. getShape builds one box in a frame turned to match the facing, and the
 * range flag picks a narrower, shorter outline.
 */
package dev.vellator.roboleg;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LaserLensBlock extends Block implements IWrenchable, IBE<LaserLensEntity> {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Set per block instance when it is constructed; true selects the narrower shape here and the
     * range_lens models in LaserLensRenderer instead of the expanding_lens ones.
     */
    public final boolean range;

    public LaserLensBlock(final BlockBehaviour.Properties properties, final boolean range) {
        super(properties);
        this.range = range;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Decoding supplies only the properties, so the codec rebuilds the block with this
        // instance's range value.
        return simpleCodec(properties -> new LaserLensBlock(properties, range));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Clicking the front face of a drill that faces F puts the lens one block further along F
        // and makes it face F, which is the drill-behind-lens arrangement
        // LaserLensEntity.temperature looks for.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext context) {
        // Builds a local frame: inward points back through the block, opposite the facing; up is
        // world up for horizontal facings and plus or minus Z for UP and DOWN; right is up cross
        // inward. For NORTH this gives inward (0,0,1), up (0,1,0) and right (1,0,0).
        final var facing = state.getValue(FACING);
        final var inward = Vec3.atLowerCornerOf(facing.getOpposite().getNormal());
        final var up = facing.getAxis() == Direction.Axis.Y
                ? new Vec3(0.0, 0.0, facing.getAxisDirection().getStep())
                : new Vec3(0.0, 1.0, 0.0);
        final var right = up.cross(inward);
        AABB box = null;

        // Corner coordinates are in sixteenths along right, up and inward, measured from the block
        // centre. Every frame axis is a signed unit axis, so taking min and max over the eight
        // corners gives an exact axis-aligned box. For a range lens facing NORTH this yields x
        // 2/16 to 14/16, y -1/16 to 17/16 and z 1/16 to 17/16, so the box pokes 1/16 above, below
        // and behind the block. The expanding lens spans the full width and reaches 2/16 above and
        // below.
        for (final int x : range ? new int[]{2, 14} : new int[]{0, 16}) {
            for (final int y : range ? new int[]{-1, 17} : new int[]{-2, 18}) {
                for (final int z : new int[]{1, 17}) {
                    final var point = new Vec3(0.5, 0.5, 0.5)
                            .add(right.scale(x / 16.0 - 0.5))
                            .add(up.scale(y / 16.0 - 0.5))
                            .add(inward.scale(z / 16.0 - 0.5));
                    final var candidate = new AABB(point, point);
                    box = box == null ? candidate : box.minmax(candidate);
                }
            }
        }

        return Shapes.create(box);
    }

    @Override
    public Class<LaserLensEntity> getBlockEntityClass() {
        return LaserLensEntity.class;
    }

    @Override
    public BlockEntityType<? extends LaserLensEntity> getBlockEntityType() {
        return RoboLeg.LENS_ENTITY.get();
    }
}

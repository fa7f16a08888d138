/*
 * A directional redstone output block whose strength comes from its AdvancedLinkEntity. It faces
 * the side it was placed against and gives a weak signal to its neighbors. Only the block it is
 * mounted on gets a strong signal. Its outline and collision come from Create's redstone link. The
 * block entity keeps POWERED in step and triggers neighbor updates when the strength changes.
 */
package dev.vellator.roboleg;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllShapes;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AdvancedLinkBlock extends Block implements IBE<AdvancedLinkEntity>, IWrenchable {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public AdvancedLinkBlock(BlockBehaviour.Properties p) { super(p); registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(POWERED, false)); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, POWERED); }
    /**
     * FACING becomes the clicked face, so the block it sticks to lies one step opposite FACING;
     * POWERED starts false from the default state.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext c) { return defaultBlockState().setValue(FACING, c.getClickedFace()); }
    @Override public BlockState rotate(BlockState s, Rotation r) { return s.setValue(FACING, r.rotate(s.getValue(FACING))); }
    @Override public BlockState mirror(BlockState s, Mirror m) { return s.setValue(FACING, m.mirror(s.getValue(FACING))); }
    @Override public boolean isSignalSource(BlockState s) { return true; }
    /**
     * With no matching block entity, such as during removal, the block emits nothing.
     */
    @Override public int getSignal(BlockState s, BlockGetter l, BlockPos p, Direction d) { return l.getBlockEntity(p) instanceof AdvancedLinkEntity e ? e.signal() : 0; }
    /**
     * The query direction points from the asking block toward this one, so it equals FACING only
     * for the block this one is mounted on, which thus gets strong power.
     */
    @Override public int getDirectSignal(BlockState s, BlockGetter l, BlockPos p, Direction d) { return d == s.getValue(FACING) ? getSignal(s, l, p, d) : 0; }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return AllShapes.REDSTONE_BRIDGE.get(s.getValue(FACING)); }
    /**
     * Collision is copied from a Create redstone link turned to the same facing rather than
     * defined here.
     */
    @Override public VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return AllBlocks.REDSTONE_LINK.getDefaultState().setValue(RedstoneLinkBlock.FACING, s.getValue(FACING)).getCollisionShape(l, p, c); }
    @Override public Class<AdvancedLinkEntity> getBlockEntityClass() { return AdvancedLinkEntity.class; }
    @Override public BlockEntityType<? extends AdvancedLinkEntity> getBlockEntityType() { return RoboLeg.ADVANCED_LINK_ENTITY.get(); }

    @Override
    public void onRemove(BlockState s, Level l, BlockPos p, BlockState n, boolean m) {
        // Besides dropping the entity, this notifies the direct neighbors and the neighbors of the
        // mounted-on block. That block was strongly powered, so its neighbors must recheck their
        // inputs once the output is gone.
        if (!s.is(n.getBlock())) { l.removeBlockEntity(p); l.updateNeighborsAt(p, this); l.updateNeighborsAt(p.relative(s.getValue(FACING).getOpposite()), this); }
        super.onRemove(s, l, p, n, m);
    }
}

// Stand-in for Minecraft's BlockState: one state of a block; its behaviour is asked of the block.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(Holder<Block> holder) { return owner == holder.value(); }

    public boolean isAir() { return owner.properties().isAir; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

    public SoundType getSoundType() { return owner.getSoundType(this); }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }

    /** No block here gives off light. */
    public int getLightEmission() { return 0; }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(this, level, pos); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return Shapes.block().equals(getCollisionShape(level, pos)) || isFullBox(getCollisionShape(level, pos));
    }

    /**
     * Counts a single box reaching at least 0 to 1 on every axis as full, so a box that sticks out
     * past the block counts here; Minecraft asks whether the shape matches the unit cube exactly,
     * so such a box does not count there.
     */
    private static boolean isFullBox(VoxelShape shape) {
        List<net.minecraft.world.phys.AABB> boxes = shape.toAabbs();
        if (boxes.size() != 1) return false;
        net.minecraft.world.phys.AABB b = boxes.get(0);
        return b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return canOcclude() && !isSignalSource() && isCollisionShapeFullBlock(level, pos);
    }

    public boolean canBeReplaced() { return owner.properties().replaceable; }

    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public boolean isSignalSource() { return owner.isSignalSource(this); }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(this, level, pos, direction); }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getDirectSignal(this, level, pos, direction); }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(this, level, pos, oldState, movedByPiston); }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { owner.onRemove(this, level, pos, newState, movedByPiston); }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
}

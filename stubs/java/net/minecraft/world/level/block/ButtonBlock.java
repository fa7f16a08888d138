// Stand-in for Minecraft's ButtonBlock: pressed by a player, it powers its neighbours for a number of ticks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class ButtonBlock extends FaceAttachedHorizontalDirectionalBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    protected final BlockSetType type;
    private final int ticksToStayPressed;

    public ButtonBlock(BlockSetType type, int ticksToStayPressed, BlockBehaviour.Properties properties) {
        super(properties.sound(type.soundType()));
        this.type = type;
        this.ticksToStayPressed = ticksToStayPressed;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false).setValue(FACE, AttachFace.WALL));
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends ButtonBlock> codec() { return simpleCodec(p -> new ButtonBlock(type, ticksToStayPressed, p)); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, POWERED, FACE); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(POWERED)) return InteractionResult.CONSUME;
        press(state, level, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public void press(BlockState state, Level level, BlockPos pos, Player player) {
        level.setBlock(pos, state.setValue(POWERED, true), 3);
        updateNeighbours(state, level, pos);
        level.scheduleTick(pos, this, ticksToStayPressed);
        // This plays the block's place sound. Minecraft plays the block set type's click-on sound
        // here and its click-off sound on release, and also sends a game event.
        level.playSound(player, pos, state.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.3f, 0.6f);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The button is always released on the scheduled tick. Minecraft keeps an arrow-pressable
        // button held while an arrow stays in it and schedules another check.
        if (!state.getValue(POWERED)) return;
        level.setBlock(pos, state.setValue(POWERED, false), 3);
        updateNeighbours(state, level, pos);
        level.playSound(null, pos, state.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.3f, 0.5f);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!movedByPiston && !state.is(newState.getBlock()) && state.getValue(POWERED)) updateNeighbours(state, level, pos);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return state.getValue(POWERED) ? 15 : 0; }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWERED) && getConnectedDirection(state) == direction ? 15 : 0;
    }

    private void updateNeighbours(BlockState state, Level level, BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.relative(getConnectedDirection(state).getOpposite()), this);
    }
}

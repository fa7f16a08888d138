// Stand-in for Create's sail block, as Aeronautics makes it in the game: a lifting block whose normal is its FACING.
package com.simibubi.create.content.contraptions.bearing;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Extends plain Block, where Create's sail extends its wrenchable directional block.
 */
public class SailBlock extends Block implements BlockSubLevelLiftProvider {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public SailBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public Direction sable$getNormal(BlockState state) {
        return state.getValue(FACING);
    }
}

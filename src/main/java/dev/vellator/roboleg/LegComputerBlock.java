package dev.vellator.roboleg;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A leg block whose shaft can also face up or down, chosen by the clicked face at placement.
 */
public final class LegComputerBlock extends LegBlock {
    /** Which face the shaft is on: {@code SIDE} follows {@link #FACING}. */
    public enum Shaft implements StringRepresentable {
        /**
         * The lowercase names are what block states store, so renaming a constant changes the
         * saved value.
         */
        SIDE, UP, DOWN;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Shaft> SHAFT = EnumProperty.create("shaft", Shaft.class);

    public LegComputerBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Built on the parent's default, so FACING stays NORTH.
        registerDefaultState(defaultBlockState().setValue(SHAFT, Shaft.SIDE));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(SHAFT);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext ctx) {
        final Direction clicked = ctx.getClickedFace();
        // The shaft points back toward the clicked face when it is vertical.
        return super.getStateForPlacement(ctx).setValue(SHAFT, switch (clicked) {
            case DOWN -> Shaft.UP;
            case UP -> Shaft.DOWN;
            default -> Shaft.SIDE;
        });
    }

    @Override
    public Direction shaftFace(final BlockState state) {
        // SIDE defers to FACING. UP and DOWN ignore it, which makes the rotation axis Y.
        return switch (state.getValue(SHAFT)) {
            case SIDE -> state.getValue(FACING);
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
        };
    }
}

// Stand-in for Minecraft's FluidState: the fluid in a block space and how full it is.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid.isEmpty(); }

    /**
     * Any non-empty amount-8 state is a source here; Minecraft asks the fluid type, so flowing
     * amount 8 is not.
     */
    public boolean isSource() { return !isEmpty() && amount == 8; }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public float getOwnHeight() { return amount / 9f; }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && level.getFluidState(pos.above()).getType().isSame(fluid) ? 1 : getOwnHeight();
    }

    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }

    @Override
    public String toString() { return "FluidState{" + fluid + ", " + amount + (falling ? ", falling}" : "}"); }
}

// Stand-in for Minecraft's FlowingFluid: a fluid with source and flowing states (no spreading is simulated).
package net.minecraft.world.level.material;

import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final FluidState source;
    private final FluidState fallingSource;
    private final Supplier<BlockState> block;

    protected FlowingFluid(Set<ResourceLocation> tags, Supplier<BlockState> block) {
        super(tags);
        this.block = block;
        this.source = new FluidState(this, 8, false);
        this.fallingSource = new FluidState(this, 8, true);
    }

    public FluidState getSource(boolean falling) { return falling ? fallingSource : source; }

    @Override
    protected BlockState createLegacyBlock(FluidState state) { return block.get(); }

    @Override
    protected boolean isEmpty() { return false; }
}

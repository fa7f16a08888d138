// Stand-in for Minecraft's Fluid: a fluid type (empty, water, lava) with the tags it belongs to.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final Set<ResourceLocation> tags;
    private final FluidState defaultState;

    protected Fluid(Set<ResourceLocation> tags) {
        this.tags = tags;
        this.defaultState = new FluidState(this, 0, false);
    }

    public final FluidState defaultFluidState() { return defaultState; }

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag.location()); }

    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }

    /**
     * Defaults to true here, whereas Minecraft defaults to false and only its empty fluid returns
     * true.
     */
    protected boolean isEmpty() { return true; }
}

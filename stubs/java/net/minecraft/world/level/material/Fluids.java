// Stand-in for Minecraft's Fluids: the vanilla fluids, registered under minecraft ids.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(Set.of()));
    /**
     * Only empty and water exist here, while Minecraft also registers lava and the flowing
     * variants.
     */
    public static final FlowingFluid WATER = register("water",
            new FlowingFluid(Set.of(ResourceLocation.withDefaultNamespace("water")), () -> Blocks.WATER.defaultBlockState()));

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    private Fluids() {}
}

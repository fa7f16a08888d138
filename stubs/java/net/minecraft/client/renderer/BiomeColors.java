// Stand-in for Minecraft's BiomeColors: the stand-in world has no biomes, so water has the default water colour.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class BiomeColors {
    private static final int DEFAULT_WATER = 0x3F76E4;

    private BiomeColors() {
    }

    public static int getAverageWaterColor(BlockGetter level, BlockPos pos) {
        // Both arguments are ignored; Minecraft averages the water colours of nearby biomes.
        return DEFAULT_WATER;
    }
}

// Stand-in for Minecraft's LevelRenderer: the packed sky and block light at a position.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    public static int getLightColor(Level level, BlockPos pos) {
        // Skips Minecraft's full-bright emissive case and its block-emission floor.
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}

// Stand-in for Minecraft's LevelReader: a block getter that knows which chunks are loaded and the world border.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    /**
     * Every position inside build height counts as loaded here, while Minecraft checks whether the
     * chunk is loaded.
     */
    default boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    WorldBorder getWorldBorder();
}

// Stand-in for Minecraft's LevelAccessor: a level that can be changed, ticked later, and heard.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }

    void scheduleTick(BlockPos pos, Block block, int delay);

    long getGameTime();

    RandomSource getRandom();

    MinecraftServer getServer();

    void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    boolean addFreshEntity(Entity entity);
}

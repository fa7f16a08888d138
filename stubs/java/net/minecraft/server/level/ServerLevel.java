// Stand-in for Minecraft's ServerLevel: the level on the server side, belonging to a server.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** Blocks changed since the last broadcast, as the chunk map keeps them. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server) { this(server, Level.OVERWORLD); }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return this; }

    /** Marks the block for the next broadcast to the client. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        changed.add(pos.immutable());
    }

    /**
     * The chunk map's broadcast at the end of a tick: when the connected player is in this level, each changed block goes
     * to the client's level as the block update packet, followed by its block entity's data packet when it sends one.
     */
    public void broadcastChanges() {
        List<BlockPos> sent = List.copyOf(changed);
        changed.clear();
        Level level = NetworkRegistry.clientLevelFor(this);
        if (level == null) return;
        for (BlockPos pos : sent) {
            BlockState state = getBlockState(pos);
            level.setBlock(pos, state, 19);
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            if (blockEntity == null) continue;
            ClientboundBlockEntityDataPacket packet = blockEntity.getUpdatePacket();
            BlockEntity copy = level.getBlockEntity(pos);
            if (packet != null && copy != null && copy.getType() == packet.getType()) copy.onDataPacket(packet, registryAccess());
        }
    }

    /** Players may change blocks inside the world border. */
    @Override
    public boolean mayInteract(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos) {
        // Spawn protection is not checked here. Minecraft's ServerLevel also refuses players whom
        // the server's spawn protection covers.
        return getWorldBorder().isWithinBounds(pos);
    }

    /** Sends particles to the players in view: here they are recorded with their count and speed. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particles.add(new SpawnedParticle(particle, x, y, z, dx, dy, dz, count, speed));
        // Returns the requested count here. Minecraft returns the number of players the particles
        // were sent to.
        return count;
    }
}

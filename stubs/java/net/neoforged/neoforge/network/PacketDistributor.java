// Stand-in for NeoForge's PacketDistributor: sends payloads over the launcher's in-process connection.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) {
        NetworkRegistry.deliver(payload, true);
    }

    /** Only the player that the local client plays reaches a client in this process. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player == NetworkRegistry.serverPlayer()) NetworkRegistry.deliver(payload, false);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload) {
        // Only the local client's player is checked; NeoForge sends to every player in the level
        // within the radius except the excluded one.
        ServerPlayer player = NetworkRegistry.serverPlayer();
        if (player == null || player == excluded || player.level() != level) return;
        if (player.distanceToSqr(x, y, z) < radius * radius) NetworkRegistry.deliver(payload, false);
    }

    private PacketDistributor() {}
}

// Stand-in for NeoForge's network registry: the registered payloads, and the one in-process connection
// between the local client's player and its server player that the launcher sets up.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /**
     * The version is only stored and never compared, whereas NeoForge checks payload versions
     * against the other side's when a connection is negotiated.
     */
    public record Registered<T extends CustomPacketPayload>(String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer, boolean toClient) {}

    private static final Map<ResourceLocation, Registered<?>> PAYLOADS = new LinkedHashMap<>();
    private static ServerPlayer serverPlayer;
    private static Player clientPlayer;
    private static RegistryAccess registryAccess;

    static <T extends CustomPacketPayload> void add(String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer, boolean toClient) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalArgumentException("Payload " + type.id() + " registered twice");
        PAYLOADS.put(type.id(), new Registered<>(version, type, codec, handler, toServer, toClient));
    }

    public static Collection<Registered<?>> payloads() { return PAYLOADS.values(); }

    /** Joins the local client's player to its player on the server; packets travel between these two. */
    public static void connect(ServerPlayer server, Player client, RegistryAccess access) {
        serverPlayer = server;
        clientPlayer = client;
        registryAccess = access;
    }

    public static ServerPlayer serverPlayer() { return serverPlayer; }

    /** The client's level, to which {@code server} sends what changes: null unless the connected player is in it. */
    public static Level clientLevelFor(Level server) {
        return clientPlayer == null || serverPlayer.level() != server ? null : clientPlayer.level();
    }

    /**
     * Encodes the payload into a netty buffer with its codec, decodes it again and hands the copy to the
     * receiving side's handler, whose context answers that side's player.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, boolean toServer) {
        Registered<T> entry = (Registered<T>) PAYLOADS.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (toServer ? !entry.toServer() : !entry.toClient())
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the " + (toServer ? "server" : "client"));
        Player receiver = toServer ? serverPlayer : clientPlayer;
        if (receiver == null) return;
        ByteBuf bytes = Unpooled.buffer();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes, registryAccess);
        try {
            ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec()).encode(buffer, payload);
            T copy = ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec()).decode(buffer);
            if (bytes.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + bytes.readableBytes() + " bytes unread");
            // The handler runs at once, inside the sending call and on the sender's thread; in
            // NeoForge a sent payload is handled later, when the receiving side reads it from its
            // connection.
            entry.handler().handle(copy, () -> receiver);
        } finally {
            bytes.release();
        }
    }

    private NetworkRegistry() {}
}

// Stand-in for NeoForge's FakePlayerFactory: one fake player per server level.
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<ServerLevel, FakePlayer> PLAYERS = new WeakHashMap<>();

    public static FakePlayer getMinecraft(ServerLevel level) {
        return PLAYERS.computeIfAbsent(level, FakePlayer::new);
    }

    private FakePlayerFactory() {}
}

// Stand-in for NeoForge's FakePlayer: a server player that no client plays, used by machines that act as a player.
package net.neoforged.neoforge.common.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    /**
     * No method is overridden here, so this behaves as a plain ServerPlayer; NeoForge's FakePlayer
     * takes a GameProfile and turns ticking and chat messages into no-ops.
     */
    public FakePlayer(ServerLevel level) { super(level.getServer(), level); }
}

// Stand-in for Minecraft's MinecraftServer: holds the player list and counts server ticks.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Counts one server tick; the launcher runs the levels and posts the tick events around it. */
    public void tickServer() {
        tickCount++;
    }
}

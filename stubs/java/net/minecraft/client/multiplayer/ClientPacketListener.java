// Stand-in for Minecraft's ClientPacketListener: the client's connection to a server; present while in a world.
package net.minecraft.client.multiplayer;

/**
 * Handles no packets, unlike Minecraft's.
 */
public class ClientPacketListener {
}

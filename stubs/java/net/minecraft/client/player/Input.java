// Stand-in for Minecraft's Input: the local player's movement input for one tick.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up, down, left, right;
    public boolean jumping;
    public boolean shiftKeyDown;
}

// Stand-in for Minecraft's MouseHandler: whether the mouse is grabbed by the game.
package net.minecraft.client;

public class MouseHandler {
    private boolean grabbed;

    public void grabMouse() {
        // Only sets the flag; Minecraft's also disables the cursor and closes the open screen.
        grabbed = true;
    }

    public boolean isMouseGrabbed() {
        return grabbed;
    }
}

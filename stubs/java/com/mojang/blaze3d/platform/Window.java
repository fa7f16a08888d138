// Stand-in for Mojang's Window: the game window. Where a display is present (DISPLAY set) it is a real 64x64 GLFW
// window whose GL context is made current on the client's thread, as the game does at its start; with no display
// GLFW is never initialised, the handle is a fixed 1 and GLFW's queries on it answer "released".
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class Window {
    private int width = 854, height = 480;
    private final long handle = System.getenv("DISPLAY") == null ? 1L : open();

    /** Initialises GLFW, makes the window and its GL context current here, and starts the renderer on it. */
    private static long open() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start on display " + System.getenv("DISPLAY"));
        long window = GLFW.glfwCreateWindow(64, 64, "roboleg", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW could not make a window with a GL context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderer();
        return window;
    }

    public long getWindow() {
        return handle;
    }

    /** The end of a frame: GLFW takes the window's events, so its buttons and keys read as they are. */
    public void updateDisplay() {
        if (handle != 1L) GLFW.glfwPollEvents();
    }

    /**
     * The value is always 854, and the height always 480, unlike Minecraft, which derives both
     * from the framebuffer size and the GUI scale.
     */
    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }

}

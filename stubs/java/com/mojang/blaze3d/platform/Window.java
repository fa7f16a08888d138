// Stand-in for Mojang's Window: a fixed-size game window; GLFW is never initialised, so its queries on the handle answer "released".
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854, height = 480;

    public long getWindow() {
        return 1L;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }

}

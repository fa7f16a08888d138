// Stand-in for Minecraft's GuiGraphics: a GUI draw target that records what it is given and draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Nothing reaches the screen. Blits and strings are logged, fills and flushes are only counted,
 * and the colour set is stored but tints nothing, where Minecraft's tints later draws.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final int width, height;
    /** Every sprite blitted, in order. */
    public final List<ResourceLocation> blits = new ArrayList<>();
    /** Every string drawn, in order. */
    public final List<String> strings = new ArrayList<>();
    public int fills;
    public int flushes;
    public final float[] color = {1, 1, 1, 1};

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void flush() {
        flushes++;
    }

    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        blits.add(sprite);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        strings.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }
}

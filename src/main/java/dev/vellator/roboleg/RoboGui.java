/*
 * Shared GUI drawing helpers and two button widgets. Panels and buttons are drawn from nine-slice
 * sprites under the roboleg joint path: slice reads the sprite's border, cuts width and height
 * into spans, then emits one textured quad per column and row pair straight to a tesselator after
 * flushing the GuiGraphics batch, while sprites without nine-slice scaling fall back to
 * blitSprite. Text helpers shrink a string to a width and place it around a vertical centre line,
 * and header stacks title lines over an optional subtitle. Metal chooses a panel sprite, button
 * sprite and text colour as one set.
 */
package dev.vellator.roboleg;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiSpriteManager;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

final class RoboGui {
    static final int GAP = 2;

    /**
     * Margin that backing adds around its area and that header keeps on each side of the subtitle.
     */
    static final int FRAME = 4;

    /**
     * Vertical step between header title lines.
     */
    static final int LINE = 9;

    /**
     * TITLE colours header title lines; SIDE is the text colour of the DARK metal.
     */
    static final int TITLE = 0xFF35170C;
    static final int SIDE = 0xFFFFE89A;

    static final int TEXT = 0xFF442406;

    static final int PALE = 0xFFD8CDBA;

    /**
     * The subtitle colour that brass headers replace with their own warning shade.
     */
    static final int WARN = 0xFFFF9C91;

    static final int NUMBER = 0xFFFFFFFF;

    /**
     * Each constant pairs a panel sprite id, a button sprite id and the label colour drawn on that
     * button.
     */
    enum Metal {
        BRASS("panel_brass", "button", TEXT),
        COPPER("panel_copper", "button_copper", 0xFF2B0F07),
        DARK("panel_dark", "button_dark", SIDE);

        final String panel, button;
        final int text;

        Metal(String panel, String button, int text) {
            this.panel = panel;
            this.button = button;
            this.text = text;
        }
    }

    /**
     * Every sprite id resolves under the roboleg namespace in the joint folder.
     */
    static ResourceLocation sprite(String id) {
        return ResourceLocation.fromNamespaceAndPath("roboleg", "joint/" + id);
    }

    static void backing(GuiGraphics g, int x, int y, int w, int h) {
        // Draws a DARK panel reaching FRAME beyond the given area on every side.
        panel(g, Metal.DARK, x - FRAME, y - FRAME, w + FRAME * 2, h + FRAME * 2);
    }

    static void panel(GuiGraphics g, Metal metal, int x, int y, int w, int h) {
        slice(g, metal.panel, x, y, w, h, true);
    }

    static void hollow(GuiGraphics g, int x, int y, int w, int h) {
        slice(g, "key", x, y, w, h, true);
    }

    /**
     * at and size place a piece on screen; from and length locate it in the source sprite, all in
     * pixels.
     */
    private record Span(int at, int size, int from, int length) {
    }

    // Splits a target length into border and middle pieces of a nine-slice source; the middle is stretched or tiled.
    private static List<Span> spans(int target, int piece, int lo, int hi, boolean stretch) {
        ArrayList<Span> out = new ArrayList<>();
        // Borders shrink to half the target when it is small; target 6 with borders 4 and 4 gives
        // 3 and 3 and no middle.
        int first = Math.min(lo, target / 2), last = Math.min(hi, target / 2);
        int mid = target - first - last, midSrc = piece - lo - hi;
        if (first > 0)
            out.add(new Span(0, first, 0, first));
        if (mid > 0 && midSrc > 0) {
            if (stretch) {
                out.add(new Span(first, mid, lo, midSrc));
            } else
                for (int at = 0; at < mid; at += midSrc) {
                    int len = Math.min(midSrc, mid - at);
                    out.add(new Span(first + at, len, lo, len));
                }
        }
        if (last > 0)
            out.add(new Span(target - last, last, piece - last, last));
        return out;
    }

    static void slice(GuiGraphics g, String spriteId, int x, int y, int w, int h, boolean stretch) {
        GuiSpriteManager sprites = Minecraft.getInstance().getGuiSprites();
        TextureAtlasSprite sprite = sprites.getSprite(sprite(spriteId));
        // Sprites without nine-slice scaling are drawn whole at the requested size.
        if (!(sprites.getSpriteScaling(sprite) instanceof GuiSpriteScaling.NineSlice slice)) {
            g.blitSprite(sprite(spriteId), x, y, w, h);
            return;
        }
        GuiSpriteScaling.NineSlice.Border border = slice.border();
        List<Span> cols = spans(w, slice.width(), border.left(), border.right(), stretch);
        List<Span> rows = spans(h, slice.height(), border.top(), border.bottom(), stretch);
        // A zero width or height gives no spans and draws nothing.
        if (cols.isEmpty() || rows.isEmpty())
            return;
        // Flushing first keeps earlier batched GUI draws beneath this direct draw.
        g.flush();
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        Matrix4f pose = g.pose().last().pose();
        BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        for (Span col : cols)
            for (Span row : rows) {
                float x0 = x + col.at, x1 = x0 + col.size;
                float y0 = y + row.at, y1 = y0 + row.size;
                // Source pixel offsets become fractions of the sprite size, which getU and getV
                // map into the sprite's atlas region.
                float u0 = sprite.getU((float) col.from / slice.width()), u1 = sprite.getU((float) (col.from + col.length) / slice.width());
                float v0 = sprite.getV((float) row.from / slice.height()), v1 = sprite.getV((float) (row.from + row.length) / slice.height());
                quad.addVertex(pose, x0, y0, 0).setUv(u0, v0);
                quad.addVertex(pose, x0, y1, 0).setUv(u0, v1);
                quad.addVertex(pose, x1, y1, 0).setUv(u1, v1);
                quad.addVertex(pose, x1, y0, 0).setUv(u1, v0);
            }
        BufferUploader.drawWithShader(quad.buildOrThrow());
    }

    static void fitted(GuiGraphics g, Font font, String text, int x, int y, int room, int colour, boolean drop) {
        // Only ever shrinks: room 50 for text 100 wide gives 0.5; max(1, …) keeps empty text from
        // dividing by zero.
        float scale = Math.min(1f, (float) room / Math.max(1, font.width(text)));
        g.pose().pushPose();
        // y is treated as the text's vertical centre, so the text is drawn 4 scaled pixels above
        // it.
        g.pose().translate(x, y - 4f * scale, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, text, 0, 0, colour, drop);
        g.pose().popPose();
    }

    static void centred(GuiGraphics g, Font font, String text, int centreX, int y, int room, int colour, boolean drop) {
        // Centres on the drawn width, which equals room when the text is too wide and gets shrunk.
        fitted(g, font, text, centreX - Math.min(room, font.width(text)) / 2, y, room, colour, drop);
    }

    static int headerHeight(List<FormattedCharSequence> title, boolean sub) {
        // Padding of 8, or 13 with a subtitle, plus one LINE per title line; two lines with a
        // subtitle give 31.
        return (sub ? 13 : 8) + LINE * title.size();
    }

    static void header(GuiGraphics g, Font font, Metal metal, int x, int y, int w, List<FormattedCharSequence> title, String sub, int subColour) {
        panel(g, metal, x, y, w, headerHeight(title, sub != null));
        // The first title line starts 3 pixels down with a subtitle and 4 without.
        int ty = y + (sub != null ? 3 : 4);
        for (FormattedCharSequence line : title) {
            g.drawString(font, line, x + (w - font.width(line)) / 2, ty, TITLE, false);
            ty += LINE;
        }
        boolean brass = metal == Metal.BRASS;
        // The subtitle is centred 4 below the top of the line after the last title, and gets a
        // drop shadow only on non-brass panels.
        if (sub != null) {
            // brass panels swap the given colour for a darker one that reads on the light metal
            centred(g, font, sub, x + w / 2, ty + 4, w - FRAME * 2,
                    brass ? subColour == WARN ? 0xFFA80F0F : 0xFF8A3A1C : subColour, !brass);
        }
    }

    static class Button extends AbstractButton {
        static final int HEIGHT = 20;

        /**
         * Left non-final, so a button's metal can change after it is built.
         */
        Metal metal;

        private final Runnable press;

        Button(int x, int y, int w, Component message, Metal metal, Runnable press) {
            super(x, y, w, HEIGHT, message);
            this.metal = metal;
            this.press = press;
        }

        @Override
        public void onPress() {
            press.run();
        }

        protected void    picture(GuiGraphics graphic)
        {
            // Inactive buttons are dimmed by 0.55, and the colour is reset afterwards so later
            // draws are not tinted.
            if (!active) graphic.setColor(0.55F, 0.55F, 0.55F, 1f);
            // The hover sprite is used only when the button is both active and hovered or focused.
            slice(graphic, metal.button + (active&& isHoveredOrFocused() ? "_hover" : ""),
                    getX(), getY(), width, height, false);
            graphic.setColor(1f, 1f, 1f, 1f);
        }

        @Override
        protected void renderWidget(GuiGraphics graphic, int mouseX, int mouseY, float delta) {
            picture(graphic);
            // The label is centred on the button and may use its width minus 8.
            centred(graphic, Minecraft.getInstance().font, getMessage().getString(),
                    getX() + width / 2, getY() + height / 2, width - 8, metal.text, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    static final class KeyButton extends AbstractButton {
        private final Runnable press;
        KeyButton(int x, int y, int w, int h, Component message, Runnable press) {
            super(x, y, w, h, message);
            this.press = press;
        }

        @Override
        public void onPress() {
            press.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphic, int mouseX, int mouseY, float delta) {
            // Drawn on the hollow key sprite; the label takes the DARK text colour while hovered
            // or focused and the fixed given colour otherwise.
            hollow(graphic, getX(), getY(), width, height);
            centred(graphic, Minecraft.getInstance().font, getMessage().getString(),
                    getX() + width / 2, getY() + height / 2, width - 10,
                    isHoveredOrFocused() ? Metal.DARK.text : 0xFFFFFFFF, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    private RoboGui() {
    }
}

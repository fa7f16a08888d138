/*
 * Paints the section banners and titles over the creative inventory while the RoboLeg parts tab is
 * shown, placing each banner at the grid row that CreativeSections recorded minus the rows
 * scrolled away.
 */
package dev.vellator.roboleg;

import dev.vellator.roboleg.mixin.CreativeScreenAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;

@EventBusSubscriber(modid = "roboleg", value = Dist.CLIENT)
public final class CreativeSectionBanners {
    private CreativeSectionBanners() {}

    /**
     * Draws the section banners over the visible rows of the RoboLeg parts tab.
     */
    @SubscribeEvent
    public static void draw(ContainerScreenEvent.Render.Foreground e) {
        if (!(e.getContainerScreen() instanceof CreativeModeInventoryScreen)) return;
        // Both the screen type and the selected tab must match, so other tabs are left untouched.
        if (CreativeScreenAccess.roboleg$selectedTab() != RoboLeg.PARTS_TAB.get()) return;
        GuiGraphics g = e.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        for (CreativeSections.Banner banner : CreativeSections.banners()) {
            int row = banner.row() - CreativeSections.scrolledRows();
            // Only the five visible grid rows, 0 to 4, get a banner.
            if (row < 0 || row > 4) continue;
            // Rows are 18 pixels apart starting at y 17, so row 2 sits at y 53.
            int y = 17 + row * 18;
            g.blitSprite(banner.section().banner(), 8, y, 162, 18);
            g.drawString(font, Component.translatable(banner.section().title()),
                    13, y + 5, 0xFFFFFF, true);
        }
    }
}

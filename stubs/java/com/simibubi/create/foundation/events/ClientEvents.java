// Stand-in for Create's ClientEvents: its client game-bus hook that adds each item's TooltipModifier lines.
package com.simibubi.create.foundation.events;

import com.simibubi.create.foundation.item.TooltipModifier;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ClientEvents {
    private ClientEvents() {}

    @SubscribeEvent
    public static void addToItemTooltip(ItemTooltipEvent event) {
        TooltipModifier.apply(event.getItemStack(), event.getToolTip(), Screen.hasShiftDown());
    }
}

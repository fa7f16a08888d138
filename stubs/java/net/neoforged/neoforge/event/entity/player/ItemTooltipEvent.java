// Stand-in for NeoForge's ItemTooltipEvent: posted while an item's tooltip lines are built, so mods can add to them.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class ItemTooltipEvent extends Event {
    private final ItemStack stack;
    private final Player player;
    private final List<Component> toolTip;

    /**
     * Holds no tooltip flags or tooltip context, unlike NeoForge's event, which also offers
     * getFlags and getContext.
     */
    public ItemTooltipEvent(ItemStack stack, Player player, List<Component> toolTip) {
        this.stack = stack;
        this.player = player;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() { return stack; }

    public Player getEntity() { return player; }

    /** The lines so far; listeners add to it. */
    public List<Component> getToolTip() { return toolTip; }
}

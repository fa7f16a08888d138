// Stand-in for Create's TooltipModifier: extra tooltip lines registered per item.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.registry.SimpleRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public interface TooltipModifier {
    SimpleRegistry<net.minecraft.world.item.Item, TooltipModifier> REGISTRY = new SimpleRegistry<>();

    /** Adds this item's lines to its tooltip; shiftDown shows the full description. */
    void modify(ItemStack stack, List<Component> tooltip, boolean shiftDown);

    /** Applies the modifier registered for the stack's item, if any. */
    static void apply(ItemStack stack, List<Component> tooltip, boolean shiftDown) {
        TooltipModifier modifier = REGISTRY.get(stack.getItem());
        if (modifier != null) modifier.modify(stack, tooltip, shiftDown);
    }
}

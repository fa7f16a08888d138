// Stand-in for Create's ItemDescription: a summary and condition/behaviour lines read from the language file.
package com.simibubi.create.foundation.item;

import java.util.List;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Builds only the Shift lines: Create's version also reads numbered control and action keys, shown
 * while Ctrl is held, and caches each description per language.
 */
public final class ItemDescription {
    private ItemDescription() {}

    /** True when the language file holds the key. */
    static boolean has(String key) { return !Component.translatable(key).getString().equals(key); }

    public static class Modifier implements TooltipModifier {
        private final Item item;
        private final FontHelper.Palette palette;

        public Modifier(Item item, FontHelper.Palette palette) {
            this.item = item;
            this.palette = palette;
        }

        @Override
        public void modify(ItemStack stack, List<Component> tooltip, boolean shiftDown) {
            String key = item.getDescriptionId() + ".tooltip";
            if (!has(key + ".summary")) return;
            if (!shiftDown) {
                tooltip.add(Component.translatable("create.tooltip.holdForDescription", "Shift").withStyle(palette.primary()));
                return;
            }
            tooltip.add(Component.translatable(key + ".summary").withStyle(palette.primary()));
            for (int i = 1; has(key + ".condition" + i); i++) {
                tooltip.add(Component.translatable(key + ".condition" + i).withStyle(palette.primary()));
                if (has(key + ".behaviour" + i))
                    tooltip.add(Component.literal(" ").append(Component.translatable(key + ".behaviour" + i)).withStyle(palette.highlight()));
            }
        }
    }
}

/*
 * Runs before the creative item picker scrolls, and only while the parts tab is selected. It hands
 * the picker's item list to CreativeSections.arrange, then reports the row index for the requested
 * scroll. Because arranging happens first, that row index is computed against the list as
 * arranged. Every other tab skips both steps.
 */
package dev.vellator.roboleg.mixin;

import dev.vellator.roboleg.CreativeSections;
import dev.vellator.roboleg.RoboLeg;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arranges the parts tab into sections before the picker scrolls, and reports the scrolled row.
 */
@Mixin(CreativeModeInventoryScreen.ItemPickerMenu.class)
public abstract class CreativeSectionRowsMixin {
    /**
     * The picker's displayed stacks, handed to arrange exactly as the picker holds them.
     */
    @Shadow
    @Final
    public NonNullList<ItemStack> items;

    @Shadow
    protected abstract int getRowIndexForScroll(float scroll);

    @Inject(method = "scrollTo", at = @At("HEAD"))
    private void roboleg$sections(final float scroll, final CallbackInfo ci) {
        // Compares by identity with the registered parts tab.
        if (CreativeScreenAccess.roboleg$selectedTab() != RoboLeg.PARTS_TAB.get()) {
            // Other tabs keep the default layout.
            return;
        }
        CreativeSections.arrange(items);
        CreativeSections.scrolled(getRowIndexForScroll(scroll));
    }
}

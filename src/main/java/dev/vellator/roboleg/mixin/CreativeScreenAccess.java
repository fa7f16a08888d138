/*
 * Adds a generated static getter for the creative screen's selectedTab field. The method body only
 * runs, and throws, if the accessor was never applied.
 */
package dev.vellator.roboleg.mixin;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the creative screen's currently selected tab.
 */
@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeScreenAccess {
    @Accessor("selectedTab")
    static CreativeModeTab roboleg$selectedTab() {
        throw new AssertionError();
    }
}

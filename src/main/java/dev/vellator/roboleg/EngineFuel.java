/*
 * Reads fuel properties of item stacks: burn time from the smelting value, validity as a positive
 * burn time, and grade from Create's superheated blaze burner fuel data map.
 */
package dev.vellator.roboleg;

import com.simibubi.create.api.data.datamaps.BlazeBurnerFuel;
import com.simibubi.create.api.registry.CreateDataMaps;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

/** Burn times and fuel grades of engine fuel items. */
final class EngineFuel {
    static int burnTime(ItemStack stack) {
        return stack.isEmpty() ? 0 : stack.getBurnTime(RecipeType.SMELTING);
    }

    static boolean advanced(ItemStack stack) {
        BlazeBurnerFuel data = stack.getItem().builtInRegistryHolder().getData(CreateDataMaps.SUPERHEATED_BLAZE_BURNER_FUELS);
        // An item with no superheated entry, or a zero burn time there, is not advanced; this
        // check is independent of valid.
        return data != null && data.burnTime() > 0;
    }

    static boolean valid(ItemStack stack) {
        return burnTime(stack) > 0;
    }
}

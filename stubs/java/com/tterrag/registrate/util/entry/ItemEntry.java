// Stand-in for Registrate's ItemEntry: a registered item.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemEntry<T extends Item> extends RegistryEntry<Item, T> {
    public ItemEntry(ResourceLocation id, Supplier<T> factory) {
        super(BuiltInRegistries.ITEM, ResourceKey.create(Registries.ITEM, id), factory);
    }

    /**
     * Gives only a one-item stack; Registrate's ItemEntry also has asStack with a count.
     */
    public ItemStack asStack() { return new ItemStack(get()); }

    public boolean isIn(ItemStack stack) { return stack.is(get()); }
}

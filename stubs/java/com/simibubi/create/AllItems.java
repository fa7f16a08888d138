// Stand-in for Create's AllItems: the wrench and super glue, as registered items under "create".
package com.simibubi.create;

import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.tterrag.registrate.util.entry.ItemEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    public static final ItemEntry<WrenchItem> WRENCH = new ItemEntry<>(ResourceLocation.fromNamespaceAndPath("create", "wrench"),
            () -> new WrenchItem(new Item.Properties().stacksTo(1)));
    /**
     * A plain item here; Create's super glue is its own item class.
     */
    public static final ItemEntry<Item> SUPER_GLUE = new ItemEntry<>(ResourceLocation.fromNamespaceAndPath("create", "super_glue"),
            () -> new Item(new Item.Properties().stacksTo(1)));

    private AllItems() {}
}

// Stand-in for Create's CreateDataMaps: the item data maps of blaze burner fuels.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.data.datamaps.BlazeBurnerFuel;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public final class CreateDataMaps {
    public static final DataMapType<Item, BlazeBurnerFuel> SUPERHEATED_BLAZE_BURNER_FUELS = DataMapType.builder(
            ResourceLocation.fromNamespaceAndPath("create", "superheated_blaze_burner_fuels"), Registries.ITEM,
            BlazeBurnerFuel.CODEC).build();

    private CreateDataMaps() {}
}

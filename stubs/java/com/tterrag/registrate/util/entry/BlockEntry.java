// Stand-in for Registrate's BlockEntry: a registered block and its default state.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntry<T extends Block> extends RegistryEntry<Block, T> {
    /**
     * Registrate builds its entries from its registrate and a registry holder, not from an id and
     * a factory.
     */
    public BlockEntry(ResourceLocation id, Supplier<T> factory) {
        super(BuiltInRegistries.BLOCK, ResourceKey.create(Registries.BLOCK, id), factory);
    }

    public BlockState getDefaultState() { return get().defaultBlockState(); }

    public boolean has(BlockState state) { return state.is(get()); }
}

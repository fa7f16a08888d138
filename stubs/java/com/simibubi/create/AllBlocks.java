// Stand-in for Create's AllBlocks: the Create blocks the mod names, as plain registered blocks under "create".
package com.simibubi.create;

import com.simibubi.create.content.contraptions.bearing.SailBlock;
import com.simibubi.create.content.decoration.encasing.CasingBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.tterrag.registrate.util.entry.BlockEntry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    public static final BlockEntry<CasingBlock> ANDESITE_CASING = entry("andesite_casing", () -> new CasingBlock(casing()));
    public static final BlockEntry<CasingBlock> RAILWAY_CASING = entry("railway_casing", () -> new CasingBlock(casing()));
    public static final BlockEntry<Block> COPYCAT_BASE = entry("copycat_base", () -> new Block(BlockBehaviour.Properties.of()));
    public static final BlockEntry<RedstoneLinkBlock> REDSTONE_LINK = entry("redstone_link",
            () -> new RedstoneLinkBlock(BlockBehaviour.Properties.of().noOcclusion()));
    /**
     * A plain block here; Create registers the mechanical pump as its own pump block type, with a
     * block entity.
     */
    public static final BlockEntry<Block> MECHANICAL_PUMP = entry("mechanical_pump", () -> new Block(BlockBehaviour.Properties.of()));
    public static final BlockEntry<CreativeMotorBlock> CREATIVE_MOTOR = entry("creative_motor", () -> new CreativeMotorBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<SailBlock> SAIL = entry("sail", () -> new SailBlock(BlockBehaviour.Properties.of().noOcclusion()));

    private AllBlocks() {}

    private static BlockBehaviour.Properties casing() {
        return BlockBehaviour.Properties.of().strength(2.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops();
    }

    private static <T extends Block> BlockEntry<T> entry(String name, Supplier<T> factory) {
        return new BlockEntry<>(ResourceLocation.fromNamespaceAndPath("create", name), factory);
    }
}

// Stand-in for Simulated's block registry entries that the mod names.
package dev.simulated_team.simulated.index;

import com.tterrag.registrate.util.entry.BlockEntry;

import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Three fixed block entries in the simulated namespace, each built lazily with strength 2.5 and no
 * occlusion; the class is never instantiated.
 */
public final class SimBlocks {
    private SimBlocks() {}

    public static final BlockEntry<SwivelBearingBlock> SWIVEL_BEARING = new BlockEntry<>(
            ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing"),
            () -> new SwivelBearingBlock(BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    public static final BlockEntry<SwivelBearingPlateBlock> SWIVEL_BEARING_LINK_BLOCK = new BlockEntry<>(
            ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing_link_block"),
            () -> new SwivelBearingPlateBlock(BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    public static final BlockEntry<AugerShaftBlock> AUGER_SHAFT = new BlockEntry<>(
            ResourceLocation.fromNamespaceAndPath("simulated", "auger_shaft"),
            () -> new AugerShaftBlock(BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));
}

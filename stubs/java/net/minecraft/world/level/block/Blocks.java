// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the other stand-ins name.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5f, 6)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2, 6)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2, 3).sound(SoundType.WOOD)));
    public static final Block BARREL = register("barrel", new BarrelBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5f).sound(SoundType.WOOD)));
    /**
     * Minecraft's lever also sets a stone sound and a destroy push reaction, and its water adds
     * liquid(), a destroy push reaction and an empty sound. These stubs leave them out.
     */
    public static final Block LEVER = register("lever", new LeverBlock(BlockBehaviour.Properties.of().noCollission().strength(0.5f)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100).noLootTable()));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private Blocks() {}
}

// Stand-in for NeoForge's BlockCapability: a named capability of blocks, with the providers registered per block-entity type.
package net.neoforged.neoforge.capabilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new LinkedHashMap<>();

    public BlockCapability(ResourceLocation name) { this.name = name; }

    public ResourceLocation name() { return name; }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        // A second provider for a type replaces the first here; NeoForge keeps both and asks them
        // in order.
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /** The block-entity types that have a provider, in registration order. */
    public List<BlockEntityType<?>> registeredTypes() { return List.copyOf(providers.keySet()); }

    /**
     * What Level.getCapability answers: the provider registered for the type of the block entity at pos, or null.
     * A container block entity without a provider answers an item handler over its slots, as NeoForge's own
     * providers for vanilla containers do.
     */
    @SuppressWarnings("unchecked")
    public T getCapability(Level level, BlockPos pos, C context) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return null;
        ICapabilityProvider<BlockEntity, C, T> provider = providers.get(be.getType());
        if (provider != null) return provider.getCapability(be, context);
        // Unlike NeoForge, which registers this fallback only for vanilla block entities, any
        // Container gets it here.
        if (this == Capabilities.ItemHandler.BLOCK && be instanceof Container container)
            return (T) new InvWrapper(container);
        return null;
    }

    @Override public String toString() { return "BlockCapability[" + name + "]"; }
}

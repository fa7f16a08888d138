// Stand-in for NeoForge's EntityRenderersEvent: mods register block-entity renderers on the mod bus.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final BlockEntityRenderDispatcher dispatcher;
        private final List<BlockEntityType<?>> registered = new ArrayList<>();

        public RegisterRenderers(BlockEntityRenderDispatcher dispatcher) { this.dispatcher = dispatcher; }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            dispatcher.register(type, provider);
            registered.add(type);
        }

        /**
         * getRegistered exists only in this stub, for reading back the registered types;
         * NeoForge's RegisterRenderers has no such method.
         */
        public List<BlockEntityType<?>> getRegistered() { return registered; }
    }
}

// Stand-in for NeoForge's IClientItemExtensions: client-side hooks of an item, here its custom item renderer.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /** The renderer of items whose model is builtin/entity; null means none. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }

    /** The extensions registered for the item, or DEFAULT. */
    static IClientItemExtensions of(Item item) {
        return RegisterClientExtensionsEvent.ITEMS.getOrDefault(item, DEFAULT);
    }
}

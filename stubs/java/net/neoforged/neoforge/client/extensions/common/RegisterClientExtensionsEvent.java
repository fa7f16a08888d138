// Stand-in for NeoForge's RegisterClientExtensionsEvent: mods attach client extensions to their items on the mod bus.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    static final Map<Item, IClientItemExtensions> ITEMS = new LinkedHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (ITEMS.containsKey(item)) throw new IllegalStateException("Item " + item + " already has client extensions");
            ITEMS.put(item, extensions);
        }
    }

    /**
     * registeredItems exists only in this stub; NeoForge's RegisterClientExtensionsEvent has no
     * such method.
     */
    public static Map<Item, IClientItemExtensions> registeredItems() { return java.util.Collections.unmodifiableMap(ITEMS); }
}

// Stand-in for Minecraft's Registry: values kept in a map keyed by ResourceLocation, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Every registry here gives null from get for an unknown id, and null from getKey for an
 * unregistered value. Minecraft's block, item and fluid registries are defaulted, and give air or
 * the empty fluid instead.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + registry.key.location());
        registry.byId.put(id, value);
        registry.idOf.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** The value under the id, or null. */
    public T get(ResourceLocation id) { return byId.get(id); }

    /** The id of a registered value, or null. */
    public ResourceLocation getKey(T value) { return idOf.get(value); }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(idOf.get(value)).map(id -> ResourceKey.create(key, id));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> entry) {
        T value = byId.get(entry.location());
        if (value == null) throw new IllegalStateException("Missing key in " + key.location() + ": " + entry.location());
        return new Holder.Reference<>(entry, value);
    }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public Set<ResourceLocation> keySet() { return byId.keySet(); }

    @Override public Iterator<T> iterator() { return byId.values().iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}

// Stand-in for NeoForge's DeferredRegister: entries of one registry and namespace, registered on the registry event.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (attached) throw new IllegalStateException("Cannot register new entries to DeferredRegister after it was attached");
        DeferredHolder<T, I> holder = DeferredHolder.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
        for (DeferredHolder<T, ? extends T> existing : entries.keySet())
            if (existing.getId().equals(holder.getId())) throw new IllegalArgumentException("Duplicate registration " + name);
        entries.put(holder, supplier);
        return holder;
    }

    /** Attaches to the mod bus: the entries are made and registered, in order, when their registry's event comes. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        for (var entry : entries.entrySet()) {
            T value = event.register(registryKey, entry.getKey().getId(), entry.getValue());
            ((DeferredHolder<T, T>) entry.getKey()).bind(value);
        }
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        // This is a copy taken now, so entries registered later are missing from it; NeoForge
        // returns a live unmodifiable view of its entries.
        return Collections.unmodifiableCollection(new ArrayList<>(entries.keySet()));
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }

    public String getNamespace() { return namespace; }
}

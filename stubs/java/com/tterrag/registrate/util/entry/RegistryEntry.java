// Stand-in for Registrate's RegistryEntry: a holder that makes its object on first use and registers it under its id.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.DeferredHolder;

public class RegistryEntry<R, T extends R> extends DeferredHolder<R, T> implements Holder<R> {
    private final Registry<R> registry;
    private final Supplier<T> factory;
    private T made;

    public RegistryEntry(Registry<R> registry, ResourceKey<R> key, Supplier<T> factory) {
        super(key);
        this.registry = registry;
        this.factory = factory;
    }

    /**
     * Makes and registers the object on first get; Registrate registers it during the registry
     * event instead.
     */
    @Override
    public synchronized T get() {
        if (made == null) {
            made = factory.get();
            Registry.register(registry, getId(), made);
        }
        return made;
    }

    @Override
    public T value() { return get(); }

    public boolean is(Object entry) { return entry != null && entry == get(); }
}

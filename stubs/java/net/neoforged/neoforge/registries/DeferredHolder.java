// Stand-in for NeoForge's DeferredHolder: a registry entry by id, filled when its registry event is posted.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registry, id));
    }

    /** Throws until the registry event has registered the value, as in the game. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    public boolean isBound() { return value != null; }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    /**
     * Only DeferredRegister calls bind, so a holder made through create for an entry registered
     * elsewhere stays unbound; NeoForge's holder resolves its id from the registry itself.
     */
    void bind(T value) { this.value = value; }

    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}

// Stand-in for Minecraft's Holder: a reference to a registered value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public interface Holder<T> {
    T value();

    /** NeoForge's data map entry for this holder's registry id; null for a value that is not registered. */
    default <A> A getData(DataMapType<T, A> type) { return null; }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public <A> A getData(DataMapType<T, A> type) { return type.get(key.location()); }
    }
}

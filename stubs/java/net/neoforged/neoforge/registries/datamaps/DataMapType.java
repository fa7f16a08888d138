// Stand-in for NeoForge's DataMapType: a named map of data attached to the entries of one registry.
package net.neoforged.neoforge.registries.datamaps;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DataMapType<R, T> {
    private final ResourceLocation id;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Codec<T> codec;
    /**
     * Values live on the type itself and come only from put; in NeoForge they are loaded from data
     * map files in datapacks and read through the registry or a holder, not the type.
     */
    private final Map<ResourceLocation, T> values = new HashMap<>();

    private DataMapType(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
    }

    public static <T, R> Builder<T, R> builder(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        return new Builder<>(id, registryKey, codec);
    }

    public ResourceLocation id() { return id; }

    public ResourceKey<? extends Registry<R>> registryKey() { return registryKey; }

    public Codec<T> codec() { return codec; }

    /** The data attached to the registry entry with this id, or null. */
    public T get(ResourceLocation entry) { return values.get(entry); }

    /** Attaches data to an entry, as loading a data map file does. */
    public void put(ResourceLocation entry, T value) { values.put(entry, value); }

    public static final class Builder<T, R> {
        private final ResourceLocation id;
        private final ResourceKey<? extends Registry<R>> registryKey;
        private final Codec<T> codec;

        private Builder(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
            this.id = id;
            this.registryKey = registryKey;
            this.codec = codec;
        }

        public DataMapType<R, T> build() { return new DataMapType<>(id, registryKey, codec); }
    }
}

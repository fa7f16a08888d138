// Stand-in for Create's BlazeBurnerFuel: a fuel's burn time in a blaze burner data map.
package com.simibubi.create.api.data.datamaps;

import com.mojang.serialization.Codec;

public record BlazeBurnerFuel(int burnTime) {
    public static final Codec<BlazeBurnerFuel> CODEC = Codec.INT.xmap(BlazeBurnerFuel::new, BlazeBurnerFuel::burnTime);
}

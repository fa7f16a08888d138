// Stand-in for Mojang's MapCodec: here only the unit codec, which stands for one value (blocks hand one out; nothing decodes it).
package com.mojang.serialization;

import java.util.function.Supplier;

public final class MapCodec<A> {
    private final Supplier<A> value;

    private MapCodec(Supplier<A> value) { this.value = value; }

    /**
     * Cannot decode or encode, unlike Mojang's.
     */
    public static <A> MapCodec<A> unit(Supplier<A> value) { return new MapCodec<>(value); }
}

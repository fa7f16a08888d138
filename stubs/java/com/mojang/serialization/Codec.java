// Stand-in for Mojang's Codec: turns a value into JSON and back (Gson trees stand in for DynamicOps).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Integer> INT = new Codec<>() {
        // Gson throws here on a non-number, where Mojang's codecs return an error result.
        @Override public Integer decode(JsonElement json) { return json.getAsInt(); }
        @Override public JsonElement encode(Integer value) { return new JsonPrimitive(value); }
    };

    A decode(JsonElement json);

    JsonElement encode(A value);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public S decode(JsonElement json) { return to.apply(self.decode(json)); }
            @Override public JsonElement encode(S value) { return self.encode(from.apply(value)); }
        };
    }
}

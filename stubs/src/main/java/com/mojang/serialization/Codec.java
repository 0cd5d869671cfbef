// Stand-in for Mojang's com.mojang.serialization.Codec (DataFixerUpper type): only what OmniControl and the stand-ins call.
package com.mojang.serialization;

import java.util.function.Function;

/** Writes a value to a data format and reads it back. */
public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) { return DataResult.success(ops.createString(input)); }
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) { return self.encodeStart(ops, from.apply(input)); }
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        };
    }
}

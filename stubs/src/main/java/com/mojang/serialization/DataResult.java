// Stand-in for Mojang's com.mojang.serialization.DataResult (DataFixerUpper type): only what OmniControl and the stand-ins call.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value, or an error message. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) { this.value = value; this.message = message; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    /**
     * Here error(null) counts as a success, unlike DataFixerUpper, where every error() result
     * fails.
     */
    public boolean isSuccess() { return message == null; }

    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return isSuccess() ? success(f.apply(value)) : error(message);
    }

    @Override public String toString() { return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error[" + message.get() + "]"; }
}

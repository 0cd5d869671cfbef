package com.pelredex.omnicontrol.api.nodeworks;

import com.google.gson.JsonElement;

/** Versioned JSON codec for a single Portable Value kind. */
public interface ValueCodec<T> {
    JsonElement encode(T value);
    /**
     * The version the data was written with is passed in, so older encodings can be told apart.
     */
    T decode(JsonElement data, int version);
}

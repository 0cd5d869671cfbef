// Stand-in for Mojang's com.mojang.serialization.DynamicOps (DataFixerUpper type): only what the stand-ins call.
package com.mojang.serialization;

/** A data format a Codec writes to and reads from (NbtOps for NBT tags). */
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

}

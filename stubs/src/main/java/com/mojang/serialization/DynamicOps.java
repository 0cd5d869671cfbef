// Stand-in for Mojang's com.mojang.serialization.DynamicOps (DataFixerUpper type): only what the stand-ins call.
package com.mojang.serialization;

/** A data format a Codec writes to and reads from (NbtOps for NBT tags). */
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    default T createInt(int value) { return createNumeric(value); }

    default T createLong(long value) { return createNumeric(value); }

    default T createBoolean(boolean value) { return createNumeric((byte) (value ? 1 : 0)); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
}

/*
 * Pairs a value type id with its provider, provider version, schema version and codec; any null
 * field, any blank provider text or a schema version below 1 is rejected.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import net.minecraft.resources.ResourceLocation;

/** Describes one Portable Value type, its provider and its codec. */
public record ValueTypeDefinition<T>(ResourceLocation id, String providerId, String providerVersion,
        int schemaVersion, ValueCodec<T> codec) {
    public ValueTypeDefinition {
        if (id == null || providerId == null || providerId.isBlank() || providerVersion == null
                || providerVersion.isBlank() || schemaVersion < 1 || codec == null)
            throw new IllegalArgumentException("Incomplete value type definition");
    }
}

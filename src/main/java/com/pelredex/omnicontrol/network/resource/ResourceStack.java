/*
 * Pairs a non-null variant with a strictly positive amount, enforced at construction.
 */
package com.pelredex.omnicontrol.network.resource;

import java.util.Objects;

public record ResourceStack(ResourceVariant variant, long amount) {
    public ResourceStack {
        Objects.requireNonNull(variant);
        if (amount <= 0) throw new IllegalArgumentException("Resource amount must be positive");
    }
}

/*
 * The contract that every resource adapter fulfils for the flow engine. By default, stored is
 * measured as a simulated extract of Long.MAX_VALUE, and -1 means the capacity is unknown.
 */
package com.pelredex.omnicontrol.network.resource;

import java.util.List;

/** Access to the resources exposed by one resolved block face. */
public interface ResourcePort {
    ResourceFamily family();
    List<ResourceVariant> variants();
    default long stored(ResourceVariant variant) { return simulateExtract(variant, Long.MAX_VALUE); }
    default long capacity(ResourceVariant variant) { return -1L; }
    default long totalStored() { return variants().stream().mapToLong(this::stored).sum(); }
    default long totalCapacity() { return -1L; }

    long simulateExtract(ResourceVariant variant, long amount);
    long extract(ResourceVariant variant, long amount);
    long simulateInsert(ResourceStack stack);
    long insert(ResourceStack stack);
}

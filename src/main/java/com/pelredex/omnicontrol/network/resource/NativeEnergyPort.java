/*
 * Adapts a NeoForge IEnergyStorage to ResourcePort so that energy blocks can be read and moved
 * like other resources. It reports a single variant, the energy variant. Any other variant reads
 * as 0 stored and -1 capacity. Simulated and real transfers share private helpers that differ only
 * in the simulate flag passed to the handler.
 */
package com.pelredex.omnicontrol.network.resource;

import java.util.List;

import net.neoforged.neoforge.energy.IEnergyStorage;

record NativeEnergyPort(IEnergyStorage handler) implements ResourcePort {
    @Override public ResourceFamily family() { return ResourceFamily.ENERGY; }
    @Override public List<ResourceVariant> variants() { return List.of(ResourceVariant.energy()); }
    @Override public long stored(ResourceVariant variant) { return ResourceVariant.energy().equals(variant) ? Math.max(0, handler.getEnergyStored()) : 0L; }
    @Override public long capacity(ResourceVariant variant) { return ResourceVariant.energy().equals(variant) ? Math.max(0, handler.getMaxEnergyStored()) : -1L; }
    @Override public long totalCapacity() { return Math.max(0, handler.getMaxEnergyStored()); }
    @Override public long simulateExtract(ResourceVariant variant, long amount) { return extract(variant, amount, true); }
    @Override public long extract(ResourceVariant variant, long amount) { return extract(variant, amount, false); }
    private long extract(ResourceVariant variant, long amount, boolean simulate) {
        if (!ResourceVariant.energy().equals(variant) || amount <= 0 || !handler.canExtract()) return 0;
        // Requests above the int range are cut to Integer.MAX_VALUE before the handler call. The
        // handler's answer is then clamped into 0..amount, so a reply that is negative or larger
        // than the request cannot inflate the count.
        return Math.max(0, Math.min(amount, handler.extractEnergy((int) Math.min(amount, Integer.MAX_VALUE), simulate)));
    }
    @Override public long simulateInsert(ResourceStack stack) { return insert(stack, true); }
    @Override public long insert(ResourceStack stack) { return insert(stack, false); }
    private long insert(ResourceStack stack, boolean simulate) {
        if (!ResourceVariant.energy().equals(stack.variant()) || !handler.canReceive()) return 0;
        return Math.max(0, Math.min(stack.amount(), handler.receiveEnergy((int) Math.min(stack.amount(), Integer.MAX_VALUE), simulate)));
    }
}

/*
 * Moves a quantity of one resource variant between two ports by simulating extraction and
 * insertion first and then committing, so the destination is only offered what the source can give
 * and it can accept. Whatever is extracted but not inserted goes back to the source, and any part
 * the source refuses is passed to a recovery callback.
 */
package com.pelredex.omnicontrol.network.resource;

import java.util.Objects;
import java.util.function.Consumer;

public final class ResourceTransfers {
    private ResourceTransfers() {}

    public static long move(ResourcePort source, ResourcePort destination,
            ResourceVariant variant, long amount) {
        // The default recovery throws, so a quantity that cannot be returned surfaces as an
        // exception.
        return move(source, destination, variant, amount, remainder -> {
            throw new IllegalStateException(
                    "Resource could not be returned to its source: " + remainder.amount());
        });
    }

    public static long move(ResourcePort source, ResourcePort destination,
            ResourceVariant variant, long amount, Consumer<ResourceStack> recovery) {
        Objects.requireNonNull(source); Objects.requireNonNull(destination);
        Objects.requireNonNull(variant); Objects.requireNonNull(recovery);
        // Returns zero without touching either port for a nonpositive amount, a port moved to
        // itself, or a family mismatch.
        if (amount <= 0 || source == destination || source.family() != variant.family()
                || destination.family() != variant.family()) return 0;
        long available = checked(source.simulateExtract(variant, amount), amount);
        if (available == 0) return 0;
        long accepted = checked(destination.simulateInsert(
                new ResourceStack(variant, available)), available);
        if (accepted == 0) return 0;
        long extracted = checked(source.extract(variant, accepted), accepted);
        if (extracted == 0) return 0;
        long inserted = checked(destination.insert(
                new ResourceStack(variant, extracted)), extracted);
        // Example: amount 100, source offers 80, destination accepts 50, extraction gives 50,
        // insertion takes 45; 5 go back to the source and 45 is returned.
        if (inserted < extracted)
            recover(source, variant, extracted - inserted, recovery);
        return inserted;
    }

    private static void recover(ResourcePort source, ResourceVariant variant,
            long amount, Consumer<ResourceStack> recovery) {
        long returned = checked(source.insert(
                new ResourceStack(variant, amount)), amount);
        if (returned < amount)
            recovery.accept(new ResourceStack(variant, amount - returned));
    }

    /**
     * Rejects any provider answer that is negative or above the quantity requested.
     */
    private static long checked(long actual, long requested) {
        if (actual < 0 || actual > requested)
            throw new IllegalStateException("Resource provider returned an invalid quantity: " + actual);
        return actual;
    }
}

/*
 * Resolves a block face to a ResourcePort. Registered providers are asked in registration order,
 * filtered by family and optionally by provider id, and the first non-null answer wins. Only when
 * no provider id is given does it fall back to the block's NeoForge fluid or energy capability.
 * Registering returns a handle whose close removes that entry. The copy-on-write list lets lookups
 * iterate while registrations change.
 */
package com.pelredex.omnicontrol.network.resource;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Registered storage providers, falling back to native fluid and energy capabilities. */
public final class ResourceProviders {
    private ResourceProviders() {}

    @FunctionalInterface
    public interface Provider {
        ResourcePort find(ServerLevel level, BlockPos pos, Direction side);
    }

    private record Entry(ResourceFamily family, ResourceLocation id, Provider provider) {}
    /**
     * Earlier entries shadow later ones that answer for the same face.
     */
    private static final CopyOnWriteArrayList<Entry> REGISTERED = new CopyOnWriteArrayList<>();

    /** Closing the returned handle unregisters the provider. */
    public static AutoCloseable register(ResourceFamily family, Provider provider) {
        return register(family, null, provider);
    }

    /**
     * When a specific provider id is requested, entries whose id is null or different are skipped.
     */
    public static AutoCloseable register(ResourceFamily family, ResourceLocation id, Provider provider) {
        var entry = new Entry(Objects.requireNonNull(family), id,
                Objects.requireNonNull(provider));
        REGISTERED.add(entry);
        // Removal goes by record equality, so closing the handle removes the first entry equal to
        // this one.
        return () -> REGISTERED.remove(entry);
    }

    public static ResourcePort find(ServerLevel level, BlockPos pos, Direction side, ResourceFamily family) {
        return find(level, pos, side, family, null);
    }

    public static ResourcePort find(ServerLevel level, BlockPos pos, Direction side,
            ResourceFamily family, ResourceLocation providerId) {
        Objects.requireNonNull(level); Objects.requireNonNull(pos);
        Objects.requireNonNull(side); Objects.requireNonNull(family);
        // A position whose chunk the level does not have gives null without any provider being
        // asked.
        if (!level.hasChunkAt(pos)) return null;
        for (var entry : REGISTERED) {
            if (entry.family() != family || providerId != null && !providerId.equals(entry.id())) continue;
            var resolved = entry.provider().find(level, pos, side);
            if (resolved != null) {
                // A provider that answers with a port of another family is rejected by throwing.
                if (resolved.family() != family) throw new IllegalStateException("Resource provider returned wrong family");
                return resolved;
            }
        }
        // A named provider that gave no port yields null; there is no native fallback in that
        // case.
        if (providerId != null) return null;
        if (family == ResourceFamily.FLUID) {
            IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
            return handler == null ? null : new NativeFluidPort(handler);
        }
        if (family == ResourceFamily.ENERGY) {
            IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
            return storage == null ? null : new NativeEnergyPort(storage);
        }
        // Families other than fluid and energy have no native capability fallback.
        return null;
    }

    /**
     * No provider id is passed, so registered providers and the native fallback both count.
     */
    public static boolean has(ServerLevel level, BlockPos pos, Direction side, ResourceFamily family) {
        return find(level, pos, side, family) != null;
    }
}

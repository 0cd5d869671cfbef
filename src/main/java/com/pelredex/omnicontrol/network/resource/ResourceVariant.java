/*
 * Identifies one kind of resource within a family, used as a key by ports and transfers. Energy is
 * a single shared instance, fluids are keyed by a one-unit copy of their stack, and other families
 * supply an id and identity object through custom. Equality and hashing follow the family: fluids
 * compare fluid and components only.
 */
package com.pelredex.omnicontrol.network.resource;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;

/** Immutable typed key. Fluid amounts are transport quantities, not identity. */
public final class ResourceVariant {
    private static final ResourceVariant ENERGY = new ResourceVariant(
            ResourceFamily.ENERGY, null, "energy");
    private final ResourceFamily family;
    private final ResourceLocation id;
    private final Object identity;

    private ResourceVariant(ResourceFamily family, ResourceLocation id, Object identity) {
        this.family = Objects.requireNonNull(family);
        this.id = id; this.identity = Objects.requireNonNull(identity);
    }
    public static ResourceVariant energy() { return ENERGY; }
    public static ResourceVariant fluid(FluidStack stack) {
        if (stack == null || stack.isEmpty())
            throw new IllegalArgumentException("Fluid identity requires a nonempty stack");
        // The amount is set to 1 on a copy, so the caller's stack is untouched and amount never
        // affects identity.
        FluidStack key = stack.copy(); key.setAmount(1);
        return new ResourceVariant(ResourceFamily.FLUID,
                BuiltInRegistries.FLUID.getKey(key.getFluid()), key);
    }
    public static ResourceVariant custom(ResourceFamily family, ResourceLocation id,
            Object identity) {
        // Keeping FLUID out of custom keeps the FluidStack casts in equals, hashCode and
        // fluidStack valid.
        if (family == ResourceFamily.FLUID || family == ResourceFamily.ENERGY)
            throw new IllegalArgumentException("Use the native fluid or energy factory");
        return new ResourceVariant(family, id, identity);
    }

    public ResourceFamily family() { return family; }
    public ResourceLocation id() { return id; }
    /**
     * Fluid identities are handed out as copies so the stored key cannot be mutated.
     */
    public Object identity() { return identity instanceof FluidStack f ? f.copy() : identity; }
    public FluidStack fluidStack(int amount) {
        if (family != ResourceFamily.FLUID || amount < 1)
            throw new IllegalArgumentException("Not a positive fluid amount");
        FluidStack copy = ((FluidStack)identity).copy(); copy.setAmount(amount); return copy;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ResourceVariant variant) || family != variant.family) return false;
        if (family == ResourceFamily.FLUID)
            return FluidStack.isSameFluidSameComponents((FluidStack)identity,
                    (FluidStack)variant.identity);
        return Objects.equals(id, variant.id) && Objects.equals(identity, variant.identity);
    }
    @Override public int hashCode() {
        // Hashing fluids by fluid alone stays consistent with equals, since equal stacks share a
        // fluid; stacks differing only in components share a hash.
        return family == ResourceFamily.FLUID
            ? Objects.hash(family, ((FluidStack)identity).getFluid())
            : Objects.hash(family, id, identity);
    }
}

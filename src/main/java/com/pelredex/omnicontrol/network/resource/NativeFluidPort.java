/*
 * Wraps a NeoForge IFluidHandler as a fluid-family ResourcePort by scanning its tanks by index.
 * Listing variants, summing stored amounts and summing capacity all walk every tank. Extraction
 * and insertion go through the handler's own drain and fill, called with SIMULATE or EXECUTE.
 * Amounts are longs here but ints in the handler, so each request is clamped to Integer.MAX_VALUE
 * before it is passed on.
 */
package com.pelredex.omnicontrol.network.resource;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

record NativeFluidPort(IFluidHandler handler) implements ResourcePort {

    @Override public ResourceFamily family() { return ResourceFamily.FLUID; }

    @Override
    public List<ResourceVariant> variants() {
        var result = new ArrayList<ResourceVariant>();
        for (int index = 0; index < handler.getTanks(); index++) {
            var fluid = handler.getFluidInTank(index);
            if (!fluid.isEmpty()) {
                var variant = ResourceVariant.fluid(fluid);
                // Tanks holding the same variant yield one entry, kept in the order it first
                // appears.
                if (!result.contains(variant)) result.add(variant);
            }
        }
        return List.copyOf(result);
    }

    @Override
    public long stored(ResourceVariant variant) {
        if (variant.family() != ResourceFamily.FLUID) return 0L;
        long total = 0L;
        for (int index = 0; index < handler.getTanks(); index++) {
            var fluid = handler.getFluidInTank(index);
            if (!fluid.isEmpty() && ResourceVariant.fluid(fluid).equals(variant)) total += fluid.getAmount();
        }
        return total;
    }

    @Override
    public long capacity(ResourceVariant variant) {
        if (variant.family() != ResourceFamily.FLUID) return -1L;
        long total = 0L;
        for (int index = 0; index < handler.getTanks(); index++) {
            var fluid = handler.getFluidInTank(index);
            // Empty tanks count toward a variant's capacity because they could still take it. For
            // example, three 1000-unit tanks holding water, nothing and lava give water a capacity
            // of 2000.
            if (fluid.isEmpty() || ResourceVariant.fluid(fluid).equals(variant)) {
                total += handler.getTankCapacity(index);
            }
        }
        return total;
    }

    @Override
    public long totalCapacity() {
        long total = 0L;
        for (int index = 0; index < handler.getTanks(); index++) {
            total += handler.getTankCapacity(index);
        }
        return total;
    }

    @Override public long simulateExtract(ResourceVariant variant, long amount) {
        return drain(variant, amount, IFluidHandler.FluidAction.SIMULATE);
    }

    @Override public long extract(ResourceVariant variant, long amount) {
        return drain(variant, amount, IFluidHandler.FluidAction.EXECUTE);
    }

    private long drain(ResourceVariant variant, long amount, IFluidHandler.FluidAction action) {
        if (variant.family() != ResourceFamily.FLUID || amount <= 0) return 0L;
        var requested = variant.fluidStack((int) Math.min(amount, Integer.MAX_VALUE));
        var drained = handler.drain(requested, action);
        if (drained.isEmpty()) return 0L;
        // The request names the variant, so a drained stack of a different variant breaks the port
        // contract and throws rather than being counted as the requested fluid.
        if (!ResourceVariant.fluid(drained).equals(variant)) {
            throw new IllegalStateException("Fluid handler drained a different variant");
        }
        // Clamped to the request in case the handler reports more than was asked.
        return Math.min(drained.getAmount(), requested.getAmount());
    }

    @Override public long simulateInsert(ResourceStack stack) {
        return fill(stack, IFluidHandler.FluidAction.SIMULATE);
    }

    @Override public long insert(ResourceStack stack) {
        return fill(stack, IFluidHandler.FluidAction.EXECUTE);
    }

    private long fill(ResourceStack stack, IFluidHandler.FluidAction action) {
        if (stack.variant().family() != ResourceFamily.FLUID) return 0L;
        var requested = stack.variant().fluidStack((int) Math.min(stack.amount(), Integer.MAX_VALUE));
        // The fill result is clamped into 0..requested amount. A stack larger than
        // Integer.MAX_VALUE is only partly offered.
        return Math.max(0, Math.min(requested.getAmount(), handler.fill(requested, action)));
    }
}

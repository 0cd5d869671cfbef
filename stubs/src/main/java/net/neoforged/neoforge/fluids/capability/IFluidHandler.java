// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandler (host type): only what OmniControl calls.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    /** Returns the amount filled (or that would be). */
    int fill(FluidStack resource, FluidAction action);

    /** Returns what was (or would be) drained of that fluid, at most resource's amount. */
    FluidStack drain(FluidStack resource, FluidAction action);

    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() { return this == EXECUTE; }
    }
}

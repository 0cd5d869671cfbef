// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack (host type): only what OmniControl calls.
package net.neoforged.neoforge.fluids;

import java.util.Objects;
import net.minecraft.world.level.material.Fluid;

/** An amount (millibuckets) of a fluid. EMPTY has no fluid. This stand-in's stacks carry no data components. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0, true);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this(Objects.requireNonNull(fluid, "fluid"), amount, false);
    }

    private FluidStack(Fluid fluid, int amount, boolean empty) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack");
        this.amount = amount;
    }

    public boolean isEmpty() { return this == EMPTY || fluid == null || amount <= 0; }

    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }

    /** Same fluid (and, as the game compares, the same components: none here); amounts are ignored. */
    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() && second.isEmpty();
        return first.fluid == second.fluid;
    }

    @Override public String toString() { return isEmpty() ? "FluidStack.EMPTY" : amount + " " + fluid; }
}

/*
 * Exposes the FE stored on a locator stack as insert-only energy storage, reading the state from
 * the stack on each call and writing it back when charge is accepted.
 */
package com.pelredex.omnicontrol.survey;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class LocatorEnergy implements IEnergyStorage {
    private final ItemStack stack;
    public LocatorEnergy(ItemStack stack) { this.stack = stack; }
    public int getEnergyStored() { return LocatorState.read(stack).fe(); }
    public int getMaxEnergyStored() { return LocatorState.CAPACITY; }
    public boolean canReceive() { return true; }
    public boolean canExtract() { return false; }
    public int receiveEnergy(int max, boolean simulate) {
        LocatorState state = LocatorState.read(stack);
        // A negative request counts as zero, and intake is capped by the remaining space: with 500
        // space left and max 800 it returns 500. A simulated call returns the same amount without
        // writing.
        int n = Math.min(Math.max(0, max), LocatorState.CAPACITY - state.fe());
        if (!simulate && n > 0) { state.fe(state.fe() + n); state.write(stack); }
        return n;
    }
    public int extractEnergy(int max, boolean simulate) { return 0; }
}

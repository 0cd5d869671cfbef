// Stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage (host type): only what OmniControl calls.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Returns the energy accepted (or that would be, when simulating). */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Returns the energy taken (or that would be, when simulating). */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}

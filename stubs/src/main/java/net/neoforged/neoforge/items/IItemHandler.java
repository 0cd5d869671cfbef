// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler (host type): only what OmniControl calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not modify it. */
    ItemStack getStackInSlot(int slot);

    /** Returns what could not be inserted; simulate leaves the handler unchanged. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was (or would be) taken, at most amount. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}

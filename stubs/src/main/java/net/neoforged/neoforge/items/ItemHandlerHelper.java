// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemHandlerHelper (host type): only what OmniControl calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /**
     * Inserts into slots that already hold the same item first, then into any slot; returns the rest.
     * Unstackable items go straight to the slot-by-slot pass.
     */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.isEmpty()) return stack;
        if (stack.getMaxStackSize() <= 1) return insertItem(inventory, stack, simulate);
        int slots = inventory.getSlots();
        for (int i = 0; i < slots; i++) {
            ItemStack inSlot = inventory.getStackInSlot(i);
            if (!inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, stack)) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.isEmpty()) return ItemStack.EMPTY;
            }
        }
        for (int i = 0; i < slots; i++) {
            if (inventory.getStackInSlot(i).isEmpty()) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.isEmpty()) return ItemStack.EMPTY;
            }
        }
        return stack;
    }

    private static ItemStack insertItem(IItemHandler inventory, ItemStack stack, boolean simulate) {
        for (int i = 0; i < inventory.getSlots() && !stack.isEmpty(); i++) stack = inventory.insertItem(i, stack, simulate);
        return stack;
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.items.wrapper.InvWrapper (host type): only what the launcher needs (NeoForge wraps vanilla containers).
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** A vanilla Container seen as an item handler: inserts merge into the slot's stack, extracts split it. */
public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override public int getSlots() { return inv.getContainerSize(); }

    @Override public ItemStack getStackInSlot(int slot) { return inv.getItem(slot); }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !inv.canPlaceItem(slot, stack)) return stack;
        ItemStack present = inv.getItem(slot);
        int limit = inv.getMaxStackSize(stack);
        if (!present.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(present, stack)) return stack;
            limit = Math.min(limit, present.getMaxStackSize());
        }
        int room = limit - present.getCount();
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.getCount());
        if (!simulate) {
            inv.setItem(slot, present.isEmpty() ? stack.copyWithCount(moved) : present.copyWithCount(present.getCount() + moved));
            inv.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.EMPTY;
        ItemStack present = inv.getItem(slot);
        if (present.isEmpty()) return ItemStack.EMPTY;
        int taken = Math.min(amount, Math.min(present.getCount(), present.getMaxStackSize()));
        if (simulate) return present.copyWithCount(taken);
        ItemStack result = inv.removeItem(slot, taken);
        inv.setChanged();
        return result;
    }

    @Override public int getSlotLimit(int slot) { return inv.getMaxStackSize(); }

    @Override public boolean isItemValid(int slot, ItemStack stack) { return inv.canPlaceItem(slot, stack); }

    @Override public void setStackInSlot(int slot, ItemStack stack) {
        inv.setItem(slot, stack);
        inv.setChanged();
    }
}

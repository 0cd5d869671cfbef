// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemStackHandler (host type): only what OmniControl calls.
package net.neoforged.neoforge.items;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** A fixed number of slots holding stacks, limited by the slot limit (64) and each item's max stack size. */
public class ItemStackHandler implements IItemHandlerModifiable {
    /**
     * This stub keeps the slots in a plain array, where NeoForge's ItemStackHandler keeps them in
     * a NonNullList, so subclasses that touch stacks see a different type.
     */
    protected ItemStack[] stacks;

    public ItemStackHandler() { this(1); }

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        java.util.Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override public int getSlots() { return stacks.length; }

    @Override public ItemStack getStackInSlot(int slot) {
        validateSlotIndex(slot);
        return stacks[slot];
    }

    @Override public void setStackInSlot(int slot, ItemStack stack) {
        validateSlotIndex(slot);
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (!isItemValid(slot, stack)) return stack;
        validateSlotIndex(slot);
        ItemStack existing = stacks[slot];
        int limit = getStackLimit(slot, stack);
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stack, existing)) return stack;
            limit -= existing.getCount();
        }
        if (limit <= 0) return stack;
        boolean reachedLimit = stack.getCount() > limit;
        if (!simulate) {
            if (existing.isEmpty()) stacks[slot] = reachedLimit ? stack.copyWithCount(limit) : stack.copy();
            else existing.grow(reachedLimit ? limit : stack.getCount());
            onContentsChanged(slot);
        }
        return reachedLimit ? stack.copyWithCount(stack.getCount() - limit) : ItemStack.EMPTY;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.EMPTY;
        validateSlotIndex(slot);
        ItemStack existing = stacks[slot];
        if (existing.isEmpty()) return ItemStack.EMPTY;
        int toExtract = Math.min(amount, existing.getMaxStackSize());
        if (existing.getCount() <= toExtract) {
            if (!simulate) {
                stacks[slot] = ItemStack.EMPTY;
                onContentsChanged(slot);
                return existing;
            }
            return existing.copy();
        }
        if (!simulate) {
            stacks[slot] = existing.copyWithCount(existing.getCount() - toExtract);
            onContentsChanged(slot);
        }
        return existing.copyWithCount(toExtract);
    }

    @Override public int getSlotLimit(int slot) { return 64; }

    protected int getStackLimit(int slot, ItemStack stack) { return Math.min(getSlotLimit(slot), stack.getMaxStackSize()); }

    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

    /** {"Items": [{"Slot": n, ...item}], "Size": n} */
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        ListTag items = new ListTag();
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i].isEmpty()) continue;
            CompoundTag item = (CompoundTag) stacks[i].saveOptional(provider);
            item.putInt("Slot", i);
            items.add(item);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Items", items);
        tag.putInt("Size", stacks.length);
        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        int size = tag.contains("Size") ? tag.getInt("Size") : stacks.length;
        stacks = new ItemStack[size];
        java.util.Arrays.fill(stacks, ItemStack.EMPTY);
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompound(i);
            int slot = item.getInt("Slot");
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.parseOptional(provider, item);
        }
        onLoad();
    }

    protected void validateSlotIndex(int slot) {
        if (slot < 0 || slot >= stacks.length) throw new RuntimeException("Slot " + slot + " not in valid range - [0," + stacks.length + ")");
    }

    protected void onLoad() {}

    protected void onContentsChanged(int slot) {}
}

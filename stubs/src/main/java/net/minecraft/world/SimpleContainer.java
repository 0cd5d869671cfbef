// Stand-in for Minecraft's net.minecraft.world.SimpleContainer (host type): only what OmniControl calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    @Override public int getContainerSize() { return size; }

    @Override public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }

    public List<ItemStack> getItems() { return items; }

    @Override public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= size || items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = items.get(slot).split(amount);
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Merges into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, rest)) {
                int moved = Math.min(rest.getCount(), getMaxStackSize(here) - here.getCount());
                if (moved > 0) { here.grow(moved); rest.shrink(moved); }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, rest.split(getMaxStackSize(rest)));
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    @Override public void setChanged() {}

    @Override public boolean stillValid(Player player) { return true; }

    @Override public void clearContent() {
        items.clear();
        setChanged();
    }
}

// Stand-in for Minecraft's net.minecraft.world.Container (host type): only what OmniControl calls.
package net.minecraft.world;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    int LARGE_MAX_STACK_SIZE = 99;

    int getContainerSize();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() { return LARGE_MAX_STACK_SIZE; }

    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    void setChanged();

    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    default int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.getItem().equals(item)) count += stack.getCount();
        }
        return count;
    }
}

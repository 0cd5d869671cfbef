// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (host type): only what OmniControl calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 hotbar), then 4 armor slots (36-39), then the offhand (40). */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    private NonNullList<ItemStack> compartment(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override public ItemStack getItem(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(index);
        return list == null ? ItemStack.EMPTY : list.get(index[0]);
    }

    @Override public void setItem(int slot, ItemStack stack) {
        int[] index = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(index);
        if (list != null) list.set(index[0], stack);
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        int[] index = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(index);
        if (list == null || list.get(index[0]).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = list.get(index[0]).split(amount);
        if (list.get(index[0]).isEmpty()) list.set(index[0], ItemStack.EMPTY);
        return taken;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    private boolean hasRemainingSpaceForItem(ItemStack here, ItemStack stack) {
        return !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.isStackable()
                && here.getCount() < getMaxStackSize(here);
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    /** Adds as much of stack as fits (the stack shrinks by what went in); true when the last pass took items. */
    public boolean add(ItemStack stack) { return add(NOT_FOUND_INDEX, stack); }

    /**
     * Damaged stacks have no separate path here; the game puts a damaged stack whole into a free
     * slot instead of merging it.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before;
        do {
            before = stack.getCount();
            stack.setCount(slot == NOT_FOUND_INDEX ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player != null && player.getAbilities().instabuild) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
        return slot == NOT_FOUND_INDEX ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack here = getItem(slot);
        if (here.isEmpty()) {
            here = stack.copyWithCount(0);
            setItem(slot, here);
        }
        int moved = Math.min(count, Math.min(getMaxStackSize(here), here.getMaxStackSize()) - here.getCount());
        if (moved <= 0) return count;
        // Sets no pop time here; the game marks the grown stack to animate.
        here.grow(moved);
        return count - moved;
    }

    /** Adds the stack, dropping what does not fit at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        // Sends no slot updates here; the game sends a slot packet to a server player for each
        // slot it fills.
        add(stack);
        if (!stack.isEmpty() && player != null) player.drop(stack.copy(), false);
        stack.setCount(0);
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments)
            for (ItemStack here : list) if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        return false;
    }

    /** Runs each stack's inventoryTick, as the game does every player tick. */
    public void tick() {
        for (List<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++)
                if (!list.get(i).isEmpty()) list.get(i).inventoryTick(player.level(), player, i, selected == i);
    }

    /**
     * Does nothing here; the game increments a change counter.
     */
    @Override public void setChanged() {}

    @Override public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }
}

// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents (host type): only what OmniControl calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The stacks a container item holds (copies). */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public int getSlots() { return items.size(); }

    public ItemStack getStackInSlot(int slot) { return items.get(slot).copy(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }

    @Override public int hashCode() { return items.size(); }
}

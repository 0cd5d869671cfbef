// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData (host type): only what OmniControl calls.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** An immutable compound tag carried as a component: of() and copyTag() copy. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    public boolean isEmpty() { return tag.isEmpty(); }

    public boolean contains(String key) { return tag.contains(key); }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag copy = tag.copy();
        updater.accept(copy);
        return new CustomData(copy);
    }

    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type); else stack.set(type, of(tag));
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData updated = stack.getOrDefault(type, EMPTY).update(updater);
        if (updated.tag.isEmpty()) stack.remove(type); else stack.set(type, updated);
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof CustomData other && tag.equals(other.tag); }

    @Override public int hashCode() { return tag.hashCode(); }

    @Override public String toString() { return tag.toString(); }
}

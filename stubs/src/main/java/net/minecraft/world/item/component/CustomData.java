// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData (host type): only what OmniControl calls.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** An immutable compound tag carried as a component: of() and copyTag() copy. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    @Override public boolean equals(Object o) { return o == this || o instanceof CustomData other && tag.equals(other.tag); }

    @Override public int hashCode() { return tag.hashCode(); }

    @Override public String toString() { return tag.toString(); }
}

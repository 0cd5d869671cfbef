// Stand-in for Minecraft's net.minecraft.nbt.ListTag (host type): only what OmniControl calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Tags of one type, in order. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) TAG_END); }

    private ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    public int getElementType() { return type; }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) { type = tag.getId(); return true; }
        return type == tag.getId();
    }

    @Override public Tag get(int index) { return list.get(index); }

    @Override public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.set(index, tag);
        return old;
    }

    @Override public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(index, tag);
    }

    @Override public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override public void clear() { list.clear(); type = TAG_END; }

    @Override public int size() { return list.size(); }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? l : new ListTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag instanceof StringTag ? tag.getAsString() : tag.toString();
    }

    public int getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag t ? t.getAsInt() : 0;
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy, type);
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}

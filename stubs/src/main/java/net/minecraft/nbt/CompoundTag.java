// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (host type): only what OmniControl calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Named tags; a missing or mistyped value reads as the game's default (0, "", false, empty). */
public class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            // Only NbtOps can receive the tag here; the game's codec converts the copy into any
            // DynamicOps, such as JSON.
            if (ops != NbtOps.INSTANCE) return DataResult.error(() -> "CompoundTag codec only writes NBT");
            return DataResult.success((T) input.copy());
        }
        @Override public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            // Only input that already is a CompoundTag parses; the game first converts input from
            // any other ops into NBT.
            if (input instanceof CompoundTag tag) return DataResult.success(tag.copy());
            return DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    private final Map<String, Tag> tags;

    /**
     * Keys keep insertion order here, which getAllKeys, merge and toString follow; the game's
     * CompoundTag uses a HashMap, whose order is unspecified.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putByteArray(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }
    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    public void putUUID(String key, UUID value) { tags.put(key, NbtUtils.createUUID(value)); }

    public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? (byte) TAG_END : tag.getId();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        if (actual == type) return true;
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag a && a.size() == 4; }

    public UUID getUUID(String key) { return NbtUtils.loadUUID(tags.get(key)); }

    public byte getByte(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsByte() : 0; }
    public int getInt(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsInt() : 0; }
    public long getLong(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsLong() : 0L; }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }

    public byte[] getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag a ? a.getAsByteArray() : new byte[0]; }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }

    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list) {
            return !list.isEmpty() && list.getElementType() != type ? new ListTag() : list;
        }
        return new ListTag();
    }

    public void remove(String key) { tags.remove(key); }

    public CompoundTag merge(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag tag = other.tags.get(key);
            if (tag instanceof CompoundTag c && tags.get(key) instanceof CompoundTag mine) mine.merge(c);
            else put(key, tag.copy());
        }
        return this;
    }

    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) b.append(',');
            first = false;
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.valueOf(k).toString()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag (host type): only what OmniControl and the stand-ins call.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * The game's ByteArrayTag is a CollectionTag of ByteTag, usable as a list; this stub only wraps
 * the array.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append('B');
        return b.append(']').toString();
    }
}

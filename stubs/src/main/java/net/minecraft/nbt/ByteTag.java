// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (host type): only what OmniControl and the stand-ins call.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * Only 0 and 1 are shared here; the game caches every byte value, so other bytes give fresh
     * objects.
     */
    public static ByteTag valueOf(byte data) { return data == 0 ? ZERO : data == 1 ? ONE : new ByteTag(data); }
    public static ByteTag valueOf(boolean data) { return data ? ONE : ZERO; }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public long getAsLong() { return data; }
    @Override public int getAsInt() { return data; }
    @Override public byte getAsByte() { return data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof ByteTag t && t.data == data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return data + "b"; }
}

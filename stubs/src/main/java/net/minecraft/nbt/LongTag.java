// Stand-in for Minecraft's net.minecraft.nbt.LongTag (host type): only what OmniControl and the stand-ins call.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /**
     * Every call makes a new tag; the game shares cached tags for values from -128 to 1024.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag copy() { return this; }
    @Override public long getAsLong() { return data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof LongTag t && t.data == data; }
    @Override public int hashCode() { return Long.hashCode(data); }
    @Override public String toString() { return data + "L"; }
}

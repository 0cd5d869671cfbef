// Stand-in for Minecraft's net.minecraft.nbt.IntTag (host type): only what OmniControl and the stand-ins call.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /**
     * Every call makes a new tag; the game shares cached tags for values from -128 to 1024.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public long getAsLong() { return data; }
    @Override public int getAsInt() { return data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return o instanceof IntTag t && t.data == data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return String.valueOf(data); }
}

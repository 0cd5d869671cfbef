// Stand-in for Minecraft's net.minecraft.nbt.StringTag (host type): only what OmniControl calls.
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = Objects.requireNonNull(data, "Null string not allowed"); }

    public static StringTag valueOf(String data) { return new StringTag(data); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    /**
     * Always uses double quotes; the game uses single quotes for text that contains a double
     * quote.
     */
    @Override public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}

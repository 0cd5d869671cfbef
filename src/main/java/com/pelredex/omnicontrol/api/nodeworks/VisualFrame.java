/*
 * Holds a private copy of a frame's RGBA bytes within 1024 by 1024, together with a content hash
 * used as changeId. argb reads single pixels, and encode and decode map the frame to a versioned
 * NBT tag. decode builds through the constructor, so stored data passes the same validation.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Immutable validated RGBA frame. */
public final class VisualFrame {
    public static final int VERSION = 1;
    public static final int MAX_EDGE = 1024;
    /**
     * 1024 × 1024 = 1,048,576 pixels, at most 4,194,304 bytes.
     */
    public static final int MAX_PIXELS = MAX_EDGE * MAX_EDGE;
    private final int width, height; private final byte[] rgba; private final ResourceLocation source; private final String name; private final long changeId;

    public VisualFrame(int width, int height, byte[] rgba, ResourceLocation source, String name) {
        if (width < 1 || height < 1 || width > MAX_EDGE || height > MAX_EDGE || (long) width * height > MAX_PIXELS)
            throw new IllegalArgumentException("Visual Frame dimensions exceed " + MAX_EDGE + " x " + MAX_EDGE);
        // Each pixel needs four bytes, so a 2 × 3 frame needs exactly 24.
        if (rgba == null || rgba.length != (long) width * height * 4)
            throw new IllegalArgumentException("Visual Frame requires one RGBA byte tuple per pixel");
        if (name != null && name.length() > 96)
            throw new IllegalArgumentException("Visual Frame name is too long");
        // The array is cloned so later changes by the caller cannot alter the frame; a null name
        // becomes empty.
        this.width = width; this.height = height; this.rgba = rgba.clone(); this.source = source; this.name = name == null ? "" : name;
        // FNV-1a over the dimensions and pixel bytes
        long hash = 0xcbf29ce484222325L;
        hash = (hash ^ width) * 0x100000001b3L;
        hash = (hash ^ height) * 0x100000001b3L;
        // Masking with 0xff hashes each byte as 0 to 255 instead of a negative value.
        for (byte channel : this.rgba) hash = (hash ^ (channel & 0xff)) * 0x100000001b3L;
        this.changeId = hash;
    }
    public int width() { return width; } public int height() { return height; }
    public ResourceLocation source() { return source; } public String name() { return name; }
    /** Content hash of the frame size and pixels. */
    public long changeId() { return changeId; }
    /**
     * Returns a copy so callers cannot change the pixels.
     */
    public byte[] rgba() { return rgba.clone(); }
    public int argb(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) throw new IndexOutOfBoundsException();
        // With width 4, pixel (1, 2) starts at (2 × 4 + 1) × 4 = 36.
        int offset = (y * width + x) * 4;
        // Bytes are stored R, G, B, A, and this packs alpha into the top byte followed by red,
        // green and blue.
        return (rgba[offset + 3] & 0xff) << 24 | (rgba[offset] & 0xff) << 16 | (rgba[offset + 1] & 0xff) << 8 | (rgba[offset + 2] & 0xff);
    }

    public CompoundTag encode() {
        CompoundTag tag = new CompoundTag(); tag.putInt("version", VERSION); tag.putInt("width", width); tag.putInt("height", height); tag.putByteArray("rgba", rgba);
        if (source != null) tag.putString("source", source.toString());
        // A blank name is left out; decode reads a missing string back as empty.
        if (!name.isBlank()) tag.putString("name", name);
        return tag;
    }

    public static VisualFrame decode(CompoundTag tag) {
        if (tag == null || tag.getInt("version") != VERSION) throw new IllegalArgumentException("Unsupported Visual Frame version");
        // A blank source means none, and a non-blank source that fails to parse is rejected.
        String sourceText = tag.getString("source"); ResourceLocation source = sourceText.isBlank() ? null : ResourceLocation.tryParse(sourceText);
        if (!sourceText.isBlank() && source == null) throw new IllegalArgumentException("Invalid Visual Frame source");
        return new VisualFrame(tag.getInt("width"), tag.getInt("height"), tag.getByteArray("rgba"), source, tag.getString("name"));
    }
    @Override public boolean equals(Object other) { return other instanceof VisualFrame frame && width == frame.width && height == frame.height && Objects.equals(source, frame.source) && name.equals(frame.name) && Arrays.equals(rgba, frame.rgba); }
    /**
     * changeId comes from the width, height and pixels, so frames that are equal produce equal
     * hashes.
     */
    @Override public int hashCode() { return Objects.hash(width, height, source, name, changeId); }
}

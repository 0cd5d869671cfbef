// Stand-in for Minecraft's net.minecraft.network.chat.Style (host type): only what OmniControl and the stand-ins call.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

/** A colour and a set of formats. */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;

    private Style(ChatFormatting color, Set<ChatFormatting> formats) { this.color = color; this.formats = formats; }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        if (format.isColor()) return new Style(format, formats);
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        next.add(format);
        return new Style(color, next);
    }

    @Override public boolean equals(Object o) { return o instanceof Style s && s.color == color && s.formats.equals(formats); }
    @Override public int hashCode() { return 31 * (color == null ? 0 : color.hashCode()) + formats.hashCode(); }
    @Override public String toString() { return "Style{color=" + (color == null ? "none" : color.getName()) + ", formats=" + formats + "}"; }
}

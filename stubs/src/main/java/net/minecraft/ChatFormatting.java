// Stand-in for Minecraft's net.minecraft.ChatFormatting (host type): only what OmniControl calls.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA), DARK_GRAY('8', 0x555555), AQUA('b', 0x55FFFF), RED('c', 0xFF5555),
    RESET('r');

    private final char code;
    private final Integer color;

    ChatFormatting(char code, int color) { this.code = code; this.color = color; }
    ChatFormatting(char code) { this.code = code; this.color = null; }

    public boolean isColor() { return color != null; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String toString() { return "\u00a7" + code; }
}

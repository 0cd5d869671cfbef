// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink (host type): only what the stand-ins call.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}

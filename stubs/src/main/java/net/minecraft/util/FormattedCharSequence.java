// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence (host type): only what OmniControl calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled text handed out one code point at a time. */
@FunctionalInterface
public interface FormattedCharSequence {

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.Font (host type): only what OmniControl calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** A fixed-width font: every character is 6 px wide (5 px glyph + 1 px spacing), lines are 9 px. */
public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public Font() {
    }

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** The longest prefix of text that fits in maxWidth pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / CHAR_WIDTH;
        int count = text.codePointCount(0, text.length());
        return count <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Word-wraps text into lines of at most maxWidth pixels; a newline always breaks, over-long words are cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) lines.add(sequence(line));
        return lines;
    }

    List<String> wrap(String text, int maxWidth) {
        int fit = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (candidate.codePointCount(0, candidate.length()) <= fit) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                String rest = word;
                while (rest.codePointCount(0, rest.length()) > fit) {
                    int cut = rest.offsetByCodePoints(0, fit);
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Queues text into the buffers (nothing is drawn); returns the x just past the text. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        if (bufferSource instanceof MultiBufferSource.BufferSource source) source.queueText(text);
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    static FormattedCharSequence sequence(String text) {
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public enum DisplayMode {
        NORMAL
    }
}

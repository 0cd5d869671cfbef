// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (host type): only what OmniControl calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws nothing. Every piece of text it is asked to draw (strings, wrapped lines, tooltip lines) is
 * appended to drawnText in call order, so a caller can read what a screen shows.
 */
public class GuiGraphics {
    public final List<String> drawnText = new ArrayList<>();
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public PoseStack pose() {
        return pose;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /**
     * Only pushes the bounds, whereas Minecraft also intersects them with the enclosing scissor
     * and applies the result to drawing.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissors.push(new int[]{minX, minY, maxX, maxY});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /**
     * Draws nothing, unlike Minecraft, which fills the rectangle with the colour.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    /**
     * Draws nothing, whereas Minecraft renders the item's model here.
     */
    public void renderItem(ItemStack stack, int x, int y) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        drawnText.add(text);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (String line : font.wrap(text.getString(), lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /**
     * Records only the text, where Minecraft draws a tooltip box at the mouse.
     */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        drawnText.add(text.getString());
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int mouseX, int mouseY) {
        for (Component line : lines) drawnText.add(line.getString());
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        for (FormattedCharSequence line : lines) drawnText.add(Font.plain(line));
    }
}

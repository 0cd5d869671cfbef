/*
 * A button that shows one code color as a swatch with its lowercase name and runs the given
 * callback when pressed. Its message, used for the tooltip and narration, reads "Color n: NAME",
 * with the slot given one-based.
 */
package com.pelredex.omnicontrol.client.security;

import com.pelredex.omnicontrol.network.CableColor;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class SecurityColorButton extends Button {
    /**
     * Index into CableColor values, fixed for the button's lifetime; showing another color needs a
     * new button.
     */
    private final int color;

    public SecurityColorButton(int x, int y, int width, int slot, int color, Runnable clicked) {
        super(x, y, width, 18, Component.literal("Color " + (slot + 1) + ": " + CableColor.values()[color].name()),
                b -> clicked.run(), DEFAULT_NARRATION);
        this.color = color;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
        int x = getX(), y = getY(); Font f = Minecraft.getInstance().font;
        g.fill(x, y, x+width, y+18, isHoveredOrFocused() ? 0xfff29b38 : 0xff50565e);
        g.fill(x+1, y+1, x+width-1, y+17, 0xff1d2025);
        g.fill(x+3, y+3, x+13, y+15, CableColor.values()[color].rgb);
        String label = CableColor.values()[color].name().toLowerCase(Locale.ROOT);
        // The name is cut to the width minus 18 px so it fits right of the swatch, and max guards
        // against buttons narrower than that.
        g.drawString(f, f.plainSubstrByWidth(label, Math.max(0, width - 18)), x + 16, y + 5,
                active ? 0xfff2f3f5 : 0xffb2b8c0, false);
        if (isHoveredOrFocused()) g.renderTooltip(f, getMessage(), mx, my);
    }
}

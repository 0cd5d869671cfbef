package com.pelredex.omnicontrol.client;

import net.minecraft.client.gui.GuiGraphics;

/** Flat panel, slot and energy bar drawing for the machine screens and side panels. */
public final class OmniMachineChrome {
    private OmniMachineChrome() {}

    public static void background(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xff50565e);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xff1d2025);
    }

    /** x and y are the item position of the slot; the frame is one pixel larger all round. */
    public static void slot(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xff525559);
        g.fill(x, y, x + 16, y + 16, 0xff111315);
    }

    /** Bar filled left to right by value / max; a max of 0 or less shows empty. */
    public static void energy(GuiGraphics g, int x, int y, int w, int h, int value, int max) {
        g.fill(x, y, x + w, y + h, 0xff50565e);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xff111315);
        // Long math so large buffers cannot overflow; the fill is clamped to the inner width.
        int inner = w - 2;
        int filled = max <= 0 ? 0 : Math.clamp((long) inner * Math.max(0, value) / max, 0, inner);
        if (filled > 0) g.fill(x + 1, y + 1, x + 1 + filled, y + h - 1, 0xfff29b38);
    }
}

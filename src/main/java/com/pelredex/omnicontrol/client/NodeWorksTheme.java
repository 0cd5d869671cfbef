package com.pelredex.omnicontrol.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Flat buttons shared by the NodeWorks and machine screens. */
public final class NodeWorksTheme {
    private NodeWorksTheme() {}

    /** A 20 px high button; callers set active and tooltips on the result. */
    public static Button button(String title, int x, int y, int width, Runnable action) {
        return new ThemedButton(title, x, y, width, action, false);
    }

    /** Same as button, outlined red for destructive actions. */
    public static Button dangerButton(String title, int x, int y, int width, Runnable action) {
        return new ThemedButton(title, x, y, width, action, true);
    }

    private static final class ThemedButton extends Button {
        private final boolean danger;

        ThemedButton(String title, int x, int y, int width, Runnable action, boolean danger) {
            super(x, y, width, 20, Component.literal(title), b -> action.run(), DEFAULT_NARRATION);
            this.danger = danger;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            int x = getX(), y = getY(); Font f = Minecraft.getInstance().font;
            boolean hot = active && isHoveredOrFocused();
            // Inactive buttons stay grey whatever the style; hovering lights the outline.
            int edge = !active ? 0xff50565e : danger ? (hot ? 0xffff8a8f : 0xffef6269) : hot ? 0xfff29b38 : 0xff50565e;
            g.fill(x, y, x + width, y + height, edge);
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                    !active ? 0xff25282e : hot ? (danger ? 0xff4a2225 : 0xff54371d) : 0xff292d33);
            // The title is cut to the inner width so long labels never spill out.
            String label = f.plainSubstrByWidth(getMessage().getString(), Math.max(0, width - 6));
            g.drawCenteredString(f, label, x + width / 2, y + (height - 8) / 2,
                    !active ? 0xffb2b8c0 : danger ? 0xffef6269 : 0xfff2f3f5);
        }
    }
}

/*
 * Draws a column of four tabs beside a main screen and, when one tab is selected, one pop-out pane
 * next to it, then routes left clicks to tab toggling and to that pane's controls. The owning
 * screen supplies state through the setters and must call position before render or click, because
 * both read the x, y and screenWidth it stores. Clicks leave this class through the constructor
 * callbacks and the SecurityAccessUi: nodes runs when the Nodes pane opens, networkChange receives
 * a color index, and security code edits go to the security object. Render and click repeat the
 * same pixel geometry, so a layout change has to be made in both.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.network.CableColor;

import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Drawer-style popouts from the side rail. Only one is open at a time. */
public final class OmniSidePanels
{
    /**
     * Tab order is declaration order: render and click both place each tab at its ordinal times 25
     * pixels below y, and the label keeps only the first letter upper case, so NETWORK is shown as
     * "Network".
     */
    public enum Panel
    {
        NODES,
        NETWORK,
        SECURITY,
        INFO
    }

    private final Runnable nodes;
    private final IntConsumer networkChange;
    private final Supplier<String> information;
    private final SecurityAccessUi security;
    /**
     * Null means no pane is open; clicking the selected tab again sets it back to null.
     */
    private Panel selected;
    private int x;
    private int y;
    /**
     * Bit mask of the eight cable colors shown as selected in the Network pane; bit i gives swatch
     * i a light border.
     */
    private int colors;
    private boolean networkAvailable = true;
    private boolean exposureSupported;
    private boolean storageExposure;
    private Runnable exposureChange;
    private int screenWidth;

    public OmniSidePanels(SecurityAccessUi security, Runnable nodes,
            IntConsumer networkChange, Supplier<String> information)
    {
        this.security = security;
        this.nodes = nodes;
        this.networkChange = networkChange;
        this.information = information;
    }

    public Panel selected()
    {
        return selected;
    }

    /**
     * Besides selecting the tab, asks the security object for access and owner data so the pane
     * reflects current state; clicking the Security tab also goes through here.
     */
    public void openSecurity()
    {
        selected = Panel.SECURITY;
        security.request();
        security.requestOwner();
    }

    public void colors(int value)
    {
        // Only the low eight bits are kept, one per swatch, so 0x1FF is stored as 0xFF.
        colors = value & 0xFF;
    }

    public void networkAvailable(boolean value)
    {
        networkAvailable = value;
    }

    public void exposure(boolean supported, boolean enabled)
    {
        exposureSupported = supported;
        storageExposure = enabled;
    }

    public void onExposure(Runnable action)
    {
        exposureChange = action;
    }

    private int panelHeight()
    {
        // The Network pane is 24 pixels taller when storage exposure is supported, to fit the
        // exposure box that ends at py + 130.
        return selected == Panel.NETWORK && exposureSupported ? 143 : 119;
    }

    public void position(int mainRight, int top, int screenWidth)
    {
        this.screenWidth = screenWidth;
        // The tab column starts 4 pixels right of the main panel but is pulled left so its
        // 59-pixel width stays on screen, never left of 2; mainRight 400 on a 420-wide screen
        // gives min(404, 361) = 361.
        x = Math.min(mainRight + 4, Math.max(2, screenWidth - 59));
        y = top + 25;
    }

    private int paneX()
    {
        // The pane opens right of the tabs when x + 180 fits the screen, otherwise to their left,
        // where its 119-pixel width ends 4 pixels before the tab column, clamped at 2.
        return x + 180 <= screenWidth ? x + 61 : Math.max(2, x - 123);
    }

    public void render(GuiGraphics g, int mouseX, int mouseY)
    {
        var font = Minecraft.getInstance().font;
        g.pose().pushPose();
        // Moving 400 along z draws the rail and pane over the rest of the screen; the matching
        // popPose is at the end of render.
        g.pose().translate(0, 0, 400);
        var tabs = Panel.values();
        g.fill(x - 2, y - 3, x + 59, y + tabs.length * 25 - 1, 0xFF1D2025);
        g.fill(x - 2, y - 3, x + 59, y + 1, 0xFF25282E);
        for (int i = 0; i < tabs.length; i++)
        {
            int ty = y + i * 25;
            boolean active = selected == tabs[i];
            boolean hovered = mouseX >= x && mouseX < x + 57 && mouseY >= ty && mouseY < ty + 23;
            boolean disabled = tabs[i] == Panel.NETWORK && !networkAvailable;
            // Outline priority: a disabled Network tab stays gray, a Security tab without editable
            // access is red even when active, then active is orange, hovered is light orange, else
            // gray.
            int outline = disabled ? 0xFF50565E : tabs[i] == Panel.SECURITY && !security.editable()
                    ? 0xFFEF6269 : active ? 0xFFF29B38 : hovered ? 0xFFFFB85F : 0xFF50565E;
            g.fill(x, ty, x + 57, ty + 23, outline);
            g.fill(x + 1, ty + 1, x + 56, ty + 22,
                    disabled ? 0xFF25282E : active || hovered ? 0xFF54371D : 0xFF292D33);
            g.drawCenteredString(font, tabs[i].name().substring(0, 1)
                    + tabs[i].name().substring(1).toLowerCase(Locale.ROOT), x + 28,
                    ty + 7, disabled ? 0xFFB2B8C0 : 0xFFF2F3F5);
        }

        if (selected != null)
        {
            int px = paneX();
            int py = y;
            OmniMachineChrome.background(g, px, py, 119, panelHeight());
            g.fill(px, py, px + 119, py + 1, 0xFF50565E);
            g.drawString(font, selected.name(), px + 7, py + 5, 0xFFF29B38);
            switch (selected)
            {
            case NODES -> g.drawWordWrap(font,
                    Component.literal("Open the connected NodeWorks graph"), px + 7, py + 27,
                    105, 0xFFF2F3F5);
            case INFO -> g.drawWordWrap(font, Component.literal(information.get()), px + 7,
                    py + 27, 105, 0xFFF2F3F5);
            case SECURITY ->
            {
                var owner = security.owner();
                // The owner view counts only when it reports ownership and exactly three colors,
                // matching the three slots drawn below; click applies the same test.
                boolean owns = owner != null && owner.owner() && owner.colors().length == 3;
                // Editable but not the owner: a hint replaces the slots, and click then absorbs
                // presses on the pane without acting on them.
                if (!owns && security.editable())
                {
                    g.drawWordWrap(font, Component.literal("Add a Security node in NodeWorks to set a code."),
                            px + 7, py + 27, 105, 0xFFF2F3F5);
                    break;
                }
                g.drawString(font, owns ? "OWNER CODE" : "ENTER CODE", px + 7, py + 24, 0xFFB2B8C0);
                for (int i = 0; i < 3; i++)
                {
                    // A value below zero marks an unset slot, drawn as a dark box with "?"; any
                    // other value indexes CableColor.values().
                    int color = owns ? owner.colors()[i] : security.guess(i);
                    int sx = px + 7 + i * 36;
                    int sy = py + 39;
                    g.fill(sx, sy, sx + 32, sy + 27, 0xFF50565E);
                    g.fill(sx + 2, sy + 2, sx + 30, sy + 25,
                            color < 0 ? 0xFF14171B : CableColor.values()[color].rgb);
                    if (color < 0) g.drawCenteredString(font, "?", sx + 16, sy + 9, 0xFFF2F3F5);
                }
                g.fill(px + 7, py + 77, px + 112, py + 98, 0xFFF29B38);
                g.fill(px + 8, py + 78, px + 111, py + 97, 0xFF292D33);
                g.drawCenteredString(font, owns ? owner.enabled() ? "Enabled · toggle"
                        : "Disabled · toggle" : "Unlock", px + 59, py + 84, 0xFFF2F3F5);
            }
            case NETWORK ->
            {
                if (!networkAvailable)
                {
                    g.drawWordWrap(font, Component.literal("Network control unavailable"), px + 7,
                            py + 28, 105, 0xFFB2B8C0);
                }
                else
                {
                    // Eight swatches in four columns 27 pixels apart and two rows 31 apart; swatch
                    // 5 sits in column 1, row 1, at px + 35, py + 58.
                    for (int i = 0; i < 8; i++)
                    {
                        int sx = px + 8 + i % 4 * 27;
                        int sy = py + 27 + i / 4 * 31;
                        // Shift binds tighter than the bitwise and, so this tests bit i of the
                        // mask.
                        int edge = (colors & 1 << i) != 0 ? 0xFFF2F3F5 : 0xFF50565E;
                        g.fill(sx, sy, sx + 23, sy + 25, edge);
                        g.fill(sx + 2, sy + 2, sx + 21, sy + 23, CableColor.values()[i].rgb);
                        if (mouseX >= sx && mouseX < sx + 23 && mouseY >= sy && mouseY < sy + 25)
                        {
                            g.renderTooltip(font, Component.literal(CableColor.values()[i].name()),
                                    mouseX, mouseY);
                        }
                    }
                }
                if (exposureSupported)
                {
                    g.fill(px + 7, py + 98, px + 112, py + 130, 0xFF50565E);
                    g.fill(px + 8, py + 99, px + 111, py + 129, 0xFF292D33);
                    g.drawString(font, "STORAGE EXPOSURE", px + 12, py + 103, 0xFFB2B8C0);
                    g.drawCenteredString(font, storageExposure ? "ON" : "OFF", px + 59, py + 116,
                            storageExposure ? 0xFFF29B38 : 0xFFF2F3F5);
                }
                else g.drawString(font, "Click to toggle", px + 7, py + 99, 0xFFB2B8C0);
            }
            default ->
            {
            }
            }
        }
        g.pose().popPose();
    }

    /**
     * Returns true when the click is consumed. Only the left button acts: tabs are tested first,
     * then the exposure box, the swatches, the security slots and button, and finally any other
     * point inside the open pane is absorbed.
     */
    public boolean click(double mx, double my, int button)
    {
        // Other buttons are only absorbed while a panel is open, over the tab column or the open
        // pane.
        if (button != 0)
        {
            int px = paneX();
            return selected != null && (mx >= x && mx < x + 57 && my >= y
                    && my < y + Panel.values().length * 25 - 2 || mx >= px && mx < px + 119
                    && my >= y && my < y + panelHeight());
        }
        for (int i = 0; i < Panel.values().length; i++)
        {
            if (mx >= x && mx < x + 57 && my >= y + i * 25 && my < y + i * 25 + 23)
            {
                var panel = Panel.values()[i];
                // A single selected field is what keeps only one pane open: clicking another tab
                // switches to it, clicking the open one closes it.
                selected = selected == panel ? null : panel;
                // The nodes callback runs only when this click opens the Nodes pane, not when it
                // closes it.
                if (selected == Panel.NODES && nodes != null) nodes.run();
                if (selected == Panel.SECURITY) openSecurity();
                return true;
            }
        }
        if (selected == null) return false;
        int px = paneX();
        int py = y;
        // Tested before the swatches; its area, py + 98 to py + 130, lies below the second swatch
        // row, which ends at py + 83.
        if (selected == Panel.NETWORK && exposureSupported && networkAvailable && security.editable()
                && mx >= px + 7 && mx < px + 112 && my >= py + 98 && my < py + 130)
        {
            if (exposureChange != null) exposureChange.run();
            return true;
        }
        if (selected == Panel.NETWORK && networkAvailable && security.editable())
        {
            for (int i = 0; i < 8; i++)
            {
                int sx = px + 8 + i % 4 * 27;
                int sy = py + 27 + i / 4 * 31;
                if (mx >= sx && mx < sx + 23 && my >= sy && my < sy + 25)
                {
                    // Only the index is sent; the colors mask is not changed here, so the border
                    // updates once the owner calls colors again.
                    networkChange.accept(i);
                    return true;
                }
            }
        }
        if (selected == Panel.SECURITY)
        {
            var owner = security.owner();
            boolean owns = owner != null && owner.owner() && owner.colors().length == 3;
            // Mirrors the hint shown by render: no slots exist to click, so only the pane area is
            // consumed.
            if (!owns && security.editable()) return mx >= px && mx < px + 119
                    && my >= py && my < py + panelHeight();
            for (int i = 0; i < 3; i++)
            {
                int sx = px + 7 + i * 36;
                int sy = py + 39;
                if (mx >= sx && mx < sx + 32 && my >= sy && my < sy + 27)
                {
                    // As owner the slots cycle the stored code; otherwise they cycle the guess
                    // that the button below submits.
                    if (owns) security.cycleOwner(i);
                    else security.cycleGuess(i);
                    return true;
                }
            }
            if (mx >= px + 7 && mx < px + 112 && my >= py + 77 && my < py + 98)
            {
                if (owns) security.toggleOwner();
                else security.submitGuess();
                return true;
            }
        }
        // Any other point inside the pane, including the Nodes and Info text, is consumed so the
        // click does not reach the screen beneath.
        return mx >= px && mx < px + 119 && my >= py && my < py + panelHeight();
    }
}

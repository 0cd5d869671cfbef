/*
 * Places a column of 25-pixel icon buttons beside a screen panel: x chooses the side, and each
 * Action supplies the button's one-character icon and its tooltip title.
 */
package com.pelredex.omnicontrol.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Button column placed beside a screen panel. */
public final class OmniSideRail
{
    public enum Action
    {
        NODES("N", "Nodes"),
        NETWORK("#", "Network"),
        SCOPE("S", "Scope"),
        CONFIG("C", "Configuration"),
        INFO("i", "Information"),
        FILTERS("F", "Filters"),
        REDSTONE("R", "Redstone"),
        DIAGNOSTICS("!", "Diagnostics");

        final String icon;
        final String title;

        Action(String icon, String title)
        {
            this.icon = icon;
            this.title = title;
        }
    }

    private OmniSideRail()
    {
    }

    /** Left edge of the rail, or -1 when neither attached side has enough space. */
    public static int x(int screenWidth, int panelLeft, int panelWidth)
    {
        // The right side is preferred and needs at least 35 spare pixels; the rail then starts 5
        // pixels past the panel edge, so width 400, left 100, panel 250 leaves 50 and gives 355.
        if (screenWidth - panelLeft - panelWidth >= 35)
        {
            return panelLeft + panelWidth + 5;
        }
        // On the left the rail starts 30 pixels before the panel, leaving a 5-pixel gap beside the
        // 25-pixel buttons.
        if (panelLeft >= 35)
        {
            return panelLeft - 30;
        }
        return -1;
    }

    public static Button button(int x, int y, Action action, String detail, Runnable callback)
    {
        var button = NodeWorksTheme.button(action.icon, x, y, 25, callback);
        // Detail is appended after a dash only when non-null and not blank, so Filters with detail
        // "3 active" shows "Filters — 3 active".
        button.setTooltip(Tooltip.create(Component.literal(action.title
                + (detail == null || detail.isBlank() ? "" : " — " + detail))));
        return button;
    }
}

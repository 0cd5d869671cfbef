// Stand-in for Mojang's com.mojang.blaze3d.platform.Window (host type): only what OmniControl calls.
package com.mojang.blaze3d.platform;

/** The game window's GUI-scaled size; the host sets it (no real window is opened). */
public final class Window {
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}

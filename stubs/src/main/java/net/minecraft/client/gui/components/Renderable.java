// Stand-in for Minecraft's net.minecraft.client.gui.components.Renderable (host type): only what OmniControl calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface Renderable {
    void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}

// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen (host type): only what OmniControl calls.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Title, message and Yes / No buttons; the answer goes to the callback (the game's is a fastutil
 * BooleanConsumer, which is not available here, so a Consumer of Boolean takes its place).
 */
public class ConfirmScreen extends Screen {
    private final Component message;
    protected final Consumer<Boolean> callback;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Yes"), button -> callback.accept(true))
                .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), button -> callback.accept(false))
                .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        guiGraphics.drawWordWrap(font, message, width / 2 - 145, 90, 290, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /** Escape answers No. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}

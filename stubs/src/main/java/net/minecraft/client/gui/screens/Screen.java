// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (host type, with the ContainerEventHandler
// defaults folded in): only what OmniControl calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;
    private GuiEventListener focused;
    private boolean isDragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by Minecraft.setScreen: the first time builds the widgets, later times rebuild them. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
            setInitialFocus();
        } else {
            repositionElements();
        }
        initialized = true;
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
        setInitialFocus();
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(listener);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Empty in this stub, while Minecraft's Screen draws a background here before the widgets.
     */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public void added() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    protected void clearFocus() {
        setFocused(null);
    }

    @Override
    public void setFocused(boolean focused) {
    }

    /**
     * Always false in this stub, while Minecraft's container event handler reports focused
     * whenever a child holds the focus.
     */
    @Override
    public boolean isFocused() {
        return false;
    }

    public void setDragging(boolean dragging) {
        isDragging = dragging;
    }

    public Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) if (child.isMouseOver(mouseX, mouseY)) return Optional.of(child);
        return Optional.empty();
    }

    /** The first child that takes the click gets the focus (and the drag, for the left button). */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && isDragging) {
            setDragging(false);
            if (focused != null) return focused.mouseReleased(mouseX, mouseY, button);
        }
        return getChildAt(mouseX, mouseY).filter(child -> child.mouseReleased(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && isDragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return getChildAt(mouseX, mouseY).filter(child -> child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).isPresent();
    }

    /** Escape closes the screen (when allowed); other keys go to the focused child. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // In Minecraft's Screen, Tab and arrow keys that the focused child does not take move the
        // focus between widgets; this stub never moves the focus.
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    public static boolean hasControlDown() {
        // Checks the Ctrl keys on every system, while Minecraft's Screen checks the Command keys
        // instead on macOS.
        return Minecraft.getInstance().heldKeys.contains(GLFW.GLFW_KEY_LEFT_CONTROL) || Minecraft.getInstance().heldKeys.contains(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean hasShiftDown() {
        return Minecraft.getInstance().heldKeys.contains(GLFW.GLFW_KEY_LEFT_SHIFT) || Minecraft.getInstance().heldKeys.contains(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public static boolean hasAltDown() {
        return Minecraft.getInstance().heldKeys.contains(GLFW.GLFW_KEY_LEFT_ALT) || Minecraft.getInstance().heldKeys.contains(GLFW.GLFW_KEY_RIGHT_ALT);
    }
}

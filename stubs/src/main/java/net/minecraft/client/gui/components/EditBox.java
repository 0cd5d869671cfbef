// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (host type): only what OmniControl calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A one-line text field: value, cursor and selection, max length, filter and change responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public String getValue() {
        return value;
    }

    /** Ignored when the filter rejects it; otherwise cut to the max length, the cursor goes to the end. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    private void onValueChange(String newValue) {
        if (responder != null) responder.accept(newValue);
    }

    /** Replaces the selection with text (illegal characters removed), within the max length and filter. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) clean.append(c);
        String inserted = clean.length() > room ? clean.substring(0, room) : clean.toString();
        String next = new StringBuilder(value).replace(start, end, inserted).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + inserted.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private void deleteText(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.clamp(cursorPos + count, 0, value.length());
        int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    private int wordPosition(int direction) {
        int pos = cursorPos;
        if (direction < 0) {
            while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
            while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
        } else {
            while (pos < value.length() && value.charAt(pos) != ' ') pos++;
            while (pos < value.length() && value.charAt(pos) == ' ') pos++;
        }
        return pos;
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean extendSelection) {
        moveCursorTo(0, extendSelection);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(value.length(), extendSelection);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.clamp(pos, 0, value.length());
    }

    private void scrollTo(int pos) {
        if (displayPos > value.length()) displayPos = value.length();
        if (pos < displayPos) displayPos = pos;
        int inner = getInnerWidth();
        while (displayPos < pos && font.width(value.substring(displayPos, pos)) > inner) displayPos++;
    }

    private int getInnerWidth() {
        // Always the width minus 8 in this stub, while Minecraft's EditBox subtracts the 8 only
        // when the box is bordered.
        return width - 8;
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // Only select-all, deletion and cursor keys are handled in this stub, while Minecraft's
        // EditBox also copies, cuts and pastes through the clipboard with Ctrl+C, Ctrl+X and
        // Ctrl+V.
        if (control && !shift && keyCode == GLFW.GLFW_KEY_A) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                deleteText(control ? wordPosition(-1) - cursorPos : -1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                deleteText(control ? wordPosition(1) - cursorPos : 1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                moveCursorTo(control ? wordPosition(1) : cursorPos + 1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                moveCursorTo(control ? wordPosition(-1) : cursorPos - 1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorToStart(shift);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd(shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /** Puts the cursor under the clicked character. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - 4;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos, Screen.hasShiftDown());
    }

    /** Shows the visible part of the value, or the hint while the box is empty and unfocused. */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // This stub draws only the text or the hint, while Minecraft's EditBox also draws its
        // border and background, the blinking cursor and the selection highlight.
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, getX() + 4, textY, 0x707070);
            return;
        }
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty()) guiGraphics.drawString(font, shown, getX() + 4, textY, isEditable ? 0xE0E0E0 : 0x707070);
    }

    private static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}

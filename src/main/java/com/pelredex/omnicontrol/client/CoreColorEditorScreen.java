/*
 * Lets the player edit either a single ARGB color or an ordered palette of up to 256 colors stored
 * in a graph node's addon payload, chosen by whether the node type id ends in "color_list". The
 * constructor copies the saved colors into the list, and every edit after that passes through
 * setColor or the palette buttons into store, which rewrites the whole payload and runs the change
 * callback. Hue, saturation and brightness are a cached view of the selected color: updateHsv
 * refreshes them after a selection or a hex entry, and setHsv turns them back into a color. The
 * changingHex flag keeps hex-box updates made in code from running the box's own responder again.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.graph.Program;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CoreColorEditorScreen extends Screen {
    private final Program.Node node;
    private final Runnable changed;
    private final Runnable close;
    /**
     * True for palette nodes ("colors" array) and false for single-color nodes (one "argb" int);
     * fixed for the screen's life.
     */
    private final boolean palette;
    private final List<Integer> colors = new ArrayList<>();
    /**
     * Index into colors of the color being edited; select keeps it within the list.
     */
    private int selected;
    /**
     * Index of the first of the three visible swatch rows.
     */
    private int scroll;
    private float hue;
    private float saturation;
    private float value;
    private EditBox hex;
    /**
     * Set while code writes into the hex box, so the responder ignores that write.
     */
    private boolean changingHex;
    private String error = "";

    public CoreColorEditorScreen(Program.Node node, Runnable changed, Runnable close) {
        super(Component.literal(node.typeId.endsWith("color_list") ? "Color List" : "Color Picker"));
        this.node = node;
        this.changed = changed;
        this.close = close;
        this.palette = node.typeId.endsWith("color_list");
        JsonObject payload = node.addonPayload == null ? new JsonObject() : node.addonPayload;
        if (palette) {
            JsonArray saved = payload.has("colors") && payload.get("colors").isJsonArray()
                    ? payload.getAsJsonArray("colors") : new JsonArray();
            // Loading stops adding at 256 entries, the same limit the Add Color button enforces;
            // entries that are not primitives, or that getAsInt rejects, are skipped.
            for (JsonElement entry : saved) {
                if (entry.isJsonPrimitive() && colors.size() < 256) {
                    try { colors.add(entry.getAsInt()); } catch (RuntimeException ignored) {}
                }
            }
            // Loading never leaves the list empty, so color() always has an entry; an empty or
            // missing array becomes opaque white.
            if (colors.isEmpty()) colors.add(0xFFFFFFFF);
        } else {
            colors.add(payload.has("argb") ? payload.get("argb").getAsInt() : 0xFFFFFFFF);
        }
        updateHsv();
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) { }

    /**
     * Centers the 340-pixel-wide panel but keeps it at least 8 pixels from the left edge on narrow
     * windows.
     */
    private int left() { return Math.max(8, width / 2 - 170); }
    private int top() { return Math.max(8, height / 2 - 112); }
    private int color() { return colors.get(selected); }

    private void updateHsv() {
        // Only the RGB bytes are converted; alpha plays no part in hue, saturation or brightness.
        float[] hsb = Color.RGBtoHSB((color() >> 16) & 255, (color() >> 8) & 255, color() & 255, null);
        hue = hsb[0];
        saturation = hsb[1];
        value = hsb[2];
    }

    /**
     * Writes the full list or the single color back into the node each time, creating the payload
     * if it is absent, and then runs the change callback.
     */
    private void store() {
        if (node.addonPayload == null) node.addonPayload = new JsonObject();
        if (palette) {
            JsonArray entries = new JsonArray();
            for (int argb : colors) entries.add(argb);
            node.addonPayload.add("colors", entries);
        } else {
            node.addonPayload.addProperty("argb", color());
        }
        changed.run();
    }

    /**
     * Replaces the selected entry and stores it; the hex box is rewritten only when the change did
     * not come from the box itself, so typed text is not overwritten while the user is entering
     * it.
     */
    private void setColor(int argb) {
        colors.set(selected, argb);
        store();
        if (hex != null && !changingHex) {
            changingHex = true;
            hex.setValue(String.format(Locale.ROOT, "#%08X", argb));
            changingHex = false;
        }
    }

    private void setHsv() {
        // Keeps the current alpha byte and takes only the RGB bits from the HSB conversion; for
        // example, alpha 0x80 with pure red gives 0x80FF0000.
        setColor((color() & 0xFF000000) | (Color.HSBtoRGB(hue, saturation, value) & 0x00FFFFFF));
    }

    private void select(int index) {
        // Math.clamp keeps scroll between selected-2 and selected so the selected row stays among
        // the three visible rows; for example, selecting index 5 with scroll 0 moves scroll to 3,
        // which shows rows 3, 4 and 5.
        selected = Math.clamp(index, 0, colors.size() - 1);
        scroll = Math.clamp(scroll, Math.max(0, selected - 2), selected);
        updateHsv();
        if (hex != null) {
            changingHex = true;
            hex.setValue(String.format(Locale.ROOT, "#%08X", color()));
            changingHex = false;
        }
    }

    @Override
    protected void init() {
        clearWidgets();
        int x = left(); int y = top();
        addRenderableWidget(NodeWorksTheme.button("Done", x + 266, y + 192, 65, this::onClose));
        hex = new EditBox(font, x + 142, y + 159, 123, 18, Component.literal("ARGB hex"));
        // Nine characters hold a '#' plus eight hex digits.
        hex.setMaxLength(9);
        hex.setValue(String.format(Locale.ROOT, "#%08X", color()));
        hex.setResponder(text -> {
            if (changingHex) return;
            String raw = text.startsWith("#") ? text.substring(1) : text;
            // The responder acts only when exactly eight digits are present, so partial typing is
            // ignored without an error.
            if (raw.length() != 8) return;
            // Parsing as a long accepts values above 0x7FFFFFFF, and the int cast keeps the low 32
            // bits; for example, "#80FF0000" becomes the negative int 0x80FF0000.
            try { error = ""; setColor((int) Long.parseLong(raw, 16)); updateHsv(); }
            catch (NumberFormatException exception) { error = "Use #AARRGGBB"; }
        });
        addRenderableWidget(hex);
        if (palette) {
            addRenderableWidget(NodeWorksTheme.button("Add Color", x + 142, y + 181, 86, () -> {
                if (colors.size() >= 256) { error = "Palette limit: 256"; return; }
                // The new entry copies the current color and is appended and selected; init then
                // rebuilds the widgets.
                colors.add(color()); select(colors.size() - 1); store(); init();
            }));
            addRenderableWidget(NodeWorksTheme.button("Remove", x + 231, y + 181, 60, () -> {
                if (colors.size() == 1) { error = "Keep one color"; return; }
                // Removing the last row selects the new last row; for example, removing index 2
                // from three colors selects index 1.
                colors.remove(selected); select(Math.min(selected, colors.size() - 1)); store(); init();
            }));
            addRenderableWidget(NodeWorksTheme.button("↑", x + 294, y + 154, 18, () -> {
                if (selected > 0) { Collections.swap(colors, selected, selected - 1); select(selected - 1); store(); }
            }));
            addRenderableWidget(NodeWorksTheme.button("↓", x + 313, y + 154, 18, () -> {
                if (selected < colors.size() - 1) { Collections.swap(colors, selected, selected + 1); select(selected + 1); store(); }
            }));
        }
    }

    @Override public void onClose() { close.run(); }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xFF0D0F12);
        int x = left(); int y = top();
        g.fill(x, y, x + 340, y + 218, 0xFF1D2025);
        g.fill(x, y, x + 340, y + 23, 0xFF25282E);
        g.drawString(font, palette ? "COLOR LIST / PALETTE" : "COLOR PICKER", x + 8, y + 8, 0xFFF29B38, false);
        g.drawString(font, "Saturation / brightness", x + 9, y + 29, 0xFFB2B8C0, false);
        int squareX = x + 10; int squareY = y + 44;
        // Draws the saturation/brightness square as 25×25 cells of 4 pixels each: saturation rises
        // from left to right as px/99, and brightness falls from top to bottom as 1 - py/99.
        for (int py = 0; py < 100; py += 4) for (int px = 0; px < 100; px += 4) {
            int rgb = Color.HSBtoRGB(hue, px / 99f, 1f - py / 99f);
            g.fill(squareX + px, squareY + py, squareX + px + 4, squareY + py + 4, 0xFF000000 | (rgb & 0x00FFFFFF));
        }
        // Places the crosshair on the same 0..99 scale that mouse clicks use, so a click and the
        // marker line up.
        int crossX = squareX + Math.round(saturation * 99); int crossY = squareY + Math.round((1f - value) * 99);
        g.fill(crossX - 2, crossY - 2, crossX + 3, crossY + 3, 0xFF000000);
        g.fill(crossX - 1, crossY - 1, crossX + 2, crossY + 2, 0xFFFFFFFF);
        // Draws the hue bar in 2-pixel strips from hue 0 at the top to about 1 at the bottom.
        for (int py = 0; py < 100; py += 2) {
            g.fill(x + 116, squareY + py, x + 129, squareY + py + 2,
                    0xFF000000 | (Color.HSBtoRGB(py / 99f, 1f, 1f) & 0x00FFFFFF));
        }
        int hy = squareY + Math.round(hue * 99);
        g.fill(x + 114, hy - 1, x + 131, hy + 2, 0xFFFFFFFF);
        g.fill(x + 142, y + 45, x + 331, y + 72, color());
        g.drawString(font, String.format(Locale.ROOT, "#%08X", color()), x + 148, y + 78, 0xFFF2F3F5, false);
        g.drawString(font, "ARGB hex", x + 142, y + 146, 0xFFB2B8C0, false);
        if (palette) {
            g.drawString(font, "Ordered swatches (scroll)", x + 142, y + 93, 0xFFB2B8C0, false);
            // Shows at most three rows starting at scroll; their 16-pixel spacing matches the row
            // math in mouseClicked.
            for (int i = 0; i < Math.min(3, colors.size() - scroll); i++) {
                int index = i + scroll;
                int ry = y + 106 + i * 16;
                g.fill(x + 142, ry, x + 331, ry + 15, index == selected ? 0xFF54371D : 0xFF292D33);
                g.fill(x + 146, ry + 2, x + 165, ry + 13, colors.get(index));
                g.drawString(font, (index + 1) + "  " + String.format(Locale.ROOT, "#%08X", colors.get(index)),
                        x + 171, ry + 4, 0xFFF2F3F5, false);
            }
        }
        if (!error.isEmpty()) g.drawString(font, error, x + 9, y + 190, 0xFFEF6269, false);
        super.render(g, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets such as the hex box and buttons get the click before the picker areas.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button != 0) return false;
        int x = left(); int y = top();
        if (mx >= x + 10 && mx < x + 110 && my >= y + 44 && my < y + 144) {
            // Maps the pixel offset to 0..1; for example, a click 49 pixels into the square gives
            // saturation 49/99 ≈ 0.49.
            saturation = Math.clamp((float) (mx - x - 10) / 99f, 0f, 1f); value = Math.clamp(1f - (float) (my - y - 44) / 99f, 0f, 1f); setHsv(); return true;
        }
        if (mx >= x + 116 && mx < x + 129 && my >= y + 44 && my < y + 144) {
            hue = (float) (my - y - 44) / 99f; setHsv(); return true;
        }
        if (palette && mx >= x + 142 && mx < x + 331 && my >= y + 106 && my < y + 154) {
            // The hit area is 48 pixels tall, so row is 0 to 2, and rows past the end of the list
            // are ignored.
            int row = (int) (my - y - 106) / 16;
            if (scroll + row < colors.size()) { select(scroll + row); return true; }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        int x = left(); int y = top();
        if (button == 0 && mx >= x + 10 && mx < x + 110 && my >= y + 44 && my < y + 144) {
            saturation = Math.clamp((float) (mx - x - 10) / 99f, 0f, 1f); value = Math.clamp(1f - (float) (my - y - 44) / 99f, 0f, 1f); setHsv(); return true;
        }
        if (button == 0 && mx >= x + 116 && mx < x + 129 && my >= y + 44 && my < y + 144) {
            hue = (float) (my - y - 44) / 99f; setHsv(); return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Each scroll step moves the list by one row; the top row is limited to size-3 so the
        // three visible rows stay filled.
        if (palette) { scroll = Math.clamp(scroll - (int) Math.signum(vertical), 0, Math.max(0, colors.size() - 3)); return true; }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }
}

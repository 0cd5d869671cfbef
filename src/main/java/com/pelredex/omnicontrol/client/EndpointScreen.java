/*
 * Shows the OmniTool panel for one endpoint block: its labels and label library, extra action
 * buttons, link-code colors and a status line, all drawn from a server-sent EndpointView. Nothing
 * is changed on the client: each button sends a Net.Action packet for the block's position, and
 * when the server sends a new state, open rebuilds this same screen in place instead of opening a
 * new one. A SecurityAccessUi and side panels sit beside the main panel; the security part is
 * polled every 20 ticks, and when it reports the screen is not editable, mouse and key input are
 * consumed. Widget layout depends on the view, so init is re-run after every tab switch, scroll or
 * state update.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.Net;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class EndpointScreen extends Screen {
    private final SecurityAccessUi security;
    private final OmniSidePanels panels;
    private int securityTicks;
    /**
     * labelScroll indexes the first of three visible label rows in whichever list libraryTab
     * selects.
     */
    private final BlockPos pos; private Net.EndpointView view; private int labelScroll;
    private boolean libraryTab; private EditBox label;
    private boolean hasLinkCode() {
        return view.linkColors() != null && !view.linkColors().isEmpty();
    }

    private int panelHeight() {
        // Panel heights: 160 for a controller, 280 when link-code buttons need room below the
        // labels, otherwise 236.
        return view.controller() ? 160 : hasLinkCode() ? 280 : 236;
    }

    private int panelTop() {
        // Centers the panel vertically but keeps its top at least 2 pixels down.
        return Math.max(2, (height - panelHeight()) / 2);
    }

    private EndpointScreen(BlockPos p, Net.EndpointView v) { super(Component.literal("OmniTool")); pos = p; view = v;
        security = new SecurityAccessUi(p);
        // The side panels request node data through a "panel_nodes" action, send color picks as an
        // endpoint "color" change, and read their title from the current view.
        panels = new OmniSidePanels(security,
                () -> PacketDistributor.sendToServer(new Net.Action(p, "panel_nodes", ""), new CustomPacketPayload[0]),
                color -> change("color", color), () -> view.name() + " · "
                        + (view.controller() ? "Controller" : "Device"));
        panels.colors(v.colors());
        panels.exposure(v.exposureSupported(), v.storageExposure());
        // The exposure callback sends the field name with a value of 0.
        panels.onExposure(() -> change("exposure", 0));
        security.openIn(panels::openSecurity);
    }
    public static void open(Net.State s) { var v = Program.JSON.fromJson(s.json(), Net.EndpointView.class); if (v == null) return;
        Minecraft mc = Minecraft.getInstance();
        // A state for the block already on screen updates that screen, so the tab and scroll
        // position survive server refreshes.
        if (mc.screen instanceof EndpointScreen current && current.pos.equals(s.pos())) {
            current.view = v;
            // The scroll is pulled back if the list has shrunk; for example, scroll 2 with labels
            // cut from 5 to 4 becomes min(2, 1) = 1.
            current.labelScroll = Math.min(current.labelScroll,
                    Math.max(0, (current.libraryTab ? v.library() : v.labels()).size() - 3));
            current.panels.colors(v.colors());
            current.panels.exposure(v.exposureSupported(), v.storageExposure());
            current.clearWidgets();
            current.init();
        } else mc.setScreen(new EndpointScreen(s.pos(), v)); }
    private void change(String field, int value) { PacketDistributor.sendToServer(new Net.Action(pos, "endpoint_change", Program.JSON.toJson(new Net.EndpointChange(field, value))), new CustomPacketPayload[0]); }
    private void labelAction(String action, String labelName) {
        // The action string becomes "endpoint_label_add" or "endpoint_label_remove", with the
        // label name as the data.
        PacketDistributor.sendToServer(new Net.Action(pos, "endpoint_label_" + action, labelName),
                new CustomPacketPayload[0]);
    }

    private void confirmLibraryDelete(String labelName) {
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
            // The callback puts this screen back before sending, whatever the answer, and sends
            // the delete only when the user confirmed.
            Minecraft.getInstance().setScreen(this);
            if (confirmed) PacketDistributor.sendToServer(new Net.Action(pos, "ep_label_delete", labelName), new CustomPacketPayload[0]);
        }, Component.literal("Delete label '" + labelName + "' from this network?"),
                Component.literal("Removes block assignments. NodeWorks references stay saved but become missing until reassigned.")));
    }
    @Override protected void init() {
        int left = width / 2 - 142; int top = panelTop();
        // The bind button is shown only for a controller that has a tool in the view.
        if (view.controller() && view.tool() != null) addRenderableWidget(NodeWorksTheme.button("Bind OmniTool", left + 11, top + 101, 262, () -> PacketDistributor.sendToServer(new Net.Action(pos, "endpoint_bind", ""), new CustomPacketPayload[0])));
        // Label controls are shown only for a device with a tool; their rows sit at top+94, in
        // line with the label text that render draws at top+99.
        if (view.tool() != null && !view.controller()) {
            addRenderableWidget(NodeWorksTheme.button("Assigned", left + 11, top + 48, 129, () -> {
                libraryTab = false; labelScroll = 0; clearWidgets(); init();
            }));
            addRenderableWidget(NodeWorksTheme.button("Label Library", left + 145, top + 48, 128, () -> {
                libraryTab = true; labelScroll = 0; clearWidgets(); init();
            }));
            label = new EditBox(font, left + 11, top + 72, 171, 18, Component.literal("New label"));
            label.setMaxLength(32); label.setHint(Component.literal("New label")); addRenderableWidget(label);
            addRenderableWidget(NodeWorksTheme.button("Create", left + 190, top + 72, 83, () -> { labelAction("add", label.getValue()); label.setValue(""); }));
            List<String> rows = libraryTab ? view.library() : view.labels();
            for (int i = 0; i < Math.min(3, rows.size() - labelScroll); i++) {
                String name = rows.get(i + labelScroll);
                if (libraryTab) {
                    // Library rows get Assign, which sends the same add action as Create, and
                    // Delete, which asks for confirmation first; assigned rows get only Remove.
                    addRenderableWidget(NodeWorksTheme.button("Assign", left + 163, top + 94 + i * 19, 52,
                            () -> labelAction("add", name)));
                    addRenderableWidget(NodeWorksTheme.button("Delete", left + 219, top + 94 + i * 19, 54,
                            () -> confirmLibraryDelete(name)));
                } else {
                    addRenderableWidget(NodeWorksTheme.button("Remove", left + 209, top + 94 + i * 19, 64,
                            () -> labelAction("remove", name)));
                }
            }
        }
        if (view.actions() != null && !view.actions().isEmpty()) {
            var actions = view.actions();
            // The 262-pixel row is split evenly with 4-pixel gaps; for example, three actions give
            // (262 - 8) / 3 = 84 pixels each, at offsets 0, 88 and 176.
            int actionWidth = (262 - 4 * Math.max(0, actions.size() - 1))
                    / Math.max(1, actions.size());
            for (int i = 0; i < actions.size(); i++) {
                var action = actions.get(i);
                addRenderableWidget(NodeWorksTheme.button(action.title(), left + 11
                        + i * (actionWidth + 4), top + 153, actionWidth,
                        () -> PacketDistributor.sendToServer(new Net.Action(pos, "endpoint_extra", action.id()),
                                new CustomPacketPayload[0])));
            }
        }

        if (hasLinkCode()) for (var colorControl : view.linkColors()) {
            // Entries with a position outside 0..2 or a color index outside CableColor are
            // skipped, so the values() lookup cannot go out of range.
            int position = colorControl.position(); if (position < 0 || position >= 3 || colorControl.color() < 0 || colorControl.color() >= CableColor.values().length) continue;
            addRenderableWidget(new LinkCodeButton(left + 11 + position * 34, top + 234, position, CableColor.values()[colorControl.color()],
                    () -> PacketDistributor.sendToServer(new Net.Action(pos, "endpoint_extra", "link_color_" + position), new CustomPacketPayload[0])));
        }
    }
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Controls are masked before drawing, based on the current security state.
        security.maskControls(children());
        super.renderBackground(g, mouseX, mouseY, delta); int left = width / 2 - 142; int top = panelTop();
        int panelHeight = panelHeight();
        g.fill(left, top, left + 284, top + panelHeight, 0xFF50565E); g.fill(left + 1, top + 1, left + 283, top + panelHeight - 1, 0xFF1D2025);
        g.fill(left + 1, top + 1, left + 283, top + 27, 0xFF25282E); super.render(g, mouseX, mouseY, delta);
        g.drawCenteredString(font, "OMNITOOL — " + view.name(), width / 2, top + 9, 0xFFF2F3F5);
        g.drawString(font, view.controller() ? "Select the Controller's single network color" : "LABELS", left + 11, top + 36, 0xFFF29B38);
        List<String> rows = libraryTab ? view.library() : view.labels();
        // Controllers draw no label rows; in the library tab the names are cut to 146 pixels to
        // leave room for two buttons, and otherwise to 185.
        for (int i = 0; i < (view.controller() ? 0 : Math.min(3, rows.size() - labelScroll)); i++) g.drawString(font, font.plainSubstrByWidth(rows.get(i + labelScroll), libraryTab ? 146 : 185), left + 11, top + 99 + i * 19, 0xFFF2F3F5);
        if (hasLinkCode()) g.drawString(font, "LINK CODE — click each color to cycle", left + 11, top + 223, 0xFFF29B38);
        String status = view.status() == null ? "" : view.status();
        // When the server sends no status, an unbound tool on a device shows a setup hint.
        if (status.isBlank() && view.tool() != null && !view.controller() && !view.tool().isBound()) status = "Configure labels and network membership";
        // The status line's y position follows the same three layouts as panelHeight.
        if (!status.isBlank()) g.drawCenteredString(font, font.plainSubstrByWidth(status, 268), width / 2, top + (view.controller() ? 140 : hasLinkCode() ? 265 : 223), 0xFFB2B8C0);
        // Both overlays are positioned at the panel's right edge every frame, so they follow
        // window resizes.
        security.position(width / 2 + 142, panelTop()); security.render(g, mouseX, mouseY);
        panels.position(left + 284, top, width);
        panels.render(g, mouseX, mouseY);
    }
    /**
     * Scrolling is handled only when the label rows exist; the widgets are rebuilt because each
     * row button is bound to the name shown in its row.
     */
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) { if (view.tool() != null && !view.controller()) { labelScroll = Math.clamp(labelScroll - (int) Math.signum(dy), 0, Math.max(0, (libraryTab ? view.library() : view.labels()).size() - 3)); clearWidgets(); init(); return true; } return super.mouseScrolled(x, y, dx, dy); }

    @Override public boolean isPauseScreen() { return false; }
    /** Left empty because render draws the background once, under the panel. */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) {}

    private static final class ColorSwatch extends Button {
        private final CableColor color; private final boolean selected;
        ColorSwatch(int x, int y, CableColor color, boolean selected, Runnable change) { super(x, y, 27, 22, Component.literal(color.name()), button -> change.run(), DEFAULT_NARRATION); this.color = color; this.selected = selected; }
        @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
            int x = getX(); int y = getY();
            g.fill(x, y, x + 27, y + 22, selected ? 0xFFF2F3F5 : isHoveredOrFocused() ? 0xFFF29B38 : 0xFF50565E);
            g.fill(x + 2, y + 2, x + 25, y + 20, 0xFF1D2025);
            g.fill(x + 4, y + 4, x + 23, y + 18, color.rgb);
            if (selected) g.drawCenteredString(Minecraft.getInstance().font, "+", x + 13, y + 7, 0xFF101316);
        }
    }

    private static final class LinkCodeButton extends Button {
        private final CableColor color; private final int position;
        /**
         * Draws one link-code slot; position is zero-based and shown one-based in the narration
         * and tooltip.
         */
        LinkCodeButton(int x, int y, int position, CableColor color, Runnable cycle) { super(x, y, 27, 22, Component.literal("Link color " + (position + 1)), button -> cycle.run(), DEFAULT_NARRATION); this.color = color; this.position = position; }
        @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
            int x = getX(); int y = getY();
            g.fill(x, y, x + 27, y + 22, isHoveredOrFocused() ? 0xFFF29B38 : 0xFF50565E);
            g.fill(x + 2, y + 2, x + 25, y + 20, 0xFF1D2025);
            g.fill(x + 4, y + 4, x + 23, y + 18, color.rgb);
            if (isHoveredOrFocused()) g.renderTooltip(Minecraft.getInstance().font, Component.literal("Link " + (position + 1) + ": " + color + " — click to cycle"), mouseX, mouseY);
        }
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // Positions are worked out again here, so clicks hit the right place even before the first
        // render.
        security.position(width / 2 + 142, panelTop());
        panels.position(width / 2 + 142, panelTop(), width);
        // Order of handling: the security overlay, then the side panels; after that, a
        // non-editable screen swallows the click before any widget sees it.
        return security.click(x, y, button) || panels.click(x, y, button) || !security.editable() || super.mouseClicked(x, y, button);
    }
    @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
        // A modal security dialog or missing edit rights consume drags, releases and typed
        // characters, so widgets underneath stay still.
        return security.modal() || !security.editable() || super.mouseDragged(x, y, b, dx, dy);
    }
    @Override public boolean mouseReleased(double x, double y, int b) {
        return security.modal() || !security.editable() || super.mouseReleased(x, y, b);
    }
    @Override public boolean charTyped(char c, int mods) {
        return security.modal() || !security.editable() || super.charTyped(c, mods);
    }
    @Override public boolean keyPressed(int key, int scan, int mods) {
        // The security UI gets keys first, for its own fields and dialogs.
        if (security.key(key)) return true;
        // Without edit rights only Escape does anything: it closes the screen.
        if (!security.editable()) { if (key == GLFW.GLFW_KEY_ESCAPE) onClose(); return true; }
        return super.keyPressed(key, scan, mods);
    }
    /**
     * Security state is requested again every 20th tick while the screen is open.
     */
    @Override public void tick() { super.tick(); if (++securityTicks % 20 == 0) security.request(); }
}

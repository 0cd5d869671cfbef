/*
 * Container screen for the Survey Station. It draws the tool dock, an energy bar for the docked
 * tool against LocatorState.CAPACITY and one for the station against SurveyStationEntity.CAPACITY,
 * and the player inventory. Security and side panels sit to the right of the window. Panel data is
 * requested at construction and then every 20 client ticks, and acceptPanel applies each reply.
 * Input goes to the security UI first. While that UI reports it is not editable, normal container
 * interaction is swallowed.
 */
package com.pelredex.omnicontrol.survey.client;

import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.survey.LocatorState;
import com.pelredex.omnicontrol.survey.SurveyStationEntity;
import com.pelredex.omnicontrol.survey.SurveyStationMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Survey Station inventory: tool dock, energy bars and side panels. */
public final class SurveyStationScreen extends AbstractContainerScreen<SurveyStationMenu> {
    private final com.pelredex.omnicontrol.client.security.SecurityAccessUi security;

    private final com.pelredex.omnicontrol.client.OmniSidePanels panels;
    /**
     * Counts client ticks so that the refresh in containerTick fires every 20 ticks.
     */
    private int securityTicks;

    public SurveyStationScreen(SurveyStationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176; imageHeight = 190; inventoryLabelY = 98; titleLabelX = 8; titleLabelY = 7;
        security = new com.pelredex.omnicontrol.client.security.SecurityAccessUi(menu.pos);
        // The panels get four things: the security UI, a callback that asks for the node panel, a
        // callback that sends a colour change as JSON of EndpointChange("color", index), and a
        // header supplier that re-reads the station's FE each time it is called.
        panels = new com.pelredex.omnicontrol.client.OmniSidePanels(security,
                () -> PacketDistributor.sendToServer(
                        new Net.Action(menu.pos, "panel_nodes", "")),
                index -> PacketDistributor.sendToServer(new Net.Action(menu.pos, "endpoint_change",
                        Program.JSON.toJson(new Net.EndpointChange("color", index)))),
                () -> "Survey Station · " + menu.fe() + " FE");
        // The security UI opens its panel through the side panels' openSecurity.
        security.openIn(panels::openSecurity);
        // The first request fills the panels straight away instead of after the first 20-tick
        // refresh.
        PacketDistributor.sendToServer(new Net.Action(menu.pos, "panel_request", ""));
    }

    /**
     * Applies a server PanelView: the colour list and whether a network is available.
     */
    public void acceptPanel(Net.PanelView v) {
        panels.colors(v.colors());
        panels.networkAvailable(v.available());
    }

    /**
     * Keeps 184 pixels free on the right for the panels, with at least 2 on the left. For example,
     * at width 400 the centred 112 becomes min(112, 400 - 176 - 184) = 40.
     */
    @Override protected void init() { super.init(); leftPos = Math.min(leftPos, Math.max(2, width - imageWidth - 184)); }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        com.pelredex.omnicontrol.client.OmniMachineChrome.background(graphics, x, y, imageWidth, imageHeight);
        graphics.fill(x + 76, y + 25, x + 100, y + 49, 0xFF525559);
        graphics.fill(x + 78, y + 27, x + 98, y + 47, 0xFF25282E);
        com.pelredex.omnicontrol.client.OmniMachineChrome.slot(graphics, x + 80, y + 29);
        com.pelredex.omnicontrol.client.OmniMachineChrome.energy(graphics, x + 10, y + 64, 156, 8, menu.locatorFe(), LocatorState.CAPACITY);
        com.pelredex.omnicontrol.client.OmniMachineChrome.energy(graphics, x + 10, y + 87, 156, 8, menu.fe(), SurveyStationEntity.CAPACITY);
        // Rows 0–2 sit at y 107, 125 and 143; the hotbar row sits at 165, leaving a gap.
        for (int row = 0; row < 4; row++) for (int col = 0; col < 9; col++) {
            com.pelredex.omnicontrol.client.OmniMachineChrome.slot(graphics, x + 8 + col * 18, y + (row < 3 ? 107 + row * 18 : 165));
        }
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 7, 0xFFF29B38, false);
        graphics.drawString(font, menu.charging() ? "CHARGING" : "DOCK", 110, 33, menu.charging() ? 0xFFF29B38 : 0xFFB2B8C0, false);
        graphics.drawString(font, "OMNITOOL  " + menu.locatorFe() + " / 100000 FE", 10, 53, 0xFFF2F3F5, false);
        graphics.drawString(font, "STATION  " + menu.fe() + " / 200000 FE", 10, 76, 0xFFF2F3F5, false);
        graphics.drawString(font, playerInventoryTitle, 8, 98, 0xFFB2B8C0, false);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The item tooltip is drawn before the panels, so the panels paint over it.
        super.render(graphics, mouseX, mouseY, partialTick); renderTooltip(graphics, mouseX, mouseY);
        // Panel positions are recomputed every frame from leftPos, so they follow window resizes.
        security.position(leftPos + imageWidth, topPos);
        security.render(graphics, mouseX, mouseY);
        panels.position(leftPos + imageWidth, topPos, width);
        panels.render(graphics, mouseX, mouseY);
    }

    @Override protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> lines = new ArrayList<>(super.getTooltipFromContainerItem(stack));
        // Only a slot whose index is 0 gets the menu's sync status as an extra grey line.
        if (hoveredSlot != null && hoveredSlot.index == 0) lines.add(Component.literal(menu.syncStatus()).withStyle(ChatFormatting.GRAY));
        return lines;
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // Positions are set again before hit-testing, so clicks match the current layout even
        // before the first render.
        security.position(leftPos + imageWidth, topPos);
        panels.position(leftPos + imageWidth, topPos, width);
        // The security UI gets the click first, then the panels. If the UI is not editable, the
        // click is consumed; otherwise the normal container handling runs.
        return security.click(x, y, button) || panels.click(x, y, button) || !security.editable() || super.mouseClicked(x, y, button);
    }
    /**
     * A modal security dialog or a non-editable state swallows drags, releases and typed
     * characters.
     */
    @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) { return security.modal() || !security.editable() || super.mouseDragged(x, y, b, dx, dy); }
    @Override public boolean mouseReleased(double x, double y, int b) { return security.modal() || !security.editable() || super.mouseReleased(x, y, b); }
    @Override public boolean charTyped(char c, int mods) { return security.modal() || !security.editable() || super.charTyped(c, mods); }
    @Override public boolean keyPressed(int key, int scan, int mods) {
        // Keys go to the security UI first. When it is not editable, Escape still closes the
        // screen and every other key is swallowed.
        if (security.key(key)) return true; if (!security.editable()) { if (key == GLFW.GLFW_KEY_ESCAPE) onClose(); return true; } return super.keyPressed(key, scan, mods);
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Every 20 ticks, both security state and panel data are re-requested from the server.
        if (++securityTicks % 20 == 0) {
            security.request();
            PacketDistributor.sendToServer(new Net.Action(menu.pos, "panel_request", ""));
        }
    }
}

/*
 * Lets the player pick which cable color channels a connector face taps. It opens from a server
 * state reply and builds one button per CableColor, plus a clear button, marking the colors set in
 * the tap's bitmask. Each press sends a connector_tap action with the face and a color index, or
 * -1 to clear. A SecurityAccessUi for the block the face attaches to is refreshed every 20 ticks,
 * masks the buttons and can swallow input. In controller mode a choice also closes the screen.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.Net;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ConnectorTapScreen extends Screen {
    private final BlockPos pos;
    /**
     * A snapshot from opening; button labels are built from it and do not change after a choice.
     */
    private final Net.ConnectorTapView tap;
    private final SecurityAccessUi security;
    private int securityTicks;

    public ConnectorTapScreen(final BlockPos pos, final Net.ConnectorTapView tap) {
        super(Component.literal("Omni Connector"));
        this.pos = pos;
        this.tap = tap;
        final var attached = Direction.byName(tap.face());
        // Security checks the neighbour across the named face, or the connector itself when the
        // name does not parse.
        security = new SecurityAccessUi(attached == null ? pos : pos.relative(attached));
    }

    public static void open(final Net.State state) {
        final Net.ConnectorTapView view =
                Program.JSON.fromJson(state.json(), Net.ConnectorTapView.class);
        // Replies with no view or no face are ignored.
        if (view != null && view.face() != null) {
            Minecraft.getInstance().setScreen(new ConnectorTapScreen(state.pos(), view));
        }
    }

    @Override
    protected void init() {
        final int left = width / 2 - 94;
        final int top = height / 2 - 76;
        // Shows "● Disabled" when no bit is set; pressing it sends -1.
        addRenderableWidget(NodeWorksTheme.button(
                tap.mask() == 0 ? "● Disabled" : "Clear all",
                left,
                top + 38,
                188,
                () -> choose(-1)));
        for (int index = 0; index < CableColor.values().length; index++) {
            final int color = index;
            final CableColor value = CableColor.values()[index];
            // Bit index marks a chosen color; for example, mask 0b101 marks colors 0 and 2.
            // Buttons fill two columns 96 px apart in rows of 22 px.
            final String label = ((tap.mask() & 1 << index) == 0 ? "" : "● ") + value.name();
            addRenderableWidget(NodeWorksTheme.button(
                    label,
                    left + index % 2 * 96,
                    top + 61 + index / 2 * 22,
                    92,
                    () -> choose(color)));
        }
    }

    /**
     * Only the server applies the choice. A device tap stays open, but its markers keep the old
     * state.
     */
    private void choose(final int color) {
        PacketDistributor.sendToServer(new Net.Action(
                pos, "connector_tap", Program.JSON.toJson(new Net.ConnectorTap(tap.face(), color))));
        if (tap.controller()) {
            onClose();
        }
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        // Buttons are masked before they are drawn.
        security.maskControls(children());
        // The superclass background is called directly because this class's override is empty.
        super.renderBackground(graphics, mouseX, mouseY, delta);
        final int left = width / 2 - 104;
        final int top = height / 2 - 87;
        graphics.fill(left, top, left + 208, top + 181, 0xFF50565E);
        graphics.fill(left + 1, top + 1, left + 207, top + 180, 0xFF1D2025);
        graphics.fill(left + 1, top + 1, left + 207, top + 26, 0xFF25282E);
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(
                font, "Connector face: " + tap.face().toUpperCase(Locale.ROOT), width / 2, height / 2 - 68, 0xFFF2F3F5);
        graphics.drawCenteredString(font,
                tap.controller() ? "Choose one controller channel" : "Toggle channels for this device",
                width / 2,
                height / 2 - 47,
                0xFFB2B8C0);
        // The security panel is anchored at the panel's top-right corner, and the click handler
        // sets the same position.
        security.position(width / 2 + 104, height / 2 - 87);
        security.render(graphics, mouseX, mouseY);
    }

    /** Left empty because render draws the background once, under the panel. */
    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
    }

    @Override
    public boolean mouseClicked(final double x, final double y, final int button) {
        security.position(width / 2 + 104, height / 2 - 87);
        // The security panel gets the click first. A screen that is not editable swallows every
        // other click, and only an editable one reaches the buttons.
        return security.click(x, y, button) || !security.editable() || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean charTyped(final char c, final int mods) {
        // Typed characters are swallowed while the security panel is modal or the screen is
        // locked.
        return security.modal() || !security.editable() || super.charTyped(c, mods);
    }

    @Override
    public boolean keyPressed(final int key, final int scan, final int mods) {
        if (security.key(key)) {
            return true;
        }
        if (!security.editable()) {
            // Escape is kept working so a locked screen can still be closed.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                onClose();
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void tick() {
        super.tick();
        // The first refresh comes after 20 ticks, and one follows every 20 after that.
        if (++securityTicks % 20 == 0) {
            security.request();
        }
    }
}

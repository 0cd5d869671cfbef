/*
 * A client-side security overlay for a block screen: a padlock button shows the access state the
 * server reports and, while the block is locked, opens a panel for entering a three-color code.
 * Status and owner packets arrive through receive and receiveOwner and go into two static maps
 * keyed by block position. Both maps are emptied when the client's level object changes, and each
 * instance reads them by its own position. The constructor drops the cached entries for its
 * position and asks the server again, so editable stays false until a reply arrives. position sets
 * the coordinates that both render and click hit-test against, so it has to run before them.
 */
package com.pelredex.omnicontrol.client.security;

import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.Net;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class SecurityAccessUi {
    /**
     * Status reported by the server; editable treats the block as usable when enabled is false or
     * authorized is true, and message is shown under the code panel.
     */
    public record State(boolean enabled, boolean authorized, String message) {
    }

    /**
     * Owner settings; receiveOwner caches one only when owner is true and colors holds exactly
     * three entries, each an index into CableColor values that is cycled modulo 8.
     */
    public record OwnerState(boolean owner, boolean enabled, int[] colors) {
    }

    /**
     * Insertion-order cache: after a put pushes the size past 128, the oldest entry is evicted, so
     * at most 128 positions are held.
     */
    private static final Map<BlockPos, State> STATES = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BlockPos, State> eldest) {
            return size() > 128;
        }
    };
    private static final Map<BlockPos, OwnerState> OWNERS = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BlockPos, OwnerState> eldest) {
            return size() > 128;
        }
    };
    /**
     * Level object seen at the last checkSession; it is compared by identity, so switching to
     * another level or to null wipes both caches.
     */
    private static Object sessionLevel;

    /**
     * Runs on construction and on every incoming packet, so status cached for one level is not
     * read while in another.
     */
    private static void checkSession() {
        Object level = Minecraft.getInstance().level;
        if (sessionLevel != level) {
            STATES.clear();
            OWNERS.clear();
            sessionLevel = level;
        }
    }

    private final BlockPos pos;
    /**
     * One entry per code slot; -1 means not chosen yet, otherwise it is an index 0 to 7 into
     * CableColor values.
     */
    private final int[] guess = {-1, -1, -1};
    private boolean expanded;
    /**
     * When set, clicking the padlock runs this instead of toggling the built-in code panel.
     */
    private Runnable openPanel;
    private int x, y;
    /**
     * Original active flag of each widget this class has disabled, keyed by identity so that
     * restoring touches exactly those widget objects.
     */
    private final Map<AbstractWidget, Boolean> disabled = new IdentityHashMap<>();

    /**
     * When access is granted, each remembered widget gets its earlier active flag back and the
     * record is cleared; otherwise every AbstractWidget in controls is disabled. putIfAbsent keeps
     * the flag from the first call, so calling this repeatedly never records false as the original
     * state.
     */
    public void maskControls(List<? extends GuiEventListener> controls) {
        if (editable()) {
            disabled.forEach((widget, active) -> widget.active = active);
            disabled.clear();
            return;
        }
        for (GuiEventListener child : controls)
            if (child instanceof AbstractWidget widget) {
                disabled.putIfAbsent(widget, widget.active);
                widget.active = false;
            }
    }

    public SecurityAccessUi(BlockPos pos) {
        checkSession();
        this.pos = pos.immutable();
        // Removing the stale entries makes editable false and owner null until the server answers
        // the request below.
        STATES.remove(this.pos);
        OWNERS.remove(this.pos);
        request();
    }

    public void request() {
        PacketDistributor.sendToServer(new Net.Action(pos, "security_status", ""));
    }

    public void requestOwner() {
        PacketDistributor.sendToServer(new Net.Action(pos, "security_owner", ""));
    }

    public OwnerState owner() {
        return OWNERS.get(pos);
    }

    public void openIn(Runnable panel) {
        openPanel = panel;
    }

    public int guess(int slot) {
        return guess[slot];
    }

    public void cycleGuess(int slot) {
        // Cycles -1 to 0 and then 0 to 7, wrapping 7 back to 0.
        guess[slot] = (guess[slot] + 1) % 8;
    }

    public void submitGuess() {
        submit();
    }

    public void cycleOwner(int slot) {
        OwnerState current = owner();
        // Does nothing unless the cached state marks this player as owner with three colors.
        if (current == null || !current.owner() || current.colors().length != 3)
            return;
        // Cloned so that the cached record's array is not changed in place before the new record
        // replaces it.
        int[] next = current.colors().clone();
        next[slot] = (next[slot] + 1) % 8;
        sendOwner(new OwnerState(true, current.enabled(), next));
    }

    public void toggleOwner() {
        OwnerState current = owner();
        if (current == null || !current.owner() || current.colors().length != 3)
            return;
        sendOwner(new OwnerState(true, !current.enabled(), current.colors()));
    }

    /**
     * The cache is updated before sending, so the change shows at once; a later owner packet from
     * the server overwrites it.
     */
    private void sendOwner(OwnerState next) {
        OWNERS.put(pos, next);
        PacketDistributor.sendToServer(
                new Net.Action(pos, "security_owner_change", Program.JSON.toJson(next)));
    }

    public static void receive(Net.State packet) {
        checkSession();
        try {
            // Malformed JSON throws and is ignored, which leaves any earlier status in place.
            var state = Program.JSON.fromJson(packet.json(), State.class);
            if (state != null)
                STATES.put(packet.pos().immutable(), state);
        } catch (RuntimeException ignored) {
        }
    }

    public static void receiveOwner(Net.State packet) {
        checkSession();
        try {
            var state = Program.JSON.fromJson(packet.json(), OwnerState.class);
            // A reply that is not an owner reply, or that is malformed, removes the entry, so
            // owner() returns null and cycleOwner and toggleOwner do nothing.
            if (state == null || !state.owner() || state.colors() == null || state.colors().length != 3)
                OWNERS.remove(packet.pos());
            else
                OWNERS.put(packet.pos().immutable(), state);
        } catch (RuntimeException ignored) {
            OWNERS.remove(packet.pos());
        }
    }

    public boolean editable() {
        State s = STATES.get(pos);
        // No reply yet (null) counts as not editable.
        return s != null && (!s.enabled || s.authorized);
    }

    public boolean modal() {
        return expanded;
    }

    public void position(int right, int top) {
        // The 18 by 16 padlock sits 22 px left of the right edge and 3 px below the top; for
        // example right 200 and top 10 give x 178 and y 13.
        x = right - 22;
        y = top + 3;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        State s = STATES.get(pos);
        boolean open = editable();
        // The code panel closes by itself once access is granted.
        if (open)
            expanded = false;
        Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        // Raises the z level to 600 so the overlay draws above the screen's other widgets.
        g.pose().translate(0, 0, 600);
        g.fill(x, y, x + 18, y + 16, 0xff50565e);
        g.fill(x + 1, y + 1, x + 17, y + 15, 0xff1d2025);
        // Grey while there is no status, orange when the block is usable, red when it is locked.
        int color = s == null ? 0xffb2b8c0 : open ? 0xfff29b38 : 0xffef6269;
        // Padlock icon: closed body/shackle for secured, open shackle for unlocked.
        g.fill(x + 5, y + 7, x + 13, y + 13, color);
        g.fill(x + 5, y + 3, x + 7, y + 8, color);
        g.fill(x + 7, y + 2, x + 11, y + 4, color);
        // The right shackle leg is drawn only when locked, which closes the padlock.
        if (!open) g.fill(x + 11, y + 3, x + 13, y + 8, color);
        // Underline marks a block whose security is switched off.
        if (s != null && !s.enabled) {
            g.fill(x + 2, y + 12, x + 16, y + 14, 0xffb2b8c0);
        }
        if (expanded) {
            // The panel spans from 126 px left of the padlock to its right edge, 144 px wide and
            // 111 tall, starting 20 px below the padlock's top.
            int px = x - 126, py = y + 20;
            g.fill(px, py, x + 18, py + 111, 0xff50565e);
            g.fill(px + 1, py + 1, x + 17, py + 110, 0xff1d2025);
            g.drawString(font, "SECURITY", px + 8, py + 7, 0xfff29b38, false);
            for (int i = 0; i < 3; i++) {
                // Slots are 34 px wide on a 42 px stride, at px+8, px+50 and px+92.
                int sx = px + 8 + i * 42;
                g.fill(sx, py + 23, sx + 34, py + 47, 0xff50565e);
                g.fill(sx + 2, py + 25, sx + 32, py + 45,
                        guess[i] < 0 ? 0xff14171b : CableColor.values()[guess[i]].rgb);
                if (guess[i] < 0) g.drawCenteredString(font, "?", sx + 17, py + 31, 0xfff2f3f5);
                String name = guess[i] < 0 ? "?" : CableColor.values()[guess[i]].name().toLowerCase(Locale.ROOT);
                g.drawCenteredString(font, name, sx + 17, py + 49, 0xffb2b8c0);
            }
            // Enter is highlighted only when all three slots are chosen, the same test that submit
            // applies.
            boolean ready = Arrays.stream(guess).allMatch(value -> value >= 0);
            g.fill(px + 8, py + 62, px + 136, py + 79, ready ? 0xfff29b38 : 0xff50565e);
            g.fill(px + 9, py + 63, px + 135, py + 78, 0xff292d33);
            g.drawCenteredString(font, "Enter", px + 72, py + 66, ready ? 0xfff2f3f5 : 0xffb2b8c0);
            String message = s == null ? "Checking access" : s.message == null ? "" : s.message;
            g.drawWordWrap(font, Component.literal(message), px + 8, py + 84, 128, 0xfff2f3f5);
        } else if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 16) {
            String tip = s == null ? "Checking security"
                    : !s.enabled ? "Unsecured" : open ? "Authorized" : "Locked - click to authenticate";
            g.renderTooltip(font, Component.literal(tip), mouseX, mouseY);
        }
        g.pose().popPose();
    }

    /**
     * Returns true when the click is consumed; any button on the padlock is consumed, but only a
     * left click acts, running openPanel if it is set or otherwise toggling the panel while locked
     * and clearing the guesses.
     */
    public boolean click(double mx, double my, int button) {
        if (mx >= x && mx < x + 18 && my >= y && my < y + 16) {
            if (button == 0) {
                if (openPanel != null)
                    openPanel.run();
                else if (!editable()) {
                    expanded = !expanded;
                    Arrays.fill(guess, -1);
                }
            }
            return true;
        }
        if (!expanded) return false;
        int px = x - 126, py = y + 20;
        if (button == 0) {
            for (int i = 0; i < 3; i++)
                if (mx >= px + 8 + i * 42 && mx < px + 42 + i * 42 && my >= py + 23 && my < py + 47) {
                    guess[i] = (guess[i] + 1) % 8;
                    return true;
                }
        }
        if (button == 0 && mx >= px + 8 && mx < px + 136 && my >= py + 62 && my < py + 79) {
            submit();
            return true;
        }
        // A click outside the panel closes it, but every click that reaches this point is consumed
        // while the panel is open.
        if (mx < px || mx > x + 18 || my < py || my > py + 111)
            expanded = false;
        return true;
    }

    public boolean key(int key) {
        // While the panel is open, every key is consumed so it does not reach the screen; Escape
        // only closes the panel.
        if (!expanded) return false;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            expanded = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
            submit();
        return true;
    }

    private void submit() {
        // Sends only a complete code, as a JSON array of three indices, then resets the slots to
        // unchosen for the next attempt.
        if (Arrays.stream(guess).allMatch(i -> i >= 0)) {
            PacketDistributor.sendToServer(new Net.Action(pos, "security_auth", Program.JSON.toJson(guess)));
            Arrays.fill(guess, -1);
        }
    }
}

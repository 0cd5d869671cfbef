package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.graph.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Face picker of the graph inspector: the six faces laid out as an unfolded cube (UP over NORTH,
 * WEST NORTH EAST SOUTH across, DOWN under NORTH) with AUTO in the top right cell. The screen adds
 * the buttons itself; update() sets what they show.
 */
public final class BlockFaceNet {
    private final String role;
    private final List<FaceButton> buttons = new ArrayList<>();
    private Set<Program.AccessSide> selected = Set.of(), resolved = Set.of(), invalid = Set.of();
    private boolean readOnly;
    private BlockState representative;
    private String reason = "";

    /** size is one cell; the net is 4 cells wide and 3 high, buttons leave a 2 px gap. */
    public BlockFaceNet(int x, int y, int size, String role, Consumer<Program.AccessSide> pick) {
        this.role = role;
        add(x, y, size, 1, 0, Program.AccessSide.UP, pick);
        add(x, y, size, 3, 0, Program.AccessSide.AUTO, pick);
        add(x, y, size, 0, 1, Program.AccessSide.WEST, pick);
        add(x, y, size, 1, 1, Program.AccessSide.NORTH, pick);
        add(x, y, size, 2, 1, Program.AccessSide.EAST, pick);
        add(x, y, size, 3, 1, Program.AccessSide.SOUTH, pick);
        add(x, y, size, 1, 2, Program.AccessSide.DOWN, pick);
        update(Set.of(), Set.of(), Set.of(), false, null, "");
    }

    private void add(int x, int y, int size, int column, int row, Program.AccessSide face, Consumer<Program.AccessSide> pick) {
        buttons.add(new FaceButton(x + column * size, y + row * size, size - 2, face, pick));
    }

    public List<FaceButton> buttons() { return buttons; }

    /**
     * selected: the configured faces; resolved: faces live devices were reached through; invalid:
     * faces live devices refused. A read-only net shows reason and ignores clicks.
     */
    public void update(Set<Program.AccessSide> selected, Set<Program.AccessSide> resolved, Set<Program.AccessSide> invalid,
                       boolean readOnly, BlockState representative, String reason) {
        this.selected = Set.copyOf(selected);
        this.resolved = Set.copyOf(resolved);
        this.invalid = Set.copyOf(invalid);
        this.readOnly = readOnly;
        this.representative = representative;
        this.reason = reason == null ? "" : reason;
        for (FaceButton button : buttons) button.refresh();
    }

    public final class FaceButton extends Button {
        private final Program.AccessSide face;

        FaceButton(int x, int y, int size, Program.AccessSide face, Consumer<Program.AccessSide> pick) {
            super(x, y, size, size, Component.literal(face.name()), b -> { if (!readOnly) pick.accept(face); }, DEFAULT_NARRATION);
            this.face = face;
        }

        public Program.AccessSide face() { return face; }

        private void refresh() {
            active = !readOnly;
            StringBuilder text = new StringBuilder(role + " face: " + face.name());
            if (selected.contains(face)) text.append("\nSelected");
            if (resolved.contains(face)) text.append(face == Program.AccessSide.AUTO ? "\nResolved" : "\nReached by live devices");
            if (invalid.contains(face)) text.append("\nNot accessible from this face");
            if (face == Program.AccessSide.AUTO) text.append("\nAUTO prefers a connected face.");
            if (representative != null) text.append("\nBlock: ").append(representative.getBlock().getName().getString());
            if (readOnly) { if (!reason.isBlank()) text.append("\n").append(reason); }
            // AUTO stands alone; physical faces toggle and may be combined.
            else text.append(face == Program.AccessSide.AUTO ? "\nClick to use AUTO alone" : "\nClick to toggle");
            setTooltip(Tooltip.create(Component.literal(text.toString())));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            int x = getX(), y = getY(); Font f = Minecraft.getInstance().font;
            boolean on = selected.contains(face);
            boolean hot = active && isHoveredOrFocused();
            // Red for a refused face wins, then selected, then hovered.
            int edge = invalid.contains(face) ? 0xffef6269 : on ? 0xfff29b38 : hot ? 0xffffb85f : 0xff50565e;
            g.fill(x, y, x + width, y + height, edge);
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1, readOnly ? 0xff25282e : on || hot ? 0xff54371d : 0xff292d33);
            // A face live devices were reached through gets a green bar along its bottom.
            if (resolved.contains(face)) g.fill(x + 3, y + height - 5, x + width - 3, y + height - 3, 0xff9bf3c2);
            g.drawCenteredString(f, f.plainSubstrByWidth(face.name(), Math.max(0, width - 4)), x + width / 2,
                    y + (height - 8) / 2, readOnly ? 0xffb2b8c0 : 0xfff2f3f5);
        }
    }
}

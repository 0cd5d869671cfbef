package com.pelredex.omnicontrol.client;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.GroupLayout;
import com.pelredex.omnicontrol.graph.NodeGroups;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WireAuthoring;
import com.pelredex.omnicontrol.network.GunState;
import com.pelredex.omnicontrol.network.Net;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class ClientScreens {

    private static final class GraphScreen extends Screen {
        private SecurityAccessUi security;
        private Program graph; private Snapshot snapshot; private int linking = -1, drag = -1, panX = 12, panY = 12; private String dragGroup = "";
        private final Set<Integer> multiSelected = new LinkedHashSet<>(); private boolean dragMoved, marquee, panning, menuOpen; private double marqueeX, marqueeY, marqueeEndX, marqueeEndY;
        private final Set<Integer> marqueeBase = new LinkedHashSet<>(); private int resizeEdges; private double dragRemainderX, dragRemainderY;
        private String message = "Select a node to edit"; private String linkingPin = ""; private boolean wireDragging, wireMoved; private WireAuthoring.Origin menuWireOrigin; private double lastMouseX, lastMouseY, wireStartX, wireStartY;
        private boolean cutting;

        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            if (!security.editable() || security.modal()) return true;
            lastMouseX = mouseX; lastMouseY = mouseY;
            if (cutting && button == 0) { updateCut(mouseX, mouseY); return true; }
            // Panning uses raw screen deltas, not zoom-scaled ones, and drops the fractional part.
            if (panning) { if (menuOpen) closeMenu(); panX += (int) deltaX; panY += (int) deltaY; return true; }
            // A wire counts as dragged only after moving more than 4 pixels on either axis.
            // Otherwise release keeps it active as a click-started wire.
            if (wireDragging && button == 0) { if (Math.abs(mouseX - wireStartX) > 4 || Math.abs(mouseY - wireStartY) > 4) wireMoved = true; return true; }
            // The selection is rebuilt from marqueeBase on every move, so shrinking the rectangle
            // drops nodes again. Min and max let the rectangle be dragged in any direction.
            if (marquee && button == 0) { marqueeEndX = mouseX; marqueeEndY = mouseY; multiSelected.clear(); multiSelected.addAll(marqueeBase); for (Program.Node candidate : graph.nodes) { if (visibleNode(candidate) && nodeX(candidate) + nodeWidth() >= Math.min(marqueeX, mouseX) && nodeX(candidate) <= Math.max(marqueeX, mouseX) && nodeY(candidate) + nodeScreenHeight(candidate) >= Math.min(marqueeY, mouseY) && nodeY(candidate) <= Math.max(marqueeY, mouseY)) multiSelected.add(candidate.id); } return true; }
            Program.Group box = group(dragGroup); Program.Node n = graph.node(drag);
            if (button == 0 && (box != null || n != null)) {
                // Drag deltas are divided by zoom and the leftover fraction is carried to the next
                // event, so slow drags at high zoom still move. At zoom 2, two events of deltaX 1
                // give 0.5 each and together move one unit.
                double preciseX = deltaX / zoom() + dragRemainderX; double preciseY = deltaY / zoom() + dragRemainderY;
                int dx = (int) preciseX; int dy = (int) preciseY; dragRemainderX = preciseX - dx; dragRemainderY = preciseY - dy;
                // Group layout is marked manual only outside a local context. Node coordinates are
                // clamped to ±100000 after each step.
                if (dx != 0 || dy != 0) { dragMoved = true; if (box != null && snapshot.localContext == null) GroupLayout.markManual(graph, box); if (box != null && resizeEdges != 0) NodeGroups.resize(box, resizeEdges, dx, dy); else if (box != null) moveGroup(box, dx, dy); else { n.x = Math.clamp(n.x + dx, -100_000, 100_000); n.y = Math.clamp(n.y + dy, -100_000, 100_000); } markDirty(); }
                return true;
            }
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            // Drag state is cleared even when editing is blocked, so a later release cannot act on
            // a stale drag.
            if (!security.editable() || security.modal()) { drag = -1; dragGroup = ""; return true; }
            if (cutting && button == 0) { finishCut(mouseX, mouseY); return true; }
            // While the catalog menu is open from a wire, release only ends the drag and keeps the
            // wire origin for the menu.
            if (menuOpen && menuWireOrigin != null && button == 0) { wireDragging = false; wireMoved = false; return true; }
            if (button == 0 && wireDragging) { wireDragging = false; if (wireMoved) { wireMoved = false; boolean attempted = dropWire(mouseX, mouseY); linking = -1; linkingPin = ""; if (!attempted) message = "Connection canceled"; } return true; }
            Program.Group movedGroup = group(dragGroup);
            if (movedGroup != null && dragMoved && resizeEdges == 0) {
                Program.Group target = null;
                ArrayList<Program.Group> candidates = new ArrayList<>(graph.groups);
                // Deepest groups are tried first and the loop breaks on the first hit, so a drop
                // inside nested boxes picks the innermost one.
                candidates.sort(Comparator.comparingInt(this::groupDepth).reversed());
                // The drop point is the group's horizontal centre, 12 units below its top edge. A
                // group at x 100 with width 200 tests cx 200.
                int cx = movedGroup.x + movedGroup.width / 2; int cy = movedGroup.y + 12;
                for (Program.Group candidate : candidates) {
                    // A group is never dropped onto itself or onto a collapsed group, and two
                    // system-device groups never nest in each other.
                    if (localGroup(candidate) && candidate != movedGroup && !candidate.collapsed && (!candidate.systemDevice || !movedGroup.systemDevice)
                            && cx >= candidate.x && cx < candidate.x + candidate.width && cy >= candidate.y && cy < candidate.y + candidate.height) { target = candidate; break; }
                }
                // Inside a local context, a drop outside every box falls back to the local root
                // group instead of ungrouping.
                if (target == null && snapshot.localContext != null) target = localRootGroup();
                // setParent runs only when the parent actually changes or the target is null. A
                // rejected parent shows its exception message instead of closing the screen.
                try { if (target == null || !target.id.equals(movedGroup.parentId)) NodeGroups.setParent(graph, movedGroup, target); } catch (IllegalArgumentException error) { message = error.getMessage(); }
            }
            Program.Node n = graph.node(drag);
            if (n != null && button == 0) {
                if (graph.snapToGrid) { int sx = snap(n.x), sy = snap(n.y); if (n.x != sx || n.y != sy) { n.x = sx; n.y = sy; markDirty(); } }
                // Nodes with a system device key never change group membership by dragging.
                if (dragMoved && n.systemDeviceKey.isEmpty()) {
                    Program.Group owner = graph.groups.stream().filter(g -> g.members.contains(n.id)).findFirst().orElse(null);
                    Program.Group target = null;
                    // The node is probed at (x+80, y+20). There is no break, so the last matching
                    // group in list order wins.
                    for (Program.Group box : graph.groups) if (localGroup(box) && !box.collapsed && n.x + 80 >= box.x && n.x + 80 < box.x + box.width && n.y + 20 >= box.y && n.y + 20 < box.y + box.height) target = box;
                    // Same fallback as for groups: inside a local context a node is never left
                    // without a group.
                    if (target == null && snapshot.localContext != null) target = localRootGroup();
                    if (owner != target) { if (owner != null) NodeGroups.setMember(graph, owner, n.id, false); if (target != null) NodeGroups.setMember(graph, target, n.id, true); markDirty(); message = target == null ? "Node removed from Group" : "Node added to " + target.name; }
                }
            }
            if (marquee) { marquee = false; message = multiSelected.size() + " nodes selected"; init(); }
            // All drag state is reset after every release, whatever the button.
            if (dragMoved) { fitEditorGroups(); markDirty(); } drag = -1; dragGroup = ""; resizeEdges = 0; dragMoved = false; panning = false;
            return super.mouseReleased(mouseX, mouseY, button);
        }

        @Override
        public boolean charTyped(char typedChar, int modifiers) {
            // Returning true consumes the character, so no widget gets input while modal or
            // read-only.
            return security.modal() || !security.editable() || super.charTyped(typedChar, modifiers);
        }

        @Override public boolean keyPressed(int key, int scan, int modifiers) {
            if (security.key(key)) return true;
            if (!security.editable()) { if (key == 256) onClose(); return true; }
            // Escape closes the innermost mode first: cut, then menu, then active wire.
            if (key == 256 && cutting) { cancelCut(); message = "Wire cut canceled"; return true; }
            if (key == 256 && menuOpen) { closeMenu(); message = linking >= 0 ? "Wire active · click a target or press SPACE" : "Catalog closed"; return true; }
            if (key == 256 && linking >= 0) { cancelWire(); message = "Connection canceled"; return true; }
            if (key == GLFW.GLFW_KEY_SPACE && linking >= 0 && !menuOpen) { wireDragging = false; wireMoved = false; openMenu(lastMouseX, lastMouseY, wireOrigin()); return true; }
            // A focused text field gets keys before the Delete and undo shortcuts, so typing there
            // never deletes nodes.
            if (getFocused() != null && !(getFocused() instanceof Button)) return super.keyPressed(key, scan, modifiers);
            if (key == GLFW.GLFW_KEY_DELETE) { deleteSelection(); return true; }
            // Ctrl+Shift+Z and Ctrl+Y both pass true to deleteHistory; plain Ctrl+Z passes false.
            if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_Z) { deleteHistory((modifiers & GLFW.GLFW_MOD_SHIFT) != 0); return true; }
            if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_Y) { deleteHistory(true); return true; }
            return super.keyPressed(key, scan, modifiers);
        }

    }

    private static final class LabelScreen extends Screen {
        final BlockPos pos; private final SecurityAccessUi security; private int securityTicks; Net.LabelSnapshot state;
        EditBox newLabel; EditBox librarySearch; EditBox base;
        EditBox next; EditBox step; private int tab, scroll; private String filter = "";

        LabelScreen(BlockPos pos, String json) { super(Component.literal("Omni Label Gun")); this.pos = pos; security = new SecurityAccessUi(pos); state = Program.JSON.fromJson(json, Net.LabelSnapshot.class); }
        /**
         * A fresh snapshot rebuilds the widgets so the gun fields and toggle labels match it.
         */
        void accept(String json) { state = Program.JSON.fromJson(json, Net.LabelSnapshot.class); init(); }
        /**
         * The panel is 348 by 211 pixels and centred roughly on the screen.
         */
        private int left() { return width / 2 - 174; }
        private int top() { return height / 2 - 105; }
        @Override
        public boolean isPauseScreen() { return false; }

        /**
         * Left empty because render draws its own full-screen dim fill.
         */
        @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

        @Override protected void init() {
            clearWidgets(); int x = left(), y = top();
            addRenderableWidget(button("Assigned", x + 8, y + 36, 102, () -> { tab = 0; scroll = 0; init(); }));
            addRenderableWidget(button("Label Library", x + 116, y + 36, 108, () -> { tab = 1; scroll = 0; init(); }));
            addRenderableWidget(button("Done", x + 272, y + 184, 68, this::onClose));
            if (tab == 0) {
                newLabel = new EditBox(font, x + 8, y + 64, 225, 18, Component.literal("New label")); newLabel.setMaxLength(32); newLabel.setHint(Component.literal("New label name")); addRenderableWidget(newLabel);
                addRenderableWidget(button("Add label", x + 239, y + 64, 101, () -> { send(pos, "label_add", newLabel.getValue()); newLabel.setValue(""); }));
                setInitialFocus(newLabel);
            }
            if (tab == 1) {
                librarySearch = new EditBox(font, x + 8, y + 64, 332, 18, Component.literal("Search existing labels")); librarySearch.setMaxLength(64);
                librarySearch.setHint(Component.literal("Search existing labels")); librarySearch.setValue(filter); librarySearch.setResponder(text -> { filter = text; scroll = 0; }); addRenderableWidget(librarySearch);
                setInitialFocus(librarySearch);
            }
            if (tab == 2) {
                GunState gun = state.gun();
                base = new EditBox(font, x + 90, y + 66, 142, 18, Component.literal("Base name")); base.setMaxLength(28); base.setValue(gun.base); addRenderableWidget(base);
                // Nine digits always fit Long.parseLong and seven digits always fit
                // Integer.parseInt, so only non-numeric text can fail.
                next = new EditBox(font, x + 90, y + 90, 142, 18, Component.literal("Next number")); next.setMaxLength(9); next.setValue(Long.toString(gun.next)); addRenderableWidget(next);
                step = new EditBox(font, x + 90, y + 114, 142, 18, Component.literal("Step")); step.setMaxLength(7); step.setValue(Integer.toString(gun.step)); addRenderableWidget(step);
                // Toggles read the current snapshot at click time, not the values captured when
                // the widgets were built.
                addRenderableWidget(button(gun.armed ? "Armed: ON" : "Armed: OFF", x + 8, y + 143, 105, () -> config(!state.gun().armed, state.gun().quick)));
                addRenderableWidget(button(gun.quick ? "Quick Apply: ON" : "Quick Apply: OFF", x + 119, y + 143, 122, () -> config(state.gun().armed, !state.gun().quick)));
                addRenderableWidget(button("Save settings", x + 247, y + 66, 93, () -> config(state.gun().armed, state.gun().quick)));
                addRenderableWidget(button("Apply next", x + 247, y + 90, 93, () -> { config(state.gun().armed, state.gun().quick); send(pos, "gun_apply", ""); }));
            }
        }
        private void config(boolean armed, boolean quick) {
            try {
                // Parse and validate errors are RuntimeExceptions and end up in the status line.
                // Nothing is sent in that case.
                GunState gun = new GunState(); gun.base = base.getValue(); gun.next = Long.parseLong(next.getValue()); gun.step = Integer.parseInt(step.getValue());
                // The active labels are copied into a fresh list rather than shared with the
                // snapshot.
                gun.armed = armed; gun.quick = quick; gun.activeLabels = new ArrayList<>(state.gun().activeLabels); gun.validate();
                send(pos, "gun_config", Program.JSON.toJson(gun));
            } catch (RuntimeException error) { state = new Net.LabelSnapshot(state.assigned(), state.library(), state.target(), error.getMessage(), state.gun(), state.accessibleSides()); }
        }
        private List<String> library() { return state.library().stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))).toList(); }
        private List<String> rows() { return tab == 0 ? state.assigned() : library(); }

        private void confirmLibraryDelete(String label) {
            Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
                // The screen reopens whether or not the delete was confirmed.
                Minecraft.getInstance().setScreen(this);
                if (confirmed) send(pos, "label_delete_library", label);
            }, Component.literal("Delete label '" + label + "' from this network?"), Component.literal("Removes block assignments. NodeWorks references stay saved but become missing until reassigned.")));
        }
        @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
            // One row per wheel notch. Scroll stays within 0..size-5 because five rows are
            // visible. With 8 rows, scroll ranges from 0 to 3.
            if (tab < 2) { scroll = Math.clamp(scroll - (int) Math.signum(vertical), 0, Math.max(0, rows().size() - 5)); return true; }
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }

        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Security is positioned before the click test because a click can arrive before the
            // first render.
            security.position(left() + 348, top());
            // While read-only, every click is swallowed even if security did not handle it.
            if (security.click(mouseX, mouseY, button) || !security.editable()) return true;
            if (super.mouseClicked(mouseX, mouseY, button)) return true;
            if (button == 0 && tab < 2) {
                int x = left(), y = top();
                if (mouseX >= x + 8 && mouseX < x + 340 && mouseY >= y + 88 && mouseY < y + 178) {
                    // Rows are 18 pixels tall. The band from y+88 to y+178 holds exactly five
                    // rows.
                    int row = ((int) mouseY - y - 88) / 18; List<String> names = rows(); int i = row + scroll;
                    // In the library tab, clicks at x+298 and to the right hit Delete, which asks
                    // for confirmation first. Clicks further left assign the label.
                    if (i >= 0 && i < names.size()) { if (tab == 1 && mouseX >= x + 298) confirmLibraryDelete(names.get(i)); else send(pos, tab == 0 ? "label_remove" : "label_add", names.get(i)); return true; }
                }
            }
            return false;
        }

        @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Controls are masked every frame so they follow the current security state.
            security.maskControls(children());
            graphics.fill(0, 0, width, height, -284156889); int x = left(), y = top();
            graphics.fill(x, y, x + 348, y + 211, -14403772); graphics.fill(x, y, x + 348, y + 25, -13278870);
            graphics.drawString(font, "OMNI LABEL GUN", x + 8, y + 8, -2686990, false);
            graphics.drawString(font, "Target: " + shortText(state.target(), 25) + " [?]", x + 8, y + 26, -4007710, false);
            graphics.drawString(font, state.gun().isBound() ? "Network " + state.gun().boundController.toShortString() : "UNBOUND", x + 227, y + 26, state.gun().isBound() ? -6296380 : -23655, false);
            if (tab < 2) {
                List<String> names = rows(); int visible = Math.min(5, Math.max(0, names.size() - scroll));
                for (int i = 0; i < visible; i++) {
                    int ry = y + 88 + i * 18; graphics.fill(x + 8, ry, x + 340, ry + 17, mouseX >= x + 8 && mouseX < x + 340 && mouseY >= ry && mouseY < ry + 17 ? -12425610 : -13809835);
                    graphics.drawString(font, shortText(names.get(scroll + i), tab == 0 ? 36 : 27), x + 13, ry + 5, -1773326, false);
                    if (tab == 0) graphics.drawString(font, "Remove", x + 299, ry + 5, -18010, false);
                    else { graphics.drawString(font, "Assign", x + 253, ry + 5, -6296380, false); graphics.drawString(font, "Delete", x + 301, ry + 5, -18010, false); }
                }
                if (names.isEmpty()) graphics.drawString(font, tab == 0 ? "No labels assigned" : "No matching labels", x + 12, y + 96, -4731945, false);
                graphics.drawString(font, names.size() + " labels  •  scroll for more", x + 8, y + 180, -7227196, false);
            } else {
                graphics.drawString(font, "Base", x + 8, y + 71, -2825239, false); graphics.drawString(font, "Next", x + 8, y + 95, -2825239, false); graphics.drawString(font, "Step", x + 8, y + 119, -2825239, false);
                graphics.drawString(font, "Next label: " + shortText(state.gun().current(), 28), x + 8, y + 174, -5707316, false);
            }
            graphics.drawString(font, shortText(state.status() == null ? "" : state.status(), 43), x + 8, y + 195, -1390722, false);
            super.render(graphics, mouseX, mouseY, partialTick);
            // The tooltip shows only while hovering the target line band, y+25 to y+36.
            if (mouseX >= x + 8 && mouseX <= x + 340 && mouseY >= y + 25 && mouseY < y + 36) {
                String sides = state.accessibleSides() == null || state.accessibleSides().isEmpty() ? "none" : String.join(", ", state.accessibleSides());
                String active = state.gun().activeLabels.isEmpty() ? "none" : String.join(", ", state.gun().activeLabels);
                String bound = state.gun().isBound() ? state.gun().boundDimension + " at " + state.gun().boundController.toShortString() : "none";
                graphics.renderTooltip(font, font.split(Component.literal("Bound controller: " + bound + ". Accessible faces: " + sides + ". Active labels: " + active + ". Shift-right copies; Ctrl-right clears."), 300), mouseX, mouseY);
            }
            security.position(left() + 348, top());
            security.render(graphics, mouseX, mouseY);
        }

        @Override
        public boolean charTyped(char typedChar, int modifiers) {
            return security.modal() || !security.editable() || super.charTyped(typedChar, modifiers);
        }

        @Override public boolean keyPressed(int key, int scan, int modifiers) {
            if (security.key(key)) return true; if (!security.editable()) { if (key == 256) onClose(); return true; }
            return super.keyPressed(key, scan, modifiers);
        }

        @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return security.modal() || !security.editable() || super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY); }
        @Override public boolean mouseReleased(double mouseX, double mouseY, int button) { return security.modal() || !security.editable() || super.mouseReleased(mouseX, mouseY, button); }
        @Override
        public void tick() { super.tick(); if (++securityTicks % 20 == 0) security.request(); }
    }
}

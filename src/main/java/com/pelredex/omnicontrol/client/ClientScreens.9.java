package com.pelredex.omnicontrol.client;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.GraphCoordinates;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WireCut;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ClientScreens {

    private static final class GraphScreen extends Screen {
        private final BlockPos pos;
        private SecurityAccessUi security;
        private Program graph;
        private Snapshot snapshot;
        private int selected = -1;
        private int linking = -1;
        private int drag = -1;
        private int panX = 12;
        private int panY = 12;
        private int sidebar;
        private int ticks;
        private int zoomPercent = 100;
        private String selectedGroup = "";
        private String dragGroup = "";
        private final Set<String> multiSelectedGroups = new LinkedHashSet<>();
        private boolean marquee;
        private double marqueeX;
        private double marqueeY;
        private double marqueeEndX;
        private double marqueeEndY;
        private int groupErrorStartRow = -1;
        private final Map<String, List<String>> groupWarnings = new HashMap<>();
        private Button zoomReset;
        private boolean dirty;
        private boolean saving;
        private boolean saveFailed;
        private boolean statusOpen;
        private int lastEditTick;
        private boolean debugOn = debugPreference;
        private boolean tracePriming = true;
        private boolean traceRequested;
        private boolean traceTruncated;
        private long traceCursor;
        // Entries older than ten seconds are pruned from the front each tick.
        private final Deque<TracePulse> tracePulses = new ArrayDeque<>();
        private EditBox menuSearch;
        private boolean menuOpen;
        private boolean programLoadOpen;
        private String message = "Select a node to edit";
        private final List<String> suggestions = new ArrayList<>();
        private int resultY;
        private int inspectorScroll;
        private int inspectorRows;
        private String linkingPin = "";
        private boolean wireDragging;
        private Program.PinDirection linkingDirection = Program.PinDirection.OUT;
        private double lastMouseX, lastMouseY;
        private boolean cutting;

        private double cutStartX, cutStartY, cutEndX, cutEndY;
        private Set<Program.Connection> cutHits = Set.of();
        private record CutWire(Program.Connection link, WireCut.Segment path) { }
        private List<CutWire> cutWires = List.of();
        private LiveData.Snapshot live;
        private int lastLiveSelection = -1;
        private int liveStartRow = -1;
        private final List<InspectorText> inspectorText = new ArrayList<>();
        private final List<InspectorImage> inspectorImages = new ArrayList<>();

        private record InspectorText(String text, int y) { }
        private record InspectorImage(int[] pixels, int row) { }
        private record EditorPin(String id, String label, ResourceLocation typeId, Program.PinDirection direction,
                Program.PinType type) { }

        /**
         * Returns a bitmask of the edges within 6 px: 1 left, 2 right, 4 top, 8 bottom. A corner
         * sets two bits, so the top-left corner gives 5. The result is 0 outside the box grown by
         * 6 px.
         */
        private int resizeHit(Program.Group box, double mx, double my) {
            // Collapsed groups cannot be resized from any edge.
            if (box.collapsed) return 0;
            int x = groupX(box), y = groupY(box), w = groupWidth(box), h = groupHeight(box);
            if (mx < x - 6 || mx > x + w + 6 || my < y - 6 || my > y + h + 6) return 0;
            int e = 0;
            if (Math.abs(mx - x) <= 6) e |= 1;
            if (Math.abs(mx - (x + w)) <= 6) e |= 2;
            if (Math.abs(my - y) <= 6) e |= 4;
            if (Math.abs(my - (y + h)) <= 6) e |= 8;
            return e;
        }

        /**
         * Half-open bounds: the right and bottom edge pixels are outside the group.
         */
        private boolean groupHit(Program.Group group, double x, double y) {
            int gx = groupX(group), gy = groupY(group);
            return x >= gx && x < gx + groupWidth(group) && y >= gy && y < gy + groupHeight(group);
        }

        private void renderGroup(GuiGraphics graphics, Program.Group group) {
            if (!localGroup(group)) return;
            int x = groupX(group), y = groupY(group), w = groupWidth(group), h = groupHeight(group);
            List<String> errors = errors(group);
            boolean warned = !groupWarnings.getOrDefault(group.id, List.of()).isEmpty();
            // Border priority is errors (red), then warnings, then selection, then system device
            // online or offline, then the group's own color.
            int border = errors.isEmpty() ? warned ? 0xFFFFC46B
                    : group.id.equals(selectedGroup) || multiSelectedGroups.contains(group.id) ? 0xFFF29B38
                    : group.systemDevice ? group.online ? 0xFF79AD7C : 0xFF50565E : group.color : 0xFFEF6269;
            graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, border);
            graphics.fill(x, y, x + w, y + h, 0xFF202020);
            // The header band is capped at 22 px so it never exceeds a short group's height.
            graphics.fill(x, y, x + w, y + Math.min(22, h), 0xFF35312B);
            String title = (group.systemDevice ? group.online ? "[ON] " : "[OFF] " : "") + group.name
                    + "  [" + group.members.size() + "]"
                    + (errors.isEmpty() ? warned ? " !" : "" : " !" + errors.size());
            graphics.drawString(this.font, this.font.plainSubstrByWidth(title, w - 8), x + 4, y + 5,
                    errors.isEmpty() ? warned ? 0xFFFFC46B : 0xFFF2F3F5 : 0xFFEF6269, false);
            if (group.id.equals(selectedGroup) && !group.collapsed) {
                // Eight handles sit at the corners and edge midpoints. The centre is skipped. Each
                // is 7 px square.
                for (int hx : new int[]{x, x + w / 2, x + w})
                    for (int hy : new int[]{y, y + h / 2, y + h})
                        if (hx != x + w / 2 || hy != y + h / 2)
                            graphics.fill(hx - 3, hy - 3, hx + 4, hy + 4, 0xFFF29B38);
            }
        }

        private int nodeWidth() {
            // The base width of 160 is scaled by the current zoom.
            return GraphCoordinates.size(160, zoomPercent);
        }

        private int nodeScreenHeight(Program.Node n) {
            return GraphCoordinates.size(nodeHeight(n), zoomPercent);
        }

        private void changeZoom(int deltaPercent, double anchorX, double anchorY) {
            // Zoom is kept between 40 and 200 percent. At a limit the call returns early, leaving
            // pan and message untouched.
            int next = Math.clamp(zoomPercent + deltaPercent, 40, 200);
            if (next == zoomPercent) return;
            // Pan is recomputed with the old zoom before zoomPercent changes, so the graph point
            // under the anchor stays put. 7 and 70 are the canvas origin offsets that the grid and
            // nodes also use.
            panX = GraphCoordinates.anchoredPan(anchorX, 7, panX, zoomPercent, next);
            panY = GraphCoordinates.anchoredPan(anchorY, 70, panY, zoomPercent, next);
            zoomPercent = next;
            zoomReset.setMessage(Component.literal(zoomPercent + "%"));
            message = "Graph zoom " + zoomPercent + "%; scroll canvas or use +/-; click percent to reset";
        }

        @Override
        public void tick() {
            super.tick();
            ticks++;
            if (ticks % 20 == 0) security.request();
            // Server refresh only runs when there are no unsaved or in-flight edits, so local
            // changes are not overwritten by the saved program.
            if (ticks % 20 == 0 && !dirty && !saving) {
                refresh();
                // Widgets are rebuilt for a selected group, but not while an EditBox has focus, so
                // text being typed is not lost.
                if (group(selectedGroup) != null && !(getFocused() instanceof EditBox)) init();
            }
            // Live data is only polled for a node the server already has with the same kind.
            Program.Node local = graph.node(selected), saved = snapshot.program.node(selected);
            int wanted = local != null && saved != null && local.kind == saved.kind && LiveData.supports(local.kind)
                    ? selected : -1;
            // Read before lastLiveSelection is updated, so a new selection asks for data at once
            // instead of waiting for the next 10-tick poll.
            boolean selectionChanged = wanted != lastLiveSelection;
            if (wanted != lastLiveSelection) {
                // Stop the feed for the previously watched node.
                if (lastLiveSelection >= 0) send(pos, "live_stop", "");
                live = null;
                lastLiveSelection = wanted;
                // A change of watched node drops the old live rows and keeps only the heading and
                // one placeholder row in the inspector height.
                if (liveStartRow >= 0) inspectorRows = liveStartRow + 2;
            }
            // Live data is re-requested every 10 ticks while a supported node is watched.
            if (wanted >= 0 && (ticks % 10 == 0 || selectionChanged)) {
                send(pos, "live", Integer.toString(wanted));
            }
            if (debugOn) {
                // The first trace request is sent once with Long.MAX_VALUE; later polls send the current cursor.
                if (tracePriming) {
                    if (!traceRequested) {
                        send(pos, "trace", Long.toString(Long.MAX_VALUE));
                        traceRequested = true;
                    }
                } else if (ticks % 5 == 0) {
                    send(pos, "trace", Long.toString(traceCursor));
                }
            }
            // Only front entries are checked, so this relies on pulses being appended in arrival
            // order. The loop stops at the first entry younger than ten seconds.
            while (!tracePulses.isEmpty() && System.currentTimeMillis()
                    - tracePulses.peekFirst().receivedAt() > 10_000) tracePulses.removeFirst();
            // Autosave waits until no drag, marquee, wire or cut gesture is active and
            // 50 ticks have passed since the last edit.
            if (security.editable() && dirty && !saving && !saveFailed && drag < 0 && dragGroup.isEmpty() && !marquee && !wireDragging && !cutting
                    && ticks - lastEditTick >= 50) save();
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float dt) {
            // Repositioned and masked every frame so the security controls follow resizes and
            // block widgets as needed.
            security.position(width, 0);
            security.maskControls(children());
            g.fill(0, 0, width, height, 0xFF0D0F12);
            g.fill(0, 0, width, 21, 0xFF25282E);
            lastMouseX = mx;
            lastMouseY = my;
            g.drawString(this.font, "NODEWORKS", 8, 7, 0xFFF29B38, false);
            g.drawString(this.font,
                    (graph.enabled ? "RUNNING" : "PAUSED") + "  \u2022 " + (saveFailed ? "SAVE FAILED"
                            : saving ? "SAVING..." : dirty ? "UNSAVED CHANGES" : "SAVED"), 119, 7,
                    saveFailed ? 0xFFEF6269 : graph.enabled ? 0xFFFFB85F : 0xFFB2B8C0, false);
            // The status view replaces the canvas and inspector entirely. Widgets are flushed
            // first so the status panel draws over them.
            if (statusOpen) { super.render(g, mx, my, dt); g.flush(); renderStatus(g); security.render(g, mx, my); return; }
            // Canvas background and dot grid, clipped to the workspace.
            g.fill(5, 68, sidebar - 4, height - 36, 0xFF14171B);
            // Clipped one pixel inside the filled canvas panel, so the grid and wires never spill
            // onto the border.
            g.enableScissor(6, 69, sidebar - 5, height - 37);
            double spacing = 16 * zoom();
            // The first dot is the grid point nearest the left clip edge at x = 6 without going
            // left of it, so the loop never starts off-screen. With panX 40 and spacing 16,
            // ceil(-41 / 16) is -2, which gives firstX = 7 + 40 - 32 = 15.
            double firstX = 7 + panX + Math.ceil((-1 - panX) / spacing) * spacing;
            double firstY = 70 + panY + Math.ceil((-1 - panY) / spacing) * spacing;
            for (double gx = firstX; gx < sidebar; gx += spacing) {
                for (double gy = firstY; gy < height - 36; gy += spacing) {
                    int px = (int) Math.round(gx), py = (int) Math.round(gy);
                    g.fill(px, py, px + 1, py + 1, 0xFF34383F);
                }
            }
            // Lower groupDepth values are drawn first, so higher-depth groups paint over them.
            graph.groups.stream().sorted(Comparator.comparingInt(this::groupDepth))
                    .forEach(group -> renderGroup(g, group));
            // Wires are drawn before nodes so node bodies cover wire ends.
            for (Program.Connection c : graph.connections) {
                Program.Node from = graph.node(c.from()), to = graph.node(c.to());
                // Wires touching a missing or hidden node are skipped, not drawn to a stale
                // position.
                if (from == null || to == null || !visibleNode(from) || !visibleNode(to)) continue;
                EditorPin out = pin(from, c.output(), Program.PinDirection.OUT),
                        in = pin(to, c.input(), Program.PinDirection.IN);
                if (out != null && in != null) pinWire(g, from, out, to, in);
            }
            // Legacy filter edges and move slot references are drawn as wires too.
            for (Program.Edge e : graph.edges) {
                if (graph.node(e.filter()) == null || graph.node(e.move()) == null
                        || !visibleNode(graph.node(e.filter())) || !visibleNode(graph.node(e.move()))) continue;
                legacyWire(g, e.filter(), "filter", e.move(), "filter");
            }
            for (Program.Node move : graph.nodes) {
                if (move.kind != Program.Kind.MOVE || !visibleNode(move)) continue;
                legacyWire(g, move.sourceSideNode, "side", move.id, "source_side");
                legacyWire(g, move.routingNode, "routing", move.id, "routing");
                for (Program.Destination d : move.destinations) {
                    legacyWire(g, d.sideNode, "side", move.id, "dest_" + d.id + "_side");
                    legacyWire(g, d.keepNode, "keep", move.id, "dest_" + d.id + "_keep");
                }
            }
            // Recomputed every frame, before nodes are drawn.
            refreshProblems();
            for (Program.Node node : graph.nodes) if (visibleNode(node)) renderNode(g, node, mx, my);
            if (linking >= 0) {
                Program.Node source = graph.node(linking);
                EditorPin out = source == null ? null : pin(source, linkingPin, linkingDirection);
                if (out != null) line(g, pinX(source, out), pinY(source, out), mx, my, pinColor(out));
            }
            if (cutting) {
                // Only wires currently crossed by the cut line are highlighted.
                for (CutWire wire : cutWires) if (cutHits.contains(wire.link())) {
                    WireCut.Segment path = wire.path();
                    line(g, (int) path.ax(), (int) path.ay(), (int) path.bx(), (int) path.by(), 0xFFEF6269);
                }
                line(g, (int) cutStartX, (int) cutStartY, (int) cutEndX, (int) cutEndY, 0xFFFF5B45);
            }
            if (marquee) {
                // Normalising the corners lets the marquee be dragged in any direction.
                int ax = (int) Math.min(marqueeX, marqueeEndX), ay = (int) Math.min(marqueeY, marqueeEndY);
                int bx = (int) Math.max(marqueeX, marqueeEndX), by = (int) Math.max(marqueeY, marqueeEndY);
                g.fill(ax, ay, bx, by, 0x33FF9500);
                line(g, ax, ay, bx, ay, 0xFFF29B38);
                line(g, bx, ay, bx, by, 0xFFF29B38);
                line(g, bx, by, ax, by, 0xFFF29B38);
                line(g, ax, by, ax, ay, 0xFFF29B38);
            }
            g.disableScissor();
            // Drawn after the scissor so the problem overlay is not clipped to the canvas.
            renderProblems(g, mx, my);
            g.fill(sidebar, 68, width, height - 36, 0xFF1D2025);
            Program.Node n = graph.node(selected);
            Program.Group selectedBox = group(selectedGroup);
            int x = sidebar + 7;
            g.drawString(this.font, programLoadOpen ? "LOAD PROGRAM" : selectedBox != null ? "GROUP: " + selectedBox.name
                    : n == null ? "INSPECTOR" : (n.kind == null
                    ? NodeWorksRegistry.providerFor(n).map(NodeDefinition::displayName).orElse("MISSING PROVIDER")
                    : n.kind.name()) + " #" + n.id, x, 74, 0xFFF29B38, false);
            if (!programLoadOpen && n == null && selectedBox == null) {
                g.drawString(this.font, "Right-click to add node", x, 95, 0xFFB7CBD7, false);
                g.drawString(this.font, "Ctrl-click: multi-select", x, 110, 0xFFB7CBD7, false);
                g.drawString(this.font, "Pan: middle / right-drag", x, 125, 0xFFB7CBD7, false);
                g.drawString(this.font, "Zoom: canvas scroll / +/-", x, 140, 0xFFB7CBD7, false);
                g.drawString(this.font, "Connect: drag either pin", x, 155, 0xFFB7CBD7, false);
            } else {
                g.drawString(this.font, "Scroll inspector for more", x, 90, 0xFF91B8C4, false);
                if (selectedBox != null && groupErrorStartRow >= 0) {
                    List<String> current = new ArrayList<>(errors(selectedBox));
                    int errorCount = current.size();
                    current.addAll(groupWarnings.getOrDefault(selectedBox.id, List.of()));
                    // Always five rows: a summary line, then up to four issues. Errors come before
                    // warnings, and any further issues are not shown.
                    for (int i = 0; i < 5; i++) {
                        // Inspector rows are 21 px apart from y = 104, shifted by the scroll.
                        // Start row 3 with scroll 1 gives y = 146.
                        int yy = 104 + (groupErrorStartRow + i - inspectorScroll) * 21;
                        String text = i == 0 ? current.isEmpty() ? "Group valid" : "ISSUES: " + current.size()
                                : i <= current.size() ? "! " + current.get(i - 1) : "";
                        if (inspectorVisible(yy)) g.drawString(this.font, this.font.plainSubstrByWidth(text, width - x - 8), x, yy + 5,
                                current.isEmpty() ? 0xFFB2B8C0 : (i == 0 ? errorCount > 0 : i <= errorCount)
                                        ? 0xFFEF6269 : 0xFFFFC46B, false);
                    }
                }
                for (InspectorText row : inspectorText) g.drawString(this.font, this.font.plainSubstrByWidth(row.text(), width - x - 8), x, row.y(),
                        row.text().startsWith("ERROR:") ? 0xFFEF6269
                        : row.text().startsWith("WARNING:") || row.text().startsWith("MISSING") ? 0xFFFFC46B
                        : row.text().startsWith("━━━━") ? 0xFFF29B38 : 0xFFB2B8C0, false);
                for (InspectorImage image : inspectorImages) {
                    int yy = 104 + (image.row() - inspectorScroll) * 21;
                    // Each image is 8 by 8 cells of 9 px, 72 px square. Visibility is tested per
                    // cell row, so a partly scrolled image is clipped by row.
                    for (int py = 0; py < 8; py++) if (inspectorVisible(yy + py * 9))
                        for (int px = 0; px < 8; px++)
                            g.fill(x + px * 9, yy + py * 9, x + (px + 1) * 9, yy + (py + 1) * 9, image.pixels()[py * 8 + px]);
                }
                if (liveStartRow >= 0) {
                    int heading = 104 + (liveStartRow - inspectorScroll) * 21;
                    if (inspectorVisible(heading))
                        g.drawString(this.font, dirty ? "LIVE DATA (SAVED)" : "LIVE DATA", x, heading + 5, 0xFFF29B38, false);
                    // A live snapshot is only shown if it belongs to the current selection. A late
                    // reply for the previous node falls back to the placeholder.
                    List<String> rows = live != null && live.nodeId() == selected ? live.rows()
                            : List.of(snapshot.program.node(selected) == null ? "Save node to start Live Data" : "Waiting for server…");
                    for (int i = 0; i < rows.size(); i++) {
                        int yy = 104 + (liveStartRow + 1 + i - inspectorScroll) * 21;
                        if (inspectorVisible(yy)) g.drawString(this.font, this.font.plainSubstrByWidth(rows.get(i), width - x - 8), x, yy + 5, 0xFFB7CBD7, false);
                    }
                }
                // Suggestions appear only for filter kinds other than ALL, at most five. Only
                // EXACT and LIST show item icons and names.
                if (n != null && Program.isFilter(n.kind) && n.kind != Program.Kind.ALL)
                    for (int i = 0; i < Math.min(5, suggestions.size()); i++) {
                        int y = resultY + i * 21;
                        if (!inspectorVisible(y)) continue;
                        String id = suggestions.get(i);
                        boolean item = n.kind == Program.Kind.EXACT || n.kind == Program.Kind.LIST;
                        // LIST marks every id already in the list. Other kinds mark only the one
                        // matching value.
                        boolean chosen = n.kind == Program.Kind.LIST ? n.items.contains(id) : id.equals(n.value);
                        g.fill(x, y, width - 7, y + 20, chosen ? 0xFF426259 : 0xFF293F50);
                        int tx = x + 3;
                        if (item) {
                            g.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))), x + 1, y + 2);
                            tx = x + 19;
                        }
                        g.drawString(this.font, this.font.plainSubstrByWidth(item ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)).getDescription().getString() : id,
                                width - tx - 10), tx, y + 6, 0xFFD7E9EF, false);
                        if (mx >= x && mx < width - 7 && my >= y && my < y + 20) g.renderTooltip(this.font, Component.literal((n.kind == Program.Kind.LIST ? chosen ? "Already in list: " : "Add: " : "") + id), mx, my);
                    }
            }
            g.fill(0, height - 33, width, height, 0xFF25282E);
            // While a link is being dragged, its hint replaces the status message.
            g.drawString(this.font, this.font.plainSubstrByWidth(linking >= 0 ? linkHint() : message, width - 12), 6, height - 29, 0xFFF2F3F5, false);
            if (debugOn && traceTruncated) {
                // Right-aligned about 300 px from the edge, but never left of x = 6 on narrow
                // screens.
                g.drawString(this.font, "Live Trace capped: older path events were skipped",
                        Math.max(6, width - 300), height - 29, 0xFFFFBC79, false);
            }
            String status = selectedBox != null ? "Group: " + selectedBox.members.size() + " nodes, "
                    + selectedBox.bindings.size() + " external bindings"
                    : n == null ? "Select a node for Live Data; use Status for network details"
                    : LiveData.supports(n.kind)
                    ? (live != null && live.nodeId() == selected ? live.summary() : snapshot.program.node(selected) == null ? "Save node to start Live Data" : "Live Data pending for node #" + selected)
                    : n.kind == null ? NodeWorksRegistry.providerFor(n)
                               .map(definition -> "Selected " + definition.displayName() + " #" + n.id)
                               .orElse("Missing Provider: " + n.typeId)
                    : "Selected " + n.kind + " #" + n.id + " has no Live Data";
            g.drawString(this.font, this.font.plainSubstrByWidth(status, width - 12), 6, height - 15, 0xFFB2B8C0, false);
            // Widgets are drawn before the tooltips and the add-node menu so those stay on top.
            super.render(g, mx, my, dt);
            // The tooltip is only for live rows wider than the text area, which are the ones cut
            // off by plainSubstrByWidth.
            if (!menuOpen && n != null && liveStartRow >= 0 && live != null && live.nodeId() == selected && mx >= x && mx < width - 7)
                for (int i = 0; i < live.rows().size(); i++) {
                    int yy = 104 + (liveStartRow + 1 + i - inspectorScroll) * 21;
                    String row = live.rows().get(i);
                    if (my >= yy && my < yy + 18 && inspectorVisible(yy) && this.font.width(row) > width - x - 8) {
                        g.renderTooltip(this.font, Component.literal(row), mx, my); break;
                    }
                }
            if (!menuOpen && onCanvas(mx, my)) {
                EditorPin hovered = null;
                // Nodes are drawn in list order, so the last one is on top. Searching in reverse
                // lets the topmost pin win the hover.
                List<Program.Node> reverse = new ArrayList<>(graph.nodes);
                Collections.reverse(reverse);
                for (Program.Node node : reverse) {
                    if (!visibleNode(node)) continue;
                    for (EditorPin p : allPins(node)) if (pinHit(mx, my, node, p)) { hovered = p; break; }
                    if (hovered != null) break;
                }
                if (hovered != null) g.renderTooltip(this.font, Component.literal(hovered.label() + " [" + hovered.type() + "] "
                        + hovered.direction() + " / " + hovered.id()), mx, my);
            }
            if (debugOn && !menuOpen && onCanvas(mx, my)) renderTraceTooltip(g, mx, my);
            if (menuOpen) {
                g.pose().pushPose();
                // Raised in z so the add-node menu sits above item icons and tooltips drawn
                // earlier.
                g.pose().translate(0, 0, 400);
                renderMenu(g, mx, my);
                if (menuSearch != null) menuSearch.render(g, mx, my, dt);
                g.pose().popPose();
            }
            // Security UI is drawn last so it stays above the menu and tooltips.
            security.render(g, mx, my);
        }

    }
}

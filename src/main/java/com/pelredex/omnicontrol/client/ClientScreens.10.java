package com.pelredex.omnicontrol.client;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.graph.GraphCoordinates;
import com.pelredex.omnicontrol.graph.GroupLayout;
import com.pelredex.omnicontrol.graph.ItemFlows;
import com.pelredex.omnicontrol.graph.LiveTrace;
import com.pelredex.omnicontrol.graph.NodeCatalog;
import com.pelredex.omnicontrol.graph.Program;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class ClientScreens {

    private static final class GraphScreen extends Screen {
        private Program graph;
        private Snapshot snapshot;
        /**
         * -1 means no node is selected.
         */
        private int selected = -1;
        /**
         * -1 means no link is being dragged.
         */
        private int linking = -1;
        private int sidebar;
        private int zoomPercent = 100;
        private String selectedGroup = "";
        private final List<Problem> problems = new ArrayList<>();
        private boolean problemsCollapsed;
        private int problemScroll;
        private boolean statusOpen;
        private int statusScroll;

        private boolean debugOn = debugPreference;

        private record TracePulse(LiveTrace.Event event, long receivedAt) {}

        private final Deque<TracePulse> tracePulses = new ArrayDeque<>();
        private EditBox menuSearch;
        private boolean menuOpen;
        private int menuScroll;
        /** Scroll position inside the category submenu. */
        private int submenuScroll;
        /** Category whose submenu is shown; empty when none is. */
        private String menuCategory = "";
        private int inspectorScroll;
        /** Row count of the inspector content, used to clamp its scroll. */
        private int inspectorRows;

        private int contextNode = -1;

        private String linkingPin = "";

        private void renderStatus(GuiGraphics g) {
            g.fill(5, 68, width - 5, height - 35, 0xFF1D2025);
            g.drawString(font, "NETWORK & EXECUTION STATUS  (scroll)", 12, 76, 0xFFF29B38, false);
            List<FormattedCharSequence> lines = statusLines();
            // Rows are 11 px tall, and at least one row is always shown, however short the window.
            int visible = Math.max(1, (height - 132) / 11);
            // Scrolling only floors the value at 0; the upper bound is applied here, against the
            // wrapped line count. For example, 30 lines with 10 visible allow an offset of at most
            // 20.
            statusScroll = Math.clamp(statusScroll, 0, Math.max(0, lines.size() - visible));
            for (int i = 0; i < visible && i + statusScroll < lines.size(); i++)
                g.drawString(font, lines.get(i + statusScroll), 12, 94 + i * 11, 0xFFF2F3F5, false);
            // Shows "0" as the first entry when there are no lines. For example, offset 5, 10
            // visible and 30 lines reads "Entries 6-15 / 30".
            g.drawString(font, "Entries " + (lines.isEmpty() ? 0 : statusScroll + 1) + "-" + Math.min(lines.size(), statusScroll + visible) + " / " + lines.size(), 12, height - 48, 0xFFB2B8C0, false);
        }

        private List<FormattedCharSequence> statusLines() {
            ArrayList<FormattedCharSequence> lines = new ArrayList<>();
            if (snapshot.status != null) for (String entry : snapshot.status) lines.addAll(font.split(Component.literal(entry), width - 28));
            return lines;
        }

        @Override
        public boolean mouseScrolled(double x,double y,double h,double vertical) {
            // The status overlay takes every scroll while it is open, before the problems panel,
            // menu, canvas or inspector see it.
            if (statusOpen) {
                // Only the sign is used, so every wheel step moves three lines whatever its
                // magnitude. Scrolling up moves toward the top.
                statusScroll = Math.max(0, statusScroll - (int) Math.signum(vertical) * 3);
                return true;
            }
            if (!problemsCollapsed && !problems.isEmpty() && x >= problemsX() && x < problemsX() + problemsWidth() && y >= 76 && y < 99 + problemsRows() * 33) {
                // problemsRows is at most 5. For example, 8 problems allow an offset of at most 3.
                problemScroll = Math.clamp(problemScroll - (int) Math.signum(vertical), 0, Math.max(0, problems.size() - problemsRows()));
                return true;
            }
            if (menuOpen && contextNode < 0) {
                int shift = -(int) Math.signum(vertical) * 2;
                boolean searching = menuSearch != null && !menuSearch.getValue().isBlank();
                // The submenu column is 155 px wide. While a search is typed, the submenu is not
                // scrolled, and the main list scrolls over the search matches instead of the
                // categories.
                if (!searching && !menuCategory.isEmpty() && x >= submenuX() && x < submenuX() + 155) {
                    submenuScroll = Math.clamp(submenuScroll + shift, 0, Math.max(0, menuIn(menuCategory).size() - menuVisibleRows()));
                } else {
                    menuScroll = Math.clamp(menuScroll + shift, 0, Math.max(0, (searching ? menuMatches().size() : menuCategories().size()) - menuVisibleRows()));
                }
                return true;
            }
            // Zooming is skipped while any menu is open, so a scroll never zooms the canvas behind
            // the menu. Each step is 5 percent, and the cursor position is passed along.
            if (onCanvas(x, y) && !menuOpen) {
                changeZoom((int) Math.signum(vertical) * 5, x, y);
                return true;
            }
            if (x >= sidebar && (graph.node(selected) != null || group(selectedGroup) != null)) {
                // Inspector rows are 21 px tall.
                int visible = Math.max(1, (height - 143) / 21);
                inspectorScroll = Math.clamp(inspectorScroll - (int)Math.signum(vertical) * 2, 0, Math.max(0, inspectorRows - visible));
                // init() is called again so the screen's widgets are rebuilt for the new inspector
                // offset.
                init();
                return true;
            }
            return super.mouseScrolled(x,y,h,vertical);
        }

        private String linkHint() {
            Program.Node n = graph.node(linking);
            EditorPin out = n == null ? null : pin(n, linkingPin, Program.PinDirection.OUT);
            return out == null ? "Select an output pin" : "Connect " + out.typeId() + " output to a matching input; Esc cancels";
        }

        private record EditorPin(String id, String label, ResourceLocation typeId, Program.PinDirection direction, Program.PinType type) {}

        private List<EditorPin> allPins(Program.Node n){
            if(n==null)return List.of();
            // Registry nodes get a null enum type. Catalog pins get a synthetic id in the
            // "omnicontrol" namespace, for example ITEM_FLOW becomes omnicontrol:item_flow.
            // Locale.ROOT keeps the lowercasing independent of the user's locale.
            if(n.typeId!=null&&!n.typeId.isBlank())return NodeWorksRegistry.ports(n).stream().map(port->new EditorPin(port.id(),port.label(),port.typeId(),port.direction(),null)).toList();
            return NodeCatalog.pins(n).stream().map(port->new EditorPin(port.id(),port.label(),ResourceLocation.fromNamespaceAndPath("omnicontrol",port.type().name().toLowerCase(Locale.ROOT)),port.direction(),port.type())).toList();
        }

        private List<EditorPin> pins(Program.Node n,Program.PinDirection direction){return allPins(n).stream().filter(p->p.direction()==direction).toList();}

        private EditorPin pin(Program.Node n,String id,Program.PinDirection direction){return allPins(n).stream().filter(p->p.id().equals(id)&&p.direction()==direction).findFirst().orElse(null);}

        private boolean pinHit(double mx,double my,Program.Node n,EditorPin p){
            // The hit radius is half the scaled 16-unit size, less one, held between 2 and 7.
            int radius=Math.max(2,Math.min(7,(GraphCoordinates.size(16,zoomPercent)-1)/2));
            return GraphCoordinates.pinHit(mx,my,pinX(n,p),pinY(n,p),radius);
        }

        private int nodeHeight(Program.Node n) {return GroupLayout.nodeHeight(n);}

        /**
         * Pins are stacked 16 units apart, starting 45 units below the node top. Each pin is
         * counted only among pins of its own direction.
         */
        private int pinY(Program.Node n,EditorPin p){return nodeY(n)+GraphCoordinates.size(45+pins(n,p.direction()).indexOf(p)*16,zoomPercent);}

        /**
         * Output pins sit on the node's right edge and inputs on its left.
         */
        private int pinX(Program.Node n,EditorPin p){return nodeX(n)+(p.direction()==Program.PinDirection.OUT?nodeWidth():0);}

        private int pinColor(Program.PinType type) {
            return switch (type) {
                case EXEC -> 0xFFF6F5DF;
                case NUMBER -> 0xFF85D5FF;
                case BOOLEAN -> 0xFFEB8FAC;
                case FILTER -> 0xFF78EFDB;
                case ITEM_FLOW -> 0xFF89E6A6;
                case FLUID_FLOW -> 0xFF71C8F4;
                case ENERGY_FLOW -> 0xFFF4D471;
                case CHEMICAL_FLOW -> 0xFFC392F4;
                case REGISTERED_FLOW -> 0xFFD6A8D5;
                case SIGNAL -> 0xFFEE6E6E;
                case VISUAL_FRAME -> 0xFFE991FA;
                case SIDE -> 0xFF70B7FF;
                case KEEP -> 0xFFFFBA65;
                case ROUTING -> 0xFFCF9CF4;
                case DEVICE -> 0xFF95DBAE;
            };
        }

        private int pinColor(EditorPin pin) {
            // Enum-typed pins use the enum palette. Registry pins are keyed by the path of their
            // type id alone, and unknown paths fall back to a pale blue.
            return pin.type() != null ? pinColor(pin.type()) : switch (pin.typeId().getPath()) {
                case "color" -> 0xFFFFB86A;
                case "color_list" -> 0xFFE59BF4;
                case "item_type" -> 0xFFA3E5BF;
                case "weapon_material" -> 0xFFD3AA78;
                case "weapon_design" -> 0xFFF4D471;
                default -> 0xFF9EBCF0;
            };
        }

        /** Draws a legacy link only while no real connection already feeds that input. */
        private void legacyWire(GuiGraphics g, int from, String output, int to, String input) {
            // A negative source means there is no legacy link.
            if (from < 0 || graph.connections.stream().anyMatch(c -> c.to() == to && c.input().equals(input))) return;
            Program.Node a = graph.node(from);
            Program.Node b = graph.node(to);
            if (a == null || b == null) return;
            EditorPin out = pin(a, output, Program.PinDirection.OUT);
            EditorPin in = pin(b, input, Program.PinDirection.IN);
            if (out != null && in != null) pinWire(g, a, out, b, in);
        }

        /** Newest trace of the given kind on this wire; a negative target or null input matches any. */
        private TracePulse recentTrace(LiveTrace.Kind kind, int from, String output, int to, String input) {
            // With debug off, no trace is ever returned, so wires draw without highlights or
            // tooltips.
            if (!debugOn) return null;
            Iterator<TracePulse> it = tracePulses.descendingIterator();
            while (it.hasNext()) {
                TracePulse pulse = it.next();
                LiveTrace.Event event = pulse.event();
                if (event.kind() == kind && event.fromNode() == from && event.output().equals(output)
                        && (to < 0 || event.toNode() == to) && (input == null || event.input().equals(input))) return pulse;
            }
            return null;
        }

        private boolean fresh(TracePulse pulse) {
            // A pulse counts as live for 2.5 seconds after it arrives.
            return pulse != null && System.currentTimeMillis() - pulse.receivedAt() < 2500L;
        }

        /** Distance from a point to the segment (x,y)-(xx,yy). */
        private static double segmentDistance(double px, double py, double x, double y, double xx, double yy) {
            double dx = xx - x;
            double dy = yy - y;
            // t is the projection onto the segment, clamped to its ends. A zero-length segment
            // falls back to the distance to its single point. For example, (5,5) against
            // (0,0)-(10,0) gives t = 0.5 and a distance of 5.
            double t = dx == 0.0 && dy == 0.0 ? 0.0 : Math.clamp(((px - x) * dx + (py - y) * dy) / (dx * dx + dy * dy), 0.0, 1.0);
            return Math.hypot(px - x - t * dx, py - y - t * dy);
        }

        private void renderTraceTooltip(GuiGraphics g, int mx, int my) {
            for (Program.Node move : graph.nodes) {
                if (move.kind != Program.Kind.MOVE) continue;
                for (EditorPin output : pins(move, Program.PinDirection.OUT)) {
                    // For move nodes, the area tested is a horizontal stretch of 23 scaled units
                    // to the right of each device output pin, within 5 px.
                    if (output.type() != Program.PinType.DEVICE || segmentDistance(mx, my, pinX(move, output), pinY(move, output),
                            pinX(move, output) + GraphCoordinates.size(23, zoomPercent), pinY(move, output)) > 5.0) continue;
                    TracePulse pulse = recentTrace(LiveTrace.Kind.MOVE, move.id, output.id(), -1, null);
                    if (pulse != null) {
                        LiveTrace.Event event = pulse.event();
                        // A blank item name is shown as "items".
                        String item = event.item().isBlank() ? "items" : event.item();
                        String detail = event.amount() + " \u00d7 " + item + "  " + event.source() + " \u2192 " + event.destination() + "  \u2022 "
                                + String.format(Locale.ROOT, "%.1fs ago", (System.currentTimeMillis() - pulse.receivedAt()) / 1000.0);
                        g.renderTooltip(font, Component.literal(detail), mx, my);
                        return;
                    }
                }
            }
            // The first wire within 5 px of the cursor decides the tooltip. Each branch below
            // returns even when it found no pulse, so wires further down the list are never
            // checked.
            for (Program.Connection connection : graph.connections) {
                Program.Node from = graph.node(connection.from());
                Program.Node to = graph.node(connection.to());
                if (from == null || to == null) continue;
                EditorPin out = pin(from, connection.output(), Program.PinDirection.OUT);
                EditorPin in = pin(to, connection.input(), Program.PinDirection.IN);
                if (out == null || in == null || segmentDistance(mx, my, pinX(from, out), pinY(from, out), pinX(to, in), pinY(to, in)) > 5.0) continue;
                if (out.type() == Program.PinType.DEVICE && from.kind == Program.Kind.MOVE) {
                    TracePulse pulse = recentTrace(LiveTrace.Kind.MOVE, from.id, out.id(), -1, null);
                    if (pulse != null) {
                        LiveTrace.Event event = pulse.event();
                        g.renderTooltip(font, Component.literal(event.amount() + " \u00d7 " + event.item() + "  " + event.source() + " \u2192 " + event.destination() + "  \u2022 "
                                + String.format(Locale.ROOT, "%.1fs ago", (System.currentTimeMillis() - pulse.receivedAt()) / 1000.0)), mx, my);
                    }
                    return;
                }
                if (out.type() != Program.PinType.ITEM_FLOW && !resourceFlowPin(out.type())) {
                    if (out.type() == Program.PinType.EXEC) {
                        TracePulse pulse = recentTrace(LiveTrace.Kind.EXEC, from.id, out.id(), to.id, in.id());
                        if (pulse != null) {
                            g.renderTooltip(font, Component.literal("Last executed " + String.format(Locale.ROOT, "%.1fs ago",
                                    (System.currentTimeMillis() - pulse.receivedAt()) / 1000.0)), mx, my);
                        }
                    }
                    return;
                }
                TracePulse pulse = flowPulse(from.id, to.id);
                if (pulse != null) {
                    LiveTrace.Event event = pulse.event();
                    g.renderTooltip(font, Component.literal(event.amount() + " \u00d7 " + event.item() + "  " + event.source() + " \u2192 " + event.destination()), mx, my);
                } else if ((to.kind == Program.Kind.INVENTORY_OUTPUT || to.kind == Program.Kind.RESOURCE_OUTPUT) && ItemFlows.isNone(to.inventoryLabel)) {
                    g.renderTooltip(font, Component.literal("Disabled / None"), mx, my);
                }
                return;
            }
        }

        /** Dot travelling along a wire, looping every 850 ms. */
        private void movingDot(GuiGraphics g, int x, int y, int xx, int yy, TracePulse pulse, int color) {
            long age = Math.max(0L, System.currentTimeMillis() - pulse.receivedAt());
            // Example: an age of 1275 ms gives 425 / 850, which puts the dot halfway along the
            // wire.
            double progress = age % 850L / 850.0;
            int px = x + (int) Math.round((xx - x) * progress);
            int py = y + (int) Math.round((yy - y) * progress);
            // A 7×7 square centred on the point.
            g.fill(px - 3, py - 3, px + 4, py + 4, color);
        }

        /** Newest fresh move trace whose resolved route crosses the wire from -> to; looks at up to 16 moves. */
        private TracePulse flowPulse(int from, int to) {
            if (!debugOn) return null;
            int checked = 0;
            Iterator<TracePulse> iterator = tracePulses.descendingIterator();
            while (iterator.hasNext() && checked < 16) {
                TracePulse pulse = iterator.next();
                // The break assumes pulses sit in arrival order, oldest first. Once one pulse is
                // older than the freshness window, every pulse behind it in the descending walk is
                // older too.
                if (!fresh(pulse)) break;
                if (pulse.event().kind() != LiveTrace.Kind.MOVE) continue;
                // Only move events count toward the limit of 16, so a burst of exec traces does
                // not hide older move traces.
                checked++;
                Program.Node move = graph.node(pulse.event().fromNode());
                if (move == null) continue;
                if (move.kind == Program.Kind.MOVE_RESOURCE) {
                    if (resourceTracePath(move, from, to, pulse.event())) return pulse;
                    continue;
                }
                if (!move.pipeline) continue;
                try {
                    ItemFlows.Plan plan = ItemFlows.resolve(graph, move);
                    for (ItemFlows.Source source : plan.sources()) {
                        if (source.endpoint().label().equals(pulse.event().source())) {
                            // Copied before appending, so the plan's own path list is left
                            // unchanged. Adding the move id lets the last wire into the move node
                            // itself match.
                            List<Integer> path = new ArrayList<>(source.path());
                            path.add(move.id);
                            if (pathContainsWire(path, from, to)) return pulse;
                        }
                    }
                    for (ItemFlows.Target target : plan.targets()) {
                        if (target.endpoint().label().equals(pulse.event().destination()) && pathContainsWire(target.path(), from, to)) return pulse;
                    }
                } catch (IllegalArgumentException e) {
                    // a route that no longer resolves shows no flow
                }
            }
            return null;
        }

        private boolean pathContainsWire(List<Integer> path, int from, int to) {
            // The pairs must be consecutive and in order, so a path with fewer than two entries
            // never matches. Comparing against the int parameters unboxes, so values are compared,
            // not references.
            for (int i = 1; i < path.size(); i++)
                if (path.get(i - 1) == from && path.get(i) == to) return true;
            return false;
        }

        private boolean resourceFlowPin(Program.PinType type) {
            return type == Program.PinType.FLUID_FLOW || type == Program.PinType.ENERGY_FLOW
                    || type == Program.PinType.CHEMICAL_FLOW || type == Program.PinType.REGISTERED_FLOW;
        }

        /** Follows the resource move's flow chains back to its inputs and on to its outputs, looking for the traced endpoints. */
        private boolean resourceTracePath(Program.Node move, int from, int to, LiveTrace.Event event) {
            for (int port : move.sourcePorts) {
                List<Integer> path = new ArrayList<>();
                path.add(move.id);
                Program.Connection link = graph.input(move.id, "source_" + port);
                Set<Integer> visited = new HashSet<>();
                // The visited set stops the walk if a flow chain loops back on itself.
                while (link != null && visited.add(link.from())) {
                    Program.Node source = graph.node(link.from());
                    if (source == null) break;
                    // Nodes are inserted at the front while walking backwards, so the path reads
                    // from source to move, the same order pathContainsWire expects.
                    path.add(0, source.id);
                    if (source.kind == Program.Kind.RESOURCE_INPUT) {
                        if (source.inventoryLabel.equals(event.source()) && pathContainsWire(path, from, to)) return true;
                        break;
                    }
                    link = graph.input(source.id, "flow");
                }
            }
            for (Program.Destination destination : move.destinations) {
                for (Program.Connection start : graph.outputs(move.id, "dest_" + destination.id + "_route")) {
                    List<Integer> path = new ArrayList<>();
                    path.add(move.id);
                    Set<Integer> visited = new HashSet<>();
                    Program.Connection link = start;
                    while (link != null && visited.add(link.to())) {
                        Program.Node target = graph.node(link.to());
                        if (target == null) break;
                        path.add(target.id);
                        if (target.kind == Program.Kind.RESOURCE_OUTPUT) {
                            if (target.inventoryLabel.equals(event.destination()) && pathContainsWire(path, from, to)) return true;
                            break;
                        }
                        List<Program.Connection> next = graph.outputs(target.id, "flow");
                        // Only the first flow output of each node is followed, so a branching
                        // chain is traced along a single branch.
                        link = next.isEmpty() ? null : next.getFirst();
                    }
                }
            }
            return false;
        }

        private void pinWire(GuiGraphics g, Program.Node from, EditorPin out, Program.Node to, EditorPin in) {
            int x=pinX(from,out);
            int y=pinY(from,out);
            int xx=pinX(to,in);
            int yy=pinY(to,in);
            line(g,x,y,xx,yy,pinColor(out));
            TracePulse pulse;
            if(out.type()==Program.PinType.EXEC){
                // The second line, 2 px lower, gives exec wires a double stroke.
                line(g,x,y+2,xx,yy+2,pinColor(out));
                pulse=recentTrace(LiveTrace.Kind.EXEC,from.id,out.id(),to.id,in.id());
                if(fresh(pulse)){
                    line(g,x,y,xx,yy,0xFFF9E68B);
                    movingDot(g,x,y,xx,yy,pulse,0xFFFFFFFF);
                }
            } else if(out.type()==Program.PinType.DEVICE&&from.kind==Program.Kind.MOVE){
                pulse=recentTrace(LiveTrace.Kind.MOVE,from.id,out.id(),-1,null);
                if(fresh(pulse)){
                    line(g,x,y,xx,yy,0xFF9BF3C2);
                    movingDot(g,x,y,xx,yy,pulse,0xFFFFFFB5);
                }
            } else if(out.type()==Program.PinType.ITEM_FLOW||resourceFlowPin(out.type())){
                // flowPulse already returns only fresh pulses, so no fresh() check is needed here.
                pulse=flowPulse(from.id,to.id);
                if(pulse!=null){
                    line(g,x,y,xx,yy,pinColor(out)|0xFF000000);
                    movingDot(g,x,y,xx,yy,pulse,0xFFFFFFB5);
                }
            }
        }

        private int problemsX() {
            // The panel ends 8 px left of the sidebar but never starts left of x = 8. For example,
            // a sidebar at 300 gives width 260 and x = 32, and a sidebar at 100 gives width 82 and
            // x = 10.
            return Math.max(8, sidebar - Math.min(260, sidebar - 18) - 8);
        }

        private int problemsWidth() {
            return Math.min(260, sidebar - 18);
        }

        private int problemsRows() {
            return Math.min(5, problems.size());
        }

    }
}

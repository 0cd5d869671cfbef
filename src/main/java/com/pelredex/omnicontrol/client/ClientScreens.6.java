package com.pelredex.omnicontrol.client;
import com.pelredex.omnicontrol.api.blueprint.NodeGroupLibrary;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.GraphCoordinates;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.LocalGraphIndex;
import com.pelredex.omnicontrol.graph.NodeGroups;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.Net;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-only Node Works user interfaces.
 */
public final class ClientScreens {
    private static boolean debugPreference;

    private static final class GraphScreen extends Screen {
        private final BlockPos pos;
        private SecurityAccessUi security;
        private Program graph;
        private Snapshot snapshot;
        private int selected = -1;
        private int panX = 12;
        private int panY = 12;
        private int sidebar;
        private int ticks;
        private int zoomPercent = 100;
        private String selectedGroup = "";
        private final Set<Integer> multiSelected = new LinkedHashSet<>();
        private final Set<String> multiSelectedGroups = new LinkedHashSet<>();
        private final Deque<Program> deleteUndo = new ArrayDeque<>();
        private final Deque<Program> deleteRedo = new ArrayDeque<>();
        private boolean historyAction;
        private boolean validationDirty = true;
        private boolean runtimeStatusCurrent = true;
        private int groupErrorStartRow = -1;

        /**
         * Group action queued while the program has unsaved changes or a save is in progress.
         */
        private String pendingGroupAction = "";
        private String pendingGroupPayload = "";

        private boolean dirty;
        private boolean saving;
        private boolean saveFailed;
        private int lastEditTick;
        private boolean debugOn = debugPreference;
        private boolean tracePriming = true;
        private boolean traceRequested;
        private boolean traceTruncated;
        private long traceCursor;
        private final Deque<TracePulse> tracePulses = new ArrayDeque<>();
        private boolean programLoadOpen;
        private String message = "Select a node to edit";
        private int inspectorScroll;
        private int inspectorRows;
        private List<MenuEntry> compatibleMenu;
        private final Map<String, Boolean> wireTargets = new HashMap<>();
        private LiveData.Snapshot live;
        private record FaceControl(Button button, String role, int destinationId, Program.AccessSide configured,
                                   Program.AccessSide face) {}
        private final List<FaceControl> faceControls = new ArrayList<>();
        /**
         * Block face net shown in the inspector together with the state it was built from.
         */
        private record NetControl(BlockFaceNet net, String role, int destinationId, Program.AccessSide configured,
                                  List<Program.AccessSide> selected, boolean readOnly, String reason) {}
        private final List<NetControl> netControls = new ArrayList<>();
        private final List<InspectorText> inspectorText = new ArrayList<>();

        private record InspectorText(String text, int y) {}
        private LocalGraphIndex localIndex;

        private record EditorPin(String id, String label, ResourceLocation typeId, Program.PinDirection direction,
                                 Program.PinType type) {}

        /**
         * Drops every connection whose end node is gone, whose output or input pin no longer
         * exists on that node, or whose pin types the registry no longer treats as compatible.
         */
        private void pruneInvalidPins() {
            graph.connections.removeIf(c -> {
                Program.Node f = graph.node(c.from());
                Program.Node t = graph.node(c.to());
                if (f == null || t == null) return true;
                EditorPin out = pin(f, c.output(), Program.PinDirection.OUT);
                EditorPin in = pin(t, c.input(), Program.PinDirection.IN);
                return out == null || in == null
                        || !NodeWorksRegistry.compatibleTypes(out.typeId(), in.typeId());
            });
        }

        /**
         * Steps to the next constant and wraps, so the last constant is followed by the first.
         */
        private static <E extends Enum<E>> E cycle(E value, E[] values) {
            return values[(value.ordinal() + 1) % values.length];
        }

        private String chosen(String label) {
            return label.isEmpty() ? "choose label" : label;
        }

        private String association(int id) {
            Program.Node node = graph.node(id);
            return node == null ? "None" : "#" + id + " " + node.kind;
        }

        /**
         * Cycles through -1 ("None") and then the ids of accepted nodes in graph order. An id that
         * is not in the list gives indexOf -1 and wraps to None. With ids [-1, 4, 9], 9 moves on
         * to index 0, which is -1.
         */
        private int nextAssociation(int id, Predicate<Program.Kind> accepts) {
            List<Integer> ids = new ArrayList<>();
            ids.add(-1);
            graph.nodes.stream().filter(node -> accepts.test(node.kind)).map(node -> node.id).forEach(ids::add);
            return ids.get((ids.indexOf(id) + 1) % ids.size());
        }

        private void markDirty() {
            // Read-only access leaves every flag and cache untouched, so nothing is marked
            // unsaved.
            if (!security.editable()) return;
            // Refresh Group bindings on every edit so the inspector and canvas reflect Group changes before Save.
            NodeGroups.refreshBindings(graph);
            localIndex = null;
            wireTargets.clear();
            compatibleMenu = null;
            // Only undo/redo runs with historyAction set. Any other edit discards both delete
            // histories, because the stored snapshots no longer follow from the current graph.
            if (!historyAction) {
                deleteUndo.clear();
                deleteRedo.clear();
            }
            dirty = true;
            saveFailed = false;
            // Records the tick of the latest edit, so later work can tell how long ago the graph
            // last changed.
            lastEditTick = ticks;
            validationDirty = true;
            runtimeStatusCurrent = false;
        }

        private void changed() {
            // Groups are fitted before the caches are invalidated, and init() then rebuilds every
            // widget from the new state.
            fitEditorGroups();
            markDirty();
            message = "Unsaved changes";
            init();
        }

        private Program.Group group(String id) {
            return graph.groups.stream().filter(group -> group.id.equals(id)).findFirst().orElse(null);
        }

        private void groupSelection() {
            // A selection of Groups wins over a selection of nodes and wraps them in an enclosing
            // Group.
            if (!multiSelectedGroups.isEmpty()) {
                try {
                    Program.Group array = NodeGroups.createAroundGroups(graph, new ArrayList<>(multiSelectedGroups));
                    selected = -1;
                    selectedGroup = array.id;
                    multiSelectedGroups.clear();
                    multiSelected.clear();
                    changed();
                    message = "Array Group created; Save to persist";
                } catch (IllegalArgumentException error) {
                    message = error.getMessage();
                }
                return;
            }
            // Without a multi-selection, the single selected node is grouped. With neither, there
            // is nothing to group.
            List<Integer> ids = multiSelected.isEmpty()
                    ? (selected < 0 ? List.of() : List.of(selected))
                    : new ArrayList<>(multiSelected);
            if (ids.isEmpty()) {
                message = "Ctrl-click nodes to select them first";
                return;
            }
            try {
                Program.Group group = NodeGroups.create(graph, ids, 0, 0);
                scopeLocalGroup(group);
                selected = -1;
                selectedGroup = group.id;
                multiSelected.clear();
                changed();
                message = "Group created; Save to persist";
            } catch (IllegalArgumentException error) {
                message = error.getMessage();
            }
        }

        /** Creates an empty Group around the centre of the visible canvas. */
        private void emptyGroup() {
            try {
                // Takes the screen centre of the canvas area (x from 7 to the sidebar, y from 70
                // to 36 above the bottom) into graph coordinates. The Group's corner is placed 110
                // left of it and 70 above it.
                int gx = GraphCoordinates.graph((7 + sidebar) / 2.0, 7, panX, zoomPercent);
                int gy = GraphCoordinates.graph((70 + height - 36) / 2.0, 70, panY, zoomPercent);
                Program.Group group = NodeGroups.create(graph, List.of(), gx - 110, gy - 70);
                scopeLocalGroup(group);
                selected = -1;
                selectedGroup = group.id;
                changed();
                message = "Empty Group created; Save to persist";
            } catch (IllegalArgumentException error) {
                message = error.getMessage();
            }
        }

        /** Binds a Group to the local context being edited and parents it to the matching device Group when present. */
        private void scopeLocalGroup(Program.Group group) {
            // Outside a local context the Group stays unscoped and unparented. Inside one, only
            // the first device Group with the same key becomes its parent.
            if (snapshot.localContext == null) return;
            String key = snapshot.localContext.key();
            group.localContext = key;
            for (Program.Group device : graph.groups) {
                if (device.systemDevice && key.equals(device.deviceKey)) {
                    group.parentId = device.id;
                    return;
                }
            }
        }

        private void importProgram(NodeGroupLibrary.Entry entry, boolean drive) {
            // Imports land at the same canvas-centre position that empty Groups use.
            int x = GraphCoordinates.graph((7 + sidebar) / 2.0, 7, panX, zoomPercent) - 110;
            int y = GraphCoordinates.graph((70 + height - 36) / 2.0, 70, panY, zoomPercent) - 70;
            programLoadOpen = false;
            groupAction(drive ? "group_import_drive" : "group_import_library",
                    Program.JSON.toJson(new Net.GroupImport(entry.id(), x, y, "")));
        }

        /**
         * Sends a Group action right away when the program is saved; otherwise queues it behind a save and
         * drops it again if that save cannot start.
         */
        private void groupAction(String action, String payload) {
            // Sends at once only when nothing is unsaved and no save is running.
            if (!dirty && !saving) {
                send(pos, action, payload);
                message = "Group action pending...";
                return;
            }
            // Only one action can wait; a new one replaces any action already queued.
            pendingGroupAction = action;
            pendingGroupPayload = payload;
            // During a running save the queued action stays. Otherwise a save is started, and if
            // save() reports it could not start, the queue is cleared again.
            if (saving || save()) return;
            pendingGroupAction = "";
            pendingGroupPayload = "";
        }

        private void initGroupInspector(Program.Group group) {
            inspectorLabel((group.systemDevice ? "DEVICE" : "GROUP") + "  \u2022  " + group.members.size() + " nodes");
            if (group.systemDevice) {
                inspectorLabel(group.online ? "ONLINE" : "OFFLINE");
                inspectorLabel(group.deviceType);
                inspectorLabel(group.dimension + "  " + group.position);
            }
            inspectorLabel(group.systemDevice ? "Display alias" : "Name");
            inspectorEdit(group.name, "Group name", value -> {
                group.name = value;
                if (group.systemDevice) group.alias = value;
                markDirty();
            });
            inspectorLabel("Description");
            inspectorEdit(group.description, "Description", value -> {
                group.description = value;
                markDirty();
            });
            // Palette for the colour button. A colour not in the list moves to the first entry,
            // and the last entry wraps back to the first.
            int[] colors = {-11758411, -10049173, -4879796, -6067533, -4694434, -10639452};
            // Drops the first two of the eight hex digits that toHexString gives for these
            // negative values.
            inspectorButton("Color: #" + Integer.toHexString(group.color).substring(2), () -> {
                int index = 0;
                for (int i = 0; i < colors.length; i++) if (colors[i] == group.color) index = i + 1;
                group.color = colors[index % colors.length];
                changed();
            });
            inspectorButton(group.collapsed ? "Expand Group" : "Collapse Group", () -> {
                group.collapsed = !group.collapsed;
                changed();
            });
            if (!group.systemDevice) inspectorButton("Duplicate Group", () -> {
                try {
                    Program.Group copy = NodeGroups.duplicate(graph, group);
                    selectedGroup = copy.id;
                    changed();
                } catch (IllegalArgumentException error) {
                    message = error.getMessage();
                }
            });
            if (!group.parentId.isEmpty()) inspectorButton("Move out one level", () -> {
                try {
                    Program.Group parent = group(group.parentId);
                    // Reparents to the grandparent. A missing parent, or a parent with no parent,
                    // leaves the Group at the top level (null).
                    NodeGroups.setParent(graph, group, parent == null ? null : group(parent.parentId));
                    changed();
                } catch (IllegalArgumentException error) {
                    message = error.getMessage();
                }
            });
            if (!group.systemDevice) inspectorButton("Ungroup", () -> deleteGroup(group, false));
            inspectorLabel("Destructive action:");
            // Built by hand for the danger style, but it still takes a row from inspectorY so the
            // rows below keep their places.
            int deleteY = inspectorY();
            if (inspectorVisible(deleteY)) addRenderableWidget(NodeWorksTheme.dangerButton(
                    group.systemDevice ? "Force Delete Device + Contents" : "Delete Group + Contents",
                    sidebar + 7, deleteY, width - sidebar - 14, () -> {
                if (group.systemDevice) confirmDeviceDeletion(group);
                else deleteGroup(group, true);
            }));
            if (!graph.suppressedDeviceGroups.isEmpty() || !graph.suppressedMachineNodes.isEmpty()) {
                inspectorButton("Recreate deleted defaults", this::restoreMachineDefaults);
            }
            inspectorButton("Undo", () -> deleteHistory(false));
            inspectorButton("Redo", () -> deleteHistory(true));
            if (!group.systemDevice) {
                inspectorButton("Save to Library", () -> groupAction("group_save_library", group.id));
                inspectorButton("Save to Drive", () -> groupAction("group_save_drive", group.id));
            }
            inspectorLabel("Bindings: " + group.bindings.size());
            for (Program.Binding binding : group.bindings) {
                inspectorLabel(binding.name + " (#" + binding.nodeId + ")");
                inspectorEdit(NodeGroups.bindingValue(graph, binding), "Assign local label/device", value -> {
                    try {
                        NodeGroups.assignBinding(graph, group, binding, value);
                        markDirty();
                    } catch (IllegalArgumentException error) {
                        message = error.getMessage();
                    }
                });
            }
            // Keeps five rows, starting at groupErrorStartRow, free for Group error lines.
            groupErrorStartRow = inspectorRows;
            inspectorRows += 5;
            if (group.members.isEmpty()) {
                inspectorLabel("Load into this empty Group:");
                for (NodeGroupLibrary.Entry entry : snapshot.libraryGroups) {
                    inspectorButton("Library: " + entry.name(),
                            () -> groupAction("group_load_library", group.id + "|" + entry.id()));
                }
                for (NodeGroupLibrary.Entry entry : snapshot.driveGroups) {
                    inspectorButton("Drive: " + entry.name(),
                            () -> groupAction("group_load_drive", group.id + "|" + entry.id()));
                }
            }
        }

        /**
         * Turns Live Trace on or off, resets the trace stream state and tells the server to stop tracing when
         * disabled.
         */
        private void toggleDebug() {
            // The static preference carries the choice over to the next screen that is opened.
            debugOn = !debugOn;
            debugPreference = debugOn;
            // A fresh trace starts from cursor 0 in priming mode, so pulses from an earlier
            // session are never mixed in.
            tracePulses.clear();
            traceCursor = 0L;
            tracePriming = true;
            traceRequested = false;
            traceTruncated = false;
            if (!debugOn) send(pos, "trace_stop", "");
            message = debugOn ? "Live Trace enabled" : "Live Trace disabled";
            init();
        }

        private int inspectorY() {
            // Post-increments the row counter, so every call uses up a row even when it is
            // scrolled out of view; this keeps scroll offsets stable. Rows are 21 px apart from y
            // = 104. Rows 3 and scroll 1 give 104 + 2 * 21 = 146.
            return 104 + (inspectorRows++ - inspectorScroll) * 21;
        }

        private boolean inspectorVisible(int y) {
            // A row is visible only when its 18 px fit between the top of the inspector and 39 px
            // above the bottom of the screen.
            return y >= 104 && y + 18 < height - 39;
        }

        private void inspectorLabel(String text) {
            // The width never falls below 40 px, even with a very wide sidebar.
            int limit = Math.max(40, width - sidebar - 24);
            String remaining = text;
            do {
                String line = font.plainSubstrByWidth(remaining, limit);
                if (line.length() < remaining.length()) {
                    int space = line.lastIndexOf(' ');
                    // Breaks at the last space only when that space comes after the eighth
                    // character. Otherwise the line is cut mid-word.
                    if (space > 8) line = line.substring(0, space);
                }
                // When not even one character fits, one is taken anyway so the loop always gets
                // shorter and ends.
                if (line.isEmpty()) line = remaining.substring(0, 1);
                int y = inspectorY();
                if (inspectorVisible(y)) inspectorText.add(new InspectorText(line, y + 5));
                remaining = remaining.substring(line.length()).stripLeading();
            } while (!remaining.isEmpty());
        }
        private void inspectorButton(String text, Runnable action) {
            int y = inspectorY();
            if (inspectorVisible(y)) addRenderableWidget(button(
                    font.plainSubstrByWidth(text, width - sidebar - 24), sidebar + 7, y, width - sidebar - 14, action));
        }

        private Program.Node controlledSide(Program.Node move, String pin, int legacyId) {
            Program.Connection link = graph.input(move.id, pin);
            // A wired pin wins over the legacy stored id.
            return graph.node(link == null ? legacyId : link.from());
        }

        private String resolvedFace(String role, int destinationId, Program.AccessSide configured) {
            // Only an AUTO side has a resolved face, and only while live data belongs to the
            // selected node.
            if (configured != Program.AccessSide.AUTO || live == null || live.nodeId() != selected) return "";
            for (LiveData.Group group : live.groups()) {
                if (group.role().equals(role) && group.destinationId() == destinationId
                        && group.configuredSide().equals("AUTO")) {
                    String resolved = "";
                    for (LiveData.Device device : group.devices()) {
                        if (!device.accessible()) continue;
                        // Returns empty when accessible devices resolved to different faces or
                        // none was accessible.
                        if (resolved.isEmpty()) resolved = device.resolvedSide();
                        else if (!resolved.equals(device.resolvedSide())) return "";
                    }
                    return resolved;
                }
            }
            return "";
        }

        private String faceLabel(String role, int destinationId, Program.AccessSide configured, Program.AccessSide face) {
            // Markers: "!" for a configured face with an inaccessible device, "[F]" for the
            // configured face, "~F" for the face AUTO resolved to, and the plain name otherwise.
            if (face == configured && configured != Program.AccessSide.AUTO && live != null
                    && live.nodeId() == selected) {
                for (LiveData.Group group : live.groups()) {
                    if (group.role().equals(role) && group.destinationId() == destinationId
                            && group.configuredSide().equals(configured.name())
                            && group.devices().stream().anyMatch(device -> !device.accessible())) {
                        return "!" + face;
                    }
                }
            }
            return face == configured ? "[" + face + "]"
                    : face.name().equals(resolvedFace(role, destinationId, configured)) ? "~" + face : face.name();
        }
        private void sideControl(Program.Node move, String role, int destinationId, String pin, int legacyId,
                                 String title, Program.AccessSide literal, Consumer<Program.AccessSide> write) {
            Program.Node supplying = controlledSide(move, pin, legacyId);
            Program.InventoryEndpoint endpoint = role.equals("SOURCE") ? graph.sourceEndpoint(move)
                    : graph.destinationEndpoint(move, move.destinations.stream().filter(d -> d.id == destinationId)
                    .findFirst().orElseThrow());
            // Order of precedence: a connected inventory endpoint, then the side of a wired Side
            // node, then the literal value stored on this node.
            Program.AccessSide configured = endpoint.connected() ? endpoint.side()
                    : supplying == null ? literal : supplying.side;
            // Editable only when neither a connected endpoint nor a Side node supplies the side.
            boolean editable = !endpoint.connected() && supplying == null;
            String reason = endpoint.connected()
                    ? "Controlled by Inventory " + (role.equals("SOURCE") ? "Input" : "Output")
                    + " #" + endpoint.providerNode() + "; edit that node"
                    : supplying == null ? "" : "Controlled by Side #" + supplying.id + "; edit that node";
            List<Program.AccessSide> selectedFaces = endpoint.faces();
            inspectorButton(title + selectedFaces + (editable ? "" : " (connected)"), () -> {
                if (!editable) return;
                // Cycles from the effective side and replaces the face list with that single side.
                Program.AccessSide next = cycle(configured, Program.AccessSide.values());
                write.accept(next);
                if (role.equals("SOURCE")) move.sides = List.of(next);
                else move.destinations.stream().filter(d -> d.id == destinationId).findFirst().orElseThrow().sides = List.of(next);
                changed();
            });
            if (!editable) inspectorLabel(reason);
            // Reads the next row position without using inspectorY, then keeps six rows for the
            // face net.
            int y = 104 + (inspectorRows - inspectorScroll) * 21;
            inspectorRows += 6;
            BlockFaceNet net = new BlockFaceNet(sidebar + 7, y, 36, role, face -> {
                if (role.equals("SOURCE")) select(move, face);
                else select(move.destinations.stream().filter(d -> d.id == destinationId).findFirst().orElseThrow(), face);
                changed();
            });
            netControls.add(new NetControl(net, role, destinationId, configured, selectedFaces, !editable, reason));
            updateNetControl(netControls.getLast());
            // A face button is added only when its whole height fits inside the visible inspector
            // area.
            for (BlockFaceNet.FaceButton control : net.buttons()) if (inspectorVisible(control.getY())
                    && control.getY() + control.getHeight() < height - 39) {
                addRenderableWidget(control);
                faceControls.add(new FaceControl(control, role, destinationId, configured, control.face()));
            }
        }

        private void updateNetControls() {
            for (NetControl control : netControls) updateNetControl(control);
        }

        private void updateNetControl(NetControl control) {
            Set<Program.AccessSide> resolved = EnumSet.noneOf(Program.AccessSide.class);
            Set<Program.AccessSide> invalid = EnumSet.noneOf(Program.AccessSide.class);
            BlockState representative = null;
            String registry = "";
            String label = "";
            Program.Node current = graph.node(selected);
            if (current != null) {
                if (current.kind == Program.Kind.INVENTORY_INPUT || current.kind == Program.Kind.INVENTORY_OUTPUT) {
                    label = current.inventoryLabel;
                } else if (current.kind == Program.Kind.MOVE) {
                    // For a pipeline move the control's destinationId is a node id, and that
                    // node's label is used.
                    if (current.pipeline) {
                        Program.Node endpoint = graph.node(control.destinationId());
                        if (endpoint != null) label = endpoint.inventoryLabel;
                    } else if (control.role().equals("SOURCE")) {
                        label = graph.sourceEndpoint(current).label();
                    } else {
                        for (Program.Destination destination : current.destinations) {
                            if (destination.id == control.destinationId()) {
                                label = graph.destinationEndpoint(current, destination).label();
                                break;
                            }
                        }
                    }
                }
            }
            // Live data for another node is ignored.
            if (live != null && live.nodeId() == selected) for (LiveData.Group group : live.groups()) {
                // Only live groups matching this control's role, destination, label and configured side apply.
                if (!group.role().equals(control.role()) || group.destinationId() != control.destinationId()
                        || !group.label().equals(label) || !group.configuredSide().equals(control.configured().name())) {
                    continue;
                }
                // An inaccessible device marks the configured face invalid. AUTO is never marked,
                // because it has no fixed face.
                if (group.inaccessibleCount() > 0 && control.configured() != Program.AccessSide.AUTO) {
                    invalid.add(control.configured());
                }
                for (LiveData.Device device : group.devices()) {
                    // Resolved side names that are not AccessSide constants are skipped.
                    try {
                        if (device.accessible() && !device.resolvedSide().isBlank())
                            resolved.add(Program.AccessSide.valueOf(device.resolvedSide()));
                    } catch (IllegalArgumentException ignored) {
                    }
                    if (!device.accessible() && control.configured() != Program.AccessSide.AUTO) invalid.add(control.configured());
                    if (registry.isEmpty()) registry = device.registry();
                    else if (!registry.equals(device.registry())) registry = "mixed";
                    // Shows the block state of the first device whose position parses as "x, y, z"
                    // and whose chunk is loaded. Parse errors only skip that device.
                    if (representative == null && Minecraft.getInstance().level != null) {
                        try {
                            String[] xyz = device.position().split(",\\s*");
                            if (xyz.length == 3) {
                                BlockPos at = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]),
                                        Integer.parseInt(xyz[2]));
                                if (Minecraft.getInstance().level.hasChunkAt(at)) {
                                    representative = Minecraft.getInstance().level.getBlockState(at);
                                }
                            }
                        } catch (RuntimeException ignored) {}
                    }
                }
            }
            // A state picked before the registries diverged would misrepresent the other devices.
            if (registry.equals("mixed")) representative = null;
            // Falls back to the registry's default block state when no loaded block was found.
            // Unparseable or unknown ids leave it null.
            if (representative == null && !registry.isBlank() && !registry.equals("mixed")) {
                try {
                    representative = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(registry)).defaultBlockState();
                } catch (RuntimeException ignored) {}
            }
            // Passes a copy of the selected faces into the net.
            control.net().update(Set.copyOf(control.selected()), resolved, invalid, control.readOnly(),
                    representative, control.reason());
        }

    }

}

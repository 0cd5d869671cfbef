package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.api.blueprint.NodeGroupLibrary;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.MoveAmountBindings;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.resource.ResourceFamily;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class ClientScreens {
    private static final class GraphScreen extends Screen {
        private final BlockPos pos;
        private Program graph;
        private Snapshot snapshot;
        /**
         * selected and drag use -1 for "none".
         */
        private int selected = -1, drag = -1, sidebar, ticks;
        private int zoomPercent = 100;
        private Button zoomReset;
        /**
         * debugOn starts from the shared debugPreference.
         */
        private boolean reload, reloadAfterSave, dirty, saving, statusOpen, debugOn = debugPreference;
        private int statusScroll;
        private String reloadExpectedFingerprint = "";
        /**
         * A validation finding on a node or group. warning separates warnings from errors in the
         * inspector.
         */
        private record Problem(int nodeId, String groupId, String title, String reason, boolean warning) {}
        private final Map<Integer, List<Problem>> nodeProblems = new HashMap<>();
        private net.minecraft.client.gui.components.EditBox search, amount;
        private boolean programLoadOpen;
        private String message = "Select a node to edit";
        private final List<String> suggestions = new ArrayList<>();
        private int resultY, inspectorScroll, inspectorRows, destinationIndex;
        private String registryQuery = "";
        private String numericError = "";
        private LiveData.Snapshot live;
        private int liveStartRow = -1;
        private record FaceControl(Button button, String role, int destinationId, Program.AccessSide configured, Program.AccessSide face) {}
        private final List<FaceControl> faceControls = new ArrayList<>();
        /**
         * One entry per block-face net. selected holds every chosen face and configured the
         * primary side. readOnly and reason describe nets that cannot be edited.
         */
        private record NetControl(BlockFaceNet net, String role, int destinationId, Program.AccessSide configured, List<Program.AccessSide> selected, boolean readOnly, String reason) {}
        private final List<NetControl> netControls = new ArrayList<>();
        private final List<Button> variableButtons = new ArrayList<>();
        private final List<InspectorText> inspectorText = new ArrayList<>();
        private final List<InspectorImage> inspectorImages = new ArrayList<>();
        private record EditorPin(String id, String label, ResourceLocation typeId, Program.PinDirection direction, Program.PinType type) {}
        private String selectedGroup = "", dragGroup = "";

        protected void init() {
            // Groups are not refitted while a node or group is being dragged, so a rebuild during
            // the drag does not move them under the cursor.
            if (drag < 0 && dragGroup.isEmpty()) fitEditorGroups();
            cancelCut();
            clearWidgets();
            variableButtons.clear();
            faceControls.clear();
            netControls.clear();
            amount = null;
            numericError = "";
            // The inspector column starts 201px from the right edge but never left of x = 180. For
            // example, width 854 gives 653 and width 300 gives 180.
            sidebar = Math.max(180, width - 201);
            closeMenu();
            addRenderableWidget(button("Save", 7, 27, 44, this::save));
            addRenderableWidget(button("Reload", 54, 27, 49, () -> {
                // While the graph is dirty or a save is in flight, the reload is deferred until
                // after the save. If no save was running and this save fails, the flag is cleared
                // so a later save does not trigger a reload.
                if (dirty || saving) {
                    reloadAfterSave = true;
                    // When a save is already running, save() is not called again and
                    // reloadAfterSave stays set for that save to act on.
                    if (!saving && !save()) reloadAfterSave = false;
                } else {
                    reload = true;
                    reloadExpectedFingerprint = "";
                    refresh();
                }
            }));
            addRenderableWidget(button(graph.enabled ? "Pause" : "Run", 106, 27, 44, () -> {
                graph.enabled = !graph.enabled;
                // The toggle is undone if the save fails, so the local graph keeps the enabled
                // state that was last saved. init() rebuilds the button to show the new Run/Pause
                // label.
                if (save()) init(); else graph.enabled = !graph.enabled;
            }));
            // The step is sent only after a successful save, so it runs the graph as shown.
            addRenderableWidget(button("Run once", 153, 27, 60, () -> { if (save()) send(pos, "step", ""); }));
            addRenderableWidget(button(graph.snapToGrid ? "Snap: ON" : "Snap: OFF", 216, 27, 78, () -> {
                graph.snapToGrid = !graph.snapToGrid;
                if (graph.snapToGrid) graph.nodes.forEach(node -> { node.x = snap(node.x); node.y = snap(node.y); });
                markDirty();
                message = "Snap to grid " + (graph.snapToGrid ? "enabled" : "disabled") + "; Save to persist";
                init();
            }));
            // Zoom pivots on the centre of the canvas, which spans x from 7 to sidebar and y from
            // 70 to height - 36.
            addRenderableWidget(button("-", 300, 27, 20, () -> changeZoom(-5, (7 + sidebar) / 2.0, (70 + height - 36) / 2.0)));
            // The reference is kept so the percentage label can be updated after a zoom.
            zoomReset = (Button) addRenderableWidget(button(zoomPercent + "%", 323, 27, 48, () -> {
                // The reset passes the difference to 100%. For example, at 135% the delta is -35
                // and at 60% it is +40.
                changeZoom(100 - zoomPercent, (7 + sidebar) / 2.0, (70 + height - 36) / 2.0);
            }));
            addRenderableWidget(button("+", 374, 27, 20, () -> changeZoom(5, (7 + sidebar) / 2.0, (70 + height - 36) / 2.0)));
            addRenderableWidget(button(debugOn ? "Debug: ON" : "Debug: OFF", 399, 27, 91, this::toggleDebug));
            addRenderableWidget(button("Group selection", 7, 48, 110, this::groupSelection));
            addRenderableWidget(button("Empty Group", 120, 48, 90, this::emptyGroup));
            addRenderableWidget(button("Load Program", 214, 48, 90, () -> { programLoadOpen = !programLoadOpen; selected = -1; selectedGroup = ""; inspectorScroll = 0; init(); }));
            if (snapshot.localEndpoint != null) addRenderableWidget(button("LOCAL VIEW", 308, 48, 82, () -> message = snapshot.localContext == null ? "Editing the Controller's canonical graph from this device" : snapshot.localContext.name() + " | " + snapshot.localContext.status()));
            // Offered only on wide screens and when some default device groups or machine nodes
            // are suppressed.
            if (width > 560 && (!graph.suppressedDeviceGroups.isEmpty() || !graph.suppressedMachineNodes.isEmpty())) addRenderableWidget(button("Recreate defaults", 400, 48, 145, this::restoreMachineDefaults));
            // Undo and Redo appear only when the width leaves room for them.
            if (width > 690) {
                addRenderableWidget(button("Undo", 495, 27, 50, () -> deleteHistory(false)));
                addRenderableWidget(button("Redo", 548, 27, 50, () -> deleteHistory(true)));
            }
            // The panel is rebuilt before refreshing, so the status view is in place when data
            // arrives.
            addRenderableWidget(button(statusOpen ? "Close status" : "Status", width - 90, 24, 83, () -> { statusOpen = !statusOpen; statusScroll = 0; init(); if (statusOpen) refresh(); }));
            search = null;
            amount = null;
            suggestions.clear();
            // With the status panel open, the inspector is not built at all.
            if (statusOpen) return;

            inspectorText.clear();
            inspectorImages.clear();
            inspectorRows = 0;
            liveStartRow = -1;
            // The program picker replaces the whole inspector until it is closed.
            if (programLoadOpen) {
                inspectorLabel("Creates a new Group");
                inspectorLabel("Keeps existing nodes");
                inspectorButton("Close", () -> { programLoadOpen = false; init(); });
                if (snapshot.libraryGroups.isEmpty() && snapshot.driveGroups.isEmpty()) inspectorLabel("No saved programs available");
                for (NodeGroupLibrary.Entry entry : snapshot.libraryGroups) inspectorButton("Library: " + entry.name(), () -> importProgram(entry, false));
                for (NodeGroupLibrary.Entry entry : snapshot.driveGroups) inspectorButton("Drive: " + entry.name(), () -> importProgram(entry, true));
                return;
            }
            // A selected group takes priority over a selected node.
            Program.Group chosenGroup = group(selectedGroup);
            if (chosenGroup != null) {
                initGroupInspector(chosenGroup);
                return;
            }
            Program.Node node = graph.node(selected);
            if (node == null) return;
            refreshProblems();
            // Problems are listed first, above the node's own controls.
            for (Problem issue : nodeProblems.getOrDefault(node.id, List.of())) {
                inspectorLabel((issue.warning() ? "WARNING: " : "ERROR: ") + issue.reason());
            }
            if (node.kind == Program.Kind.MOVE || node.kind == Program.Kind.MOVE_RESOURCE) {
                amountBindingHelp(node);
            }
            // Nodes tied to a system device get a force-delete label. Both options go through
            // confirmation.
            inspectorButton(node.systemDeviceKey.isEmpty() ? "Delete node" : "Force Delete Machine Node", () -> confirmNodeDeletion(Set.of(node.id)));
            // A non-blank typeId chooses the add-on inspector whatever the node's kind is.
            if (node.typeId != null && !node.typeId.isBlank()) initAddonInspector(node);
            else if (node.kind == Program.Kind.MOVE_RESOURCE) initResourceInspector(node);
            else if (node.kind == Program.Kind.RESOURCE_INPUT || node.kind == Program.Kind.RESOURCE_OUTPUT) {
                inspectorButton("Label: " + endpointLabel(node.inventoryLabel), () -> { node.inventoryLabel = nextEndpointLabel(node.inventoryLabel); changed(); });
                inspectorLabel("Resource: " + node.resourceFamily);
                inspectorLabel("Provider ID (optional)");
                inspectorEdit(node.resourceProviderId, "Provider ID", value -> { node.resourceProviderId = value; markDirty(); });
                inspectorButton("Side: " + node.side, () -> { node.side = cycle(node.side, Program.AccessSide.values()); changed(); });
                pipelineFaceControl(node, node.kind == Program.Kind.RESOURCE_INPUT ? "SOURCE" : "DESTINATION");
            } else if (node.kind == Program.Kind.RESOURCE_FILTER) {
                inspectorButton("Filter: " + node.resourceFilter, () -> {
                    // TAG is offered only for fluid filters.
                    String[] values = node.resourceFamily == ResourceFamily.FLUID ? new String[] {"ALL", "EXACT", "TAG", "MOD", "LIST"} : new String[] {"ALL", "EXACT", "MOD", "LIST"};
                    // indexOf gives -1 for a value not in the list, so (-1 + 1) % length resets an
                    // unknown filter to the first entry, "ALL". Otherwise the cycle steps forward
                    // and wraps from the last entry back to the first.
                    int index = java.util.Arrays.asList(values).indexOf(node.resourceFilter); node.resourceFilter = values[(index + 1) % values.length]; changed();
                });
                inspectorLabel("Resource ID / mod namespace");
                inspectorEdit(node.resourceId, "Resource ID", value -> { node.resourceId = value; markDirty(); });
                inspectorLabel("List: comma-separated resource IDs");
                inspectorEdit(String.join(",", node.items), "Resource list", value -> {
                    // Entries are trimmed, empty ones are dropped and at most 64 are kept. For
                    // example, "a, ,b," becomes [a, b].
                    node.items = new ArrayList<>(java.util.Arrays.stream(value.split(",")).map(String::trim).filter(string -> !string.isEmpty()).limit(64).toList());
                    markDirty();
                });
            } else if (node.kind == Program.Kind.RESOURCE_RESERVE || node.kind == Program.Kind.RESOURCE_STOCK) {
                inspectorLabel(node.kind == Program.Kind.RESOURCE_RESERVE ? "Reserve in source" : "Stock target in destination");
                // Out-of-range values are thrown as NumberFormatException so they share the
                // parse-error path. The stored target is left unchanged on error.
                inspectorEdit(Integer.toString(node.keep), "Target", value -> { try { int target = Integer.parseInt(value); if (target < 0 || target > 1_000_000) throw new NumberFormatException(); node.keep = target; numericError = ""; markDirty(); } catch (NumberFormatException exception) { numericError = "Target must be 0..1000000"; message = numericError; }});
            } else if (node.kind == Program.Kind.RESOURCE_QUERY) {
                inspectorButton("Label: " + endpointLabel(node.inventoryLabel), () -> { node.inventoryLabel = nextEndpointLabel(node.inventoryLabel); changed(); });
                inspectorButton("Side: " + node.side, () -> { node.side = cycle(node.side, Program.AccessSide.values()); changed(); });
                inspectorButton("Query: " + node.resourceFilter, () -> {
                    String[] values = {"STORED", "CAPACITY", "FREE_SPACE"}; int index = java.util.Arrays.asList(values).indexOf(node.resourceFilter); node.resourceFilter = values[(index + 1) % values.length]; changed();
                });
            } else if (node.kind == Program.Kind.REDSTONE_INPUT || node.kind == Program.Kind.REDSTONE_OUTPUT) {
                inspectorButton("Label: " + endpointLabel(node.inventoryLabel), () -> { node.inventoryLabel = nextEndpointLabel(node.inventoryLabel); changed(); });
                inspectorButton("Side: " + node.side, () -> { node.side = cycle(node.side, Program.AccessSide.values()); changed(); });
                pipelineFaceControl(node, node.kind == Program.Kind.REDSTONE_INPUT ? "SIGNAL INPUT" : "SIGNAL OUTPUT");
                if (node.kind == Program.Kind.REDSTONE_OUTPUT) {
                    inspectorLabel("Default strength 0..15");
                    inspectorEdit(Long.toString(node.numberValue), "Strength", value -> {
                        // Redstone strength is limited to 0..15. Invalid input leaves the old
                        // value in place.
                        try { long strength = Long.parseLong(value); if (strength < 0 || strength > 15) throw new NumberFormatException(); node.numberValue = strength; markDirty(); }
                        catch (NumberFormatException exception) { message = "Strength must be 0..15"; }
                    });
                    inspectorLabel("Label an Omni Cable next to the target block.");
                }
            } else if (node.kind == Program.Kind.READ_SIGNAL || node.kind == Program.Kind.SET_SIGNAL || node.kind == Program.Kind.PULSE_SIGNAL) {
                inspectorLabel("Virtual channel name");
                inspectorEdit(node.channelName, "Channel", value -> { node.channelName = value; markDirty(); });
                if (node.kind != Program.Kind.READ_SIGNAL) {
                    inspectorLabel("Default strength 0..15");
                    inspectorEdit(Long.toString(node.numberValue), "Strength", value -> {
                        try { long strength = Long.parseLong(value); if (strength < 0 || strength > 15) throw new NumberFormatException(); node.numberValue = strength; markDirty(); }
                        catch (NumberFormatException exception) { message = "Strength must be 0..15"; }
                    });
                }
                if (node.kind == Program.Kind.PULSE_SIGNAL) {
                    inspectorLabel("Pulse ticks");
                    inspectorEdit(Integer.toString(node.pulseTicks), "Pulse ticks", value -> {
                        // Pulse length is 1..72000 ticks. Zero is rejected.
                        try { int pulse = Integer.parseInt(value); if (pulse < 1 || pulse > 72_000) throw new NumberFormatException(); node.pulseTicks = pulse; markDirty(); }
                        catch (NumberFormatException exception) { message = "Pulse must be 1..72000 ticks"; }
                    });
                }
            } else if (node.kind == Program.Kind.MOVE) {
                if (node.pipeline) {
                    initPipelineMoveInspector(node);
                } else {
                // Each Move keeps at least one destination. When the list is empty, one is created
                // from node.to with id 0.
                if (node.destinations.isEmpty()) node.destinations.add(new Program.Destination(0, node.to));
                var sourceBinding = graph.sourceEndpoint(node);
                // While Input 1 is wired, the label is driven by the Inventory Input node, so the
                // button only points there instead of cycling the label.
                inspectorButton(sourceBinding.connected() ? "From: Inventory Input #" + sourceBinding.providerNode() : "From: " + chosen(node.from), () -> {
                    if (sourceBinding.connected()) message = "Edit Inventory Input #" + sourceBinding.providerNode();
                    else { node.from = nextLabel(node.from); changed(); }
                });
                // When the Side node is used, it overrides node.side.
                sideControl(node, "SOURCE", -1, "source_side", node.sourceSideNode, "Source side: ", node.side, value -> node.side = value);
                if (sourceBinding.connected()) inspectorLabel("Source Side node is inactive while Input 1 is wired.");
                else inspectorButton("Source Side node: " + association(node.sourceSideNode), () -> { graph.disconnect(node.id, "source_side"); node.sourceSideNode = nextAssociation(node.sourceSideNode, kind -> kind == Program.Kind.SIDE); changed(); });
                inspectorButton("Add Input", () -> addSourcePort(node));
                // slot is the port's id, not its position, so removal still targets the right pin
                // after earlier ports are removed. Port 0 falls back to the local label when
                // unwired and cannot be removed.
                for (int port = 0; port < node.sourcePorts.size(); port++) { final int slot = node.sourcePorts.get(port); final var link = graph.input(node.id, "source_" + slot); inspectorLabel("Input " + (port + 1) + ": " + (link == null ? (port == 0 ? "local " + chosen(node.from) : "not connected") : association(link.from()))); if (port > 0) inspectorButton("Remove Input " + (port + 1), () -> removeSourcePort(node, slot)); }
                inspectorLabel("Amount: All or 1..1000000");
                var al=graph.input(node.id,"amount"); if(al!=null)inspectorLabel("Amount controlled by "+MoveAmountBindings.sourceLabel(graph,node));
                // "All" is matched case-insensitively and stored as -1. Any other value must be
                // 1..1000000.
                amount=inspectorEdit(node.amount==-1?"All":Integer.toString(node.amount),"Move amount",value->{try{int number=value.equalsIgnoreCase("all")?-1:Integer.parseInt(value); if(number!=-1&&(number<1||number>1_000_000))throw new NumberFormatException(); node.amount=number; markDirty(); numericError=""; message="Amount updated";}catch(NumberFormatException e){numericError="Amount must be All or 1..1000000"; message=numericError;}});
                // When the amount pin is wired, the typed amount is shown read-only.
                if(amount!=null&&al!=null)amount.setEditable(false);
                inspectorButton("Routing: " + association(node.routingNode), () -> { graph.disconnect(node.id, "routing"); node.routingNode = nextAssociation(node.routingNode, Program::isRouting); changed(); });
                inspectorButton("Disconnect filter", () -> { disconnectInput(node, "filter"); changed(); });
                inspectorButton("Add Destination", () -> addDestination(node));
                for (int index = 0; index < node.destinations.size(); index++) {
                    final int destinationIndexValue = index; final Program.Destination destination = node.destinations.get(index);
                    // The starred destination is the one that Keep connections and removal act on.
                    inspectorButton("Destination " + (index + 1) + " / ID " + destination.id + (destinationIndex == index ? " *" : ""), () -> { destinationIndex = destinationIndexValue; message = "Destination " + (destinationIndexValue + 1) + " selected for Keep connections and removal"; init(); });
                    final var destinationBinding = graph.destinationEndpoint(node, destination);
                    inspectorButton(destinationBinding.connected() ? "Label: Inventory Output #" + destinationBinding.providerNode() : "Label: " + chosen(destination.label), () -> {
                        destinationIndex = destinationIndexValue;
                        if (destinationBinding.connected()) message = "Edit Inventory Output #" + destinationBinding.providerNode();
                        else { destination.label = nextLabel(destination.label); node.to = node.destinations.getFirst().label; changed(); }
                    });
                    sideControl(node, "DESTINATION", destination.id, "dest_" + destination.id + "_side", destination.sideNode, "Side: ", destination.side, value -> destination.side = value);
                    if (destinationBinding.connected()) inspectorLabel("Side node is inactive while Output " + (index + 1) + " is wired.");
                    else inspectorButton("Side node: " + association(destination.sideNode), () -> { graph.disconnect(node.id, "dest_" + destination.id + "_side"); destination.sideNode = nextAssociation(destination.sideNode, kind -> kind == Program.Kind.SIDE); changed(); });
                    inspectorButton("Keep node: " + association(destination.keepNode), () -> { graph.disconnect(node.id, "dest_" + destination.id + "_keep"); destination.keepNode = nextAssociation(destination.keepNode, kind -> kind == Program.Kind.KEEP); changed(); });
                    // Only entries after the first can move up. The swap changes which destination
                    // is first, so node.to is re-synced.
                    if (index > 0) inspectorButton("Move destination up", () -> { java.util.Collections.swap(node.destinations, destinationIndexValue, destinationIndexValue - 1); node.to = node.destinations.getFirst().label; changed(); });
                    inspectorButton("Remove destination " + (index + 1), () -> removeDestination(node, destinationIndexValue));
                }
                }
            } else if (node.kind == Program.Kind.INVENTORY_INPUT || node.kind == Program.Kind.INVENTORY_OUTPUT) {
                inspectorButton("Label: " + endpointLabel(node.inventoryLabel), () -> { node.inventoryLabel = nextEndpointLabel(node.inventoryLabel); changed(); });
                // Cycling starts from node.side and replaces any multi-face selection with that
                // single side.
                inspectorButton("Sides: " + Program.selectedSides(node.side, node.sides), () -> { node.sides = List.of(cycle(node.side, Program.AccessSide.values())); node.side = node.sides.getFirst(); changed(); });
                // The face net is placed from the row counter. For example, with 3 rows and scroll
                // 0, top is 104 + 3 * 21 = 167. Six rows are reserved for its height.
                int top = 104 + (inspectorRows - inspectorScroll) * 21;
                inspectorRows += 6;
                BlockFaceNet net = new BlockFaceNet(sidebar + 7, top, 36, "INVENTORY", face -> { select(node, face); changed(); });
                netControls.add(new NetControl(net, "INVENTORY", -1, node.side, Program.selectedSides(node.side, node.sides), false, ""));
                updateNetControl(netControls.getLast());
                // Only face buttons inside the inspector view and above the bottom bar (height -
                // 39) are added.
                for (Button control : net.buttons()) if (inspectorVisible(control.getY()) && control.getY() + control.getHeight() < height - 39) { addRenderableWidget(control); faceControls.add(new FaceControl(control, "INVENTORY", -1, node.side, ((BlockFaceNet.FaceButton) control).face())); }
                inspectorLabel(node.kind == Program.Kind.INVENTORY_INPUT ? "Wire Inventory to Move Input." : "Wire Move Output to Inventory.");
            } else if (node.kind == Program.Kind.SIDE) {
                inspectorButton("Access faces: " + Program.selectedSides(node.side, node.sides), () -> { node.sides = List.of(cycle(node.side, Program.AccessSide.values())); node.side = node.sides.getFirst(); changed(); });
                inspectorLabel("AUTO prefers a connected face.");
                inspectorLabel("Assign this ID on a Move.");
                int top = 104 + (inspectorRows - inspectorScroll) * 21;
                inspectorRows += 6;
                BlockFaceNet net = new BlockFaceNet(sidebar + 7, top, 36, "SIDE", face -> { select(node, face); changed(); });
                netControls.add(new NetControl(net, "SIDE", -1, node.side, Program.selectedSides(node.side, node.sides), false, ""));
                updateNetControl(netControls.getLast());
                // Unlike inventory nodes, SIDE face buttons are not recorded in faceControls.
                for (Button control : net.buttons()) if (inspectorVisible(control.getY()) && control.getY() + control.getHeight() < height - 39) addRenderableWidget(control);
            } else if (node.kind == Program.Kind.RESERVE) {
                inspectorLabel("Keep matching items in source");
                inspectorEdit(Integer.toString(node.keep), "Reserve target", value -> { try { int reserve = Integer.parseInt(value); if (reserve < 0 || reserve > 1_000_000) throw new NumberFormatException(); node.keep = reserve; markDirty(); numericError = ""; } catch (NumberFormatException exception) { numericError = "Reserve must be 0..1000000"; message = numericError; } });
                inspectorButton("Mode: " + node.keepMode, () -> { node.keepMode = cycle(node.keepMode, Program.KeepMode.values()); changed(); });
            } else if (node.kind == Program.Kind.KEEP) {
                inspectorLabel("Stock target: 0..1000000");
                inspectorEdit(Integer.toString(node.keep), "Keep target", value -> { try { int target = Integer.parseInt(value); if (target < 0 || target > 1_000_000) throw new NumberFormatException(); node.keep = target; markDirty(); numericError = ""; } catch (NumberFormatException exception) { numericError = "Keep target must be 0..1000000"; message = numericError; } });
                inspectorButton("Mode: " + node.keepMode, () -> { node.keepMode = cycle(node.keepMode, Program.KeepMode.values()); changed(); });
                inspectorLabel("Wire between Move and Inventory Output.");
            } else if (Program.isRouting(node.kind)) {
                // The default text covers every routing kind not named above.
                String text = switch (node.kind) { case FIRST_OUTPUT -> "Only the first active output."; case FIRST_AVAILABLE -> "Lock first viable output per run."; case PRIORITY -> "Fill in order, then spill over."; case ROUND_ROBIN -> "Rotate across destinations."; default -> "Share across destinations."; };
                inspectorLabel(text);
                inspectorButton("Add Output", () -> addRouteOutput(node));
                inspectorButton("Remove Output", () -> removeRouteOutput(node));
                inspectorLabel("Connect Move through this policy to outputs.");
            } else if (node.kind == Program.Kind.ALL) {
                inspectorLabel("Matches every item.");
            } else if (Program.isFilter(node.kind)) {
                inspectorLabel("Find " + (node.kind == Program.Kind.TAG ? "item tag" : node.kind == Program.Kind.MOD ? "mod namespace" : "item"));
                search = inspectorEdit(registryQuery, "Search registry", value -> { registryQuery = value; updateSuggestions(node, value); });
                updateSuggestions(node, registryQuery);
                // Suggestions are drawn from resultY, and five rows are reserved for them.
                resultY = 104 + (inspectorRows - inspectorScroll) * 21; inspectorRows += 5;
                if (node.kind == Program.Kind.LIST) {
                    inspectorLabel("LIST: " + node.items.size() + " / 64 (click removes)");
                    // Each button removes its own entry when clicked.
                    for (String item : new ArrayList<>(node.items)) inspectorButton("- " + item, () -> { node.items.remove(item); changed(); });
                } else inspectorLabel("Selected: " + node.value);
            } else initLogicInspector(node);
            java.util.List<EditorPin> pins = allPins(node);
            if (!pins.isEmpty()) inspectorLabel("PIN CONNECTIONS");
            for (EditorPin pin : pins) if (pin.direction() == Program.PinDirection.IN) {
                // Only the first connection found on each input pin is offered for disconnection.
                var existing = graph.connections.stream().filter(c -> c.to() == node.id && c.input().equals(pin.id())).findFirst();
                if (existing.isPresent()) inspectorButton("Disconnect " + pin.label() + " (#" + existing.get().from() + ")", () -> { disconnectInput(node, pin.id()); changed(); });
            }
            // Live data takes a header row, then one row per live entry when the snapshot belongs
            // to this node, or one placeholder row otherwise.
            if (LiveData.supports(node.kind)) { liveStartRow = inspectorRows; inspectorRows += 1 + (live != null && live.nodeId() == selected ? live.rows().size() : 1); }
        }

    }
}

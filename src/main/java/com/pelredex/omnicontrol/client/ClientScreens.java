package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.api.blueprint.BlueprintCatalog;
import com.pelredex.omnicontrol.api.blueprint.NodeGroupLibrary;
import com.pelredex.omnicontrol.api.nodeworks.InlineInspector;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.LiveTrace;
import com.pelredex.omnicontrol.graph.MoveAmountBindings;
import com.pelredex.omnicontrol.graph.NodeCatalog;
import com.pelredex.omnicontrol.graph.NodeGroups;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WireAuthoring;
import com.pelredex.omnicontrol.graph.WireCut;
import com.pelredex.omnicontrol.graph.WorkspaceLayout;
import com.pelredex.omnicontrol.material.MaterialNodes;
import com.pelredex.omnicontrol.material.client.MachineScreen;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.survey.CatalogBlockNodes;
import com.pelredex.omnicontrol.survey.LocatorNodes;
import com.pelredex.omnicontrol.survey.SurveyCatalog;
import com.pelredex.omnicontrol.survey.SurveyLoadouts;
import com.pelredex.omnicontrol.survey.client.SurveyStationScreen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientScreens {
    private static boolean debugPreference;

    /**
     * Returns null when no controller editor is showing.
     */
    public static BlockPos currentEditorController() {
        return Minecraft.getInstance().screen instanceof GraphScreen editor ? editor.pos : null;
    }

    public static void refreshAddonInspector() {
        if (Minecraft.getInstance().screen instanceof GraphScreen editor) editor.init();
    }

    private ClientScreens() {}
    public static void receive(Net.State state) {
        Minecraft mc = Minecraft.getInstance();
        if (state.mode().equals("security_state")) { SecurityAccessUi.receive(state); return; }
        if (state.mode().equals("security_owner")) { SecurityAccessUi.receiveOwner(state); return; }
        if (state.mode().equals("panel_state")) {
            // Each screen type accepts panel state only for its own position. The JSON is parsed
            // separately for each match.
            if (mc.screen instanceof OmniPanelReceiver panel && panel.panelPosition().equals(state.pos())) panel.acceptPanel(Program.JSON.fromJson(state.json(), Net.PanelView.class));
            if (mc.screen instanceof SurveyStationScreen station && station.getMenu().pos.equals(state.pos())) station.acceptPanel(Program.JSON.fromJson(state.json(), Net.PanelView.class));
            if (mc.screen instanceof MachineScreen machine && machine.position().equals(state.pos())) machine.acceptPanel(Program.JSON.fromJson(state.json(), Net.PanelView.class));
            return;
        }
        if (state.mode().equals("connector_tap_open")) { ConnectorTapScreen.open(state); return; }
        if (state.mode().equals("endpoint_open")) { EndpointScreen.open(state); return; }
        // Replaces every "_open" in the mode, so "controller_open" and "controller" both become
        // "controller". The original mode is still checked below to tell an open request from an
        // update.
        String mode = state.mode().replace("_open", "");
        if (mode.equals("save_result")) {
            Net.SaveResult result = Program.JSON.fromJson(state.json(), Net.SaveResult.class);
            // If the editor for this controller is not showing, only a failed save is reported, in
            // chat. A successful result is dropped.
            if (mc.screen instanceof GraphScreen s && s.pos.equals(state.pos()))
                s.acceptSaveResult(result);
            else if (result != null && !result.success() && mc.player != null)
                mc.player.displayClientMessage(Component.literal("OMNI graph save failed: " + result.message()), false);
            return;
        }
        if (mode.equals("group_result")) {
            if (mc.screen instanceof GraphScreen s && s.pos.equals(state.pos())) s.acceptGroupResult(state.json());
            return;
        }
        if (mode.equals("trace")) {
            if (mc.screen instanceof GraphScreen s && s.pos.equals(state.pos())) s.acceptTrace(state.json());
            return;
        }
        if (mode.equals("live")) {
            if (mc.screen instanceof GraphScreen s && s.pos.equals(state.pos())) s.acceptLive(state.json());
            return;
        }
        // An open request for a controller whose editor is already showing lands here and
        // refreshes that editor in place. It never stacks a second GraphScreen.
        if (mc.screen instanceof GraphScreen s && (s.pos.equals(state.pos()) && mode.equals("controller"))) {
            s.accept(state.json());
            return;
        }
        if (mc.screen instanceof LabelScreen s && (s.pos.equals(state.pos()) && mode.equals("label"))) {
            s.accept(state.json());
            return;
        }
        // Only "_open" modes may create a screen. A plain update for an editor that is not
        // showing, or that belongs to another position, is dropped.
        if (!state.mode().endsWith("_open")) return;
        if (mode.equals("controller")) mc.setScreen(new GraphScreen(state.pos(), state.json()));
        else if (mode.equals("label")) mc.setScreen(new LabelScreen(state.pos(), state.json()));
    }

    private static void send(BlockPos pos, String action, String value) {
        PacketDistributor.sendToServer(new Net.Action(pos, action, value));
    }

    private static final class Snapshot {
        Program program = new Program(); List<String> labels = new ArrayList<>(); List<String> status = new ArrayList<>();
        List<String> capabilities = new ArrayList<>(); List<String> localLabels = new ArrayList<>(); List<NodeGroupLibrary.Entry> driveGroups = new ArrayList<>(); List<NodeGroupLibrary.Entry> libraryGroups = new ArrayList<>(); List<BlueprintCatalog.Entry> catalog = new ArrayList<>(); List<SurveyCatalog.Entry> catalogBlocks = new ArrayList<>(); List<InlineInspector.Context.PlayerEntry> players = new ArrayList<>();
        LocalNodeContext.View localContext; BlockPos localEndpoint; String contextId = "omnicontrol:controller";
    }

    private static Button button(String title, int x, int y, int w, Runnable action) { return NodeWorksTheme.button(title, x, y, w, action); }
    /**
     * Keeps the result within max when max >= 2, e.g. a 12-character string with max 10 becomes 8
     * characters plus "..". Math.max stops a negative substring index when max is below 2.
     */
    private static String shortText(String s, int max) { return s.length() > max ? s.substring(0,Math.max(0,max-2))+".." : s; }

    private static final class GraphScreen extends Screen {
        private record EditorPin(String id, String label, ResourceLocation typeId, Program.PinDirection direction, Program.PinType type) {}
        private final BlockPos pos; private SecurityAccessUi security;
        private boolean awaitingCanonicalSave;
        /**
         * debugOn starts from the shared static preference rather than a fixed default.
         */
        private Program graph; private Snapshot snapshot; private int selected=-1, linking=-1, drag=-1, panX=12, panY=12, sidebar, ticks; private int zoomPercent = 100; private Button zoomReset; private String selectedGroup=""; private String dragGroup=""; private final Set<Integer> multiSelected=new LinkedHashSet<>(); private final Set<String> multiSelectedGroups=new LinkedHashSet<>(); private final Deque<Program> deleteUndo=new ArrayDeque<>(), deleteRedo=new ArrayDeque<>(); private boolean historyAction, dragMoved, marquee, panning, reload, reloadAfterSave, closeAfterSave, dirty, saving, saveFailed, statusOpen, openingInspector; private String deviceEditBase=""; private int statusScroll, lastEditTick; private boolean debugOn = ClientScreens.debugPreference; private boolean tracePriming = true, traceRequested; private boolean traceTruncated; private long traceCursor; private record TracePulse(LiveTrace.Event event,long receivedAt){} private final Deque<TracePulse> tracePulses=new ArrayDeque<>(); private String sentProgram=""; private String sentFingerprint=""; private String reloadExpectedFingerprint="";
        private boolean validationDirty = true, runtimeStatusCurrent = true;
        private record Problem(int nodeId, String groupId, String title, String reason, boolean warning) {}
        private final Map<Integer, List<Problem>> nodeProblems = new HashMap<>(); private final List<Problem> problems = new ArrayList<>(); private boolean problemsCollapsed; private int problemScroll;
        private double marqueeX, marqueeY, marqueeEndX, marqueeEndY; private final Set<Integer> marqueeBase = new LinkedHashSet<>(); private int resizeEdges; private int groupErrorStartRow = -1;
        private final Map<String, List<String>> groupErrors = new HashMap<>(); private final Map<String, List<String>> groupWarnings = new HashMap<>();
        private String pendingGroupAction = ""; private String pendingGroupPayload = ""; private double dragRemainderX, dragRemainderY;

        /**
         * Rebuilds problems, nodeProblems, groupErrors and groupWarnings together, so they always
         * describe the same graph.
         */
        private void refreshProblems() {
            if (!validationDirty) return;
            problems.clear();
            nodeProblems.clear();
            groupErrors.clear();
            groupWarnings.clear();
            for (Program.Node node : graph.nodes) {
                List<Problem> issues = new ArrayList<>();
                // Nodes without a kind are provider-backed. Their title comes from the provider,
                // or "Missing provider" when none is registered.
                String title = node.kind == null
                        ? NodeWorksRegistry.providerFor(node).map(NodeDefinition::displayName).orElse("Missing provider")
                        : node.kind.name().replace('_', ' ');
                if (node.kind == null && NodeWorksRegistry.providerFor(node).isEmpty())
                    issues.add(new Problem(node.id, "", title, "Missing provider: " + node.typeId, false));
                String amountProblem = MoveAmountBindings.problem(graph, node);
                if (!amountProblem.isEmpty()) issues.add(new Problem(node.id, "", title, amountProblem, false));
                for (ResourceLocation capability : missingCapabilities(node))
                    issues.add(new Problem(node.id, "", title, "Missing capability: " + capability, false));
                // An invalid local target reports the local context status. In that case the
                // processor controller check is not made for this node.
                if (localTargetInvalid(node)) {
                    issues.add(new Problem(node.id, "", title, snapshot.localContext.status(), false));
                } else if (MaterialNodes.PROCESSOR.toString().equals(node.typeId) && !node.systemDeviceKey.isEmpty()
                        && graph.groups.stream().anyMatch(g -> g.systemDevice && g.deviceKey.equals(node.systemDeviceKey) && !g.online)) {
                    issues.add(new Problem(node.id, "", title, "Missing Controller \u2014 NodeWorks automation inactive", false));
                }
                if (CatalogBlockNodes.isCatalogNode(node)) {
                    String id = SurveyLoadouts.string(node, "block");
                    if (id.isBlank() || snapshot.catalogBlocks == null
                            || snapshot.catalogBlocks.stream().noneMatch(e -> e.id().toString().equals(id)))
                        issues.add(new Problem(node.id, "", title, id.isBlank() ? "Select a catalog target block" : "Catalog target unavailable", false));
                }
                if (LocatorNodes.ID.toString().equals(node.typeId)) {
                    String error = SurveyLoadouts.problem(graph, node, blockId -> snapshot.catalogBlocks != null
                            && snapshot.catalogBlocks.stream().anyMatch(e -> e.id().toString().equals(blockId)));
                    Program.Connection slotOne = graph.input(node.id, "slot_1");
                    Program.Node firstTarget = slotOne == null ? null : graph.node(slotOne.from());
                    // an unselected catalog block on the first slot is already reported on that node
                    boolean targetSelectionError = error.equals("Catalog target unavailable") && firstTarget != null
                            && CatalogBlockNodes.isCatalogNode(firstTarget) && SurveyLoadouts.string(firstTarget, "block").isBlank();
                    if (!error.isEmpty() && !targetSelectionError)
                        issues.add(new Problem(node.id, "", title,
                                error.equals("Survey loadout requires at least one Target") ? "No Target configured" : error, false));
                }
                // runtime status only applies while the node still matches the saved program
                if (runtimeStatusCurrent && snapshot.status != null) {
                    Program.Node saved = snapshot.program.node(node.id);
                    // Nodes are compared by their JSON form. After any local edit they stop
                    // matching, and stale runtime lines for that node are hidden.
                    if (saved != null && Program.JSON.toJson(saved).equals(Program.JSON.toJson(node))) {
                        for (String line : snapshot.status) {
                            if (line.startsWith("Node #" + node.id + ":")) {
                                issues.add(new Problem(node.id, "", title, line.substring(line.indexOf(':') + 1).trim(), false));
                                // A line already taken as a node report is not also tested as a
                                // move report.
                                continue;
                            }
                            if (line.startsWith("Move #" + node.id + ":")) {
                                String reason = line.substring(line.indexOf(':') + 1).trim();
                                // Successful move reports such as "12 items moved" are not
                                // problems. The "nothing to move" case is only a warning.
                                if (!reason.matches("[0-9]+ items moved"))
                                    issues.add(new Problem(node.id, "", title, reason, reason.equals("No matching items or destination full")));
                            }
                        }
                    }
                }
                if (!issues.isEmpty()) {
                    nodeProblems.put(node.id, List.copyOf(issues));
                    // Only errors of visible nodes go to the problem list. Warnings reach it only
                    // through the group that contains the node.
                    if (visibleNode(node)) {
                        for (Problem issue : issues) if (!issue.warning()) problems.add(issue);
                    }
                }
            }
            // Workspace layout problems are collected only when there is no local context.
            Map<String, String> workspace = snapshot.localContext == null ? WorkspaceLayout.problemGroups(graph) : Map.of();
            // deepest groups first so children are resolved before their parents
            List<Program.Group> nested = new ArrayList<>(graph.groups);
            // Sorting by depth descending means a child group's entry in groupErrors and
            // groupWarnings is filled before its parent reads it below. For example, a depth-2
            // group is handled before its depth-1 parent.
            nested.sort(Comparator.comparingInt(this::groupDepth).reversed());
            for (Program.Group group : nested) {
                // The LinkedHashSet drops repeated messages and keeps first-seen order.
                Set<String> issues = new LinkedHashSet<>(errorsForGroup(group));
                Set<String> warnings = new LinkedHashSet<>();
                if (workspace.containsKey(group.id)) warnings.add(workspace.get(group.id));
                for (int id : group.members) {
                    // Member warnings surface on the group as warnings and never count as group
                    // errors.
                    for (Problem issue : nodeProblems.getOrDefault(id, List.of())) if (issue.warning()) warnings.add(issue.reason());
                }
                for (Program.Group child : graph.groups) {
                    if (child.parentId.equals(group.id)) {
                        // Child messages are prefixed with the child's name, so a parent shows
                        // "Inner: reason".
                        for (String error : groupErrors.getOrDefault(child.id, List.of())) issues.add(child.name + ": " + error);
                        for (String warning : groupWarnings.getOrDefault(child.id, List.of())) warnings.add(child.name + ": " + warning);
                    }
                }
                groupErrors.put(group.id, List.copyOf(issues));
                groupWarnings.put(group.id, List.copyOf(warnings));
                // Only local groups reach the problem list. Their errors collapse to a count, e.g.
                // "1 contained error" or "3 contained errors", while each warning is listed.
                if (localGroup(group)) {
                    if (!issues.isEmpty())
                        problems.add(new Problem(-1, group.id, group.name, issues.size() + " contained error" + (issues.size() == 1 ? "" : "s"), false));
                    for (String warning : warnings) problems.add(new Problem(-1, group.id, group.name, warning, true));
                }
            }
            // Nothing is recomputed until validationDirty is set again.
            validationDirty = false;
        }

        /**
         * Combines structural group errors, member node errors and device label checks for one
         * group.
         */
        private List<String> errorsForGroup(Program.Group group) {
            List<String> issues = new ArrayList<>(NodeGroups.errors(graph, group, List.of()));
            for (int id : group.members) {
                for (Problem issue : nodeProblems.getOrDefault(id, List.of())) if (!issue.warning()) issues.add(issue.reason());
            }
            for (Program.Binding binding : group.bindings) {
                // "addon:arrayId" bindings and blank resolved values are not label checks. The
                // others must match a known device label, ignoring case.
                if (!binding.field.equals("addon:arrayId") && !NodeGroups.bindingValue(graph, binding).isBlank()
                        && snapshot.labels.stream().noneMatch(label -> label.equalsIgnoreCase(NodeGroups.bindingValue(graph, binding))))
                    issues.add("Missing device label: " + binding.value);
            }
            // Duplicate messages are removed while keeping first-seen order.
            return List.copyOf(new LinkedHashSet<>(issues));
        }

        private List<String> errors(Program.Group box) {
            // Validation is refreshed lazily, so a caller always reads results for the current
            // graph.
            refreshProblems();
            return groupErrors.getOrDefault(box.id, List.of());
        }

        private EditBox search, amount, menuSearch; private boolean menuOpen, programLoadOpen; private int menuX, menuY, menuGraphX, menuGraphY, menuScroll, submenuScroll; private String menuCategory=""; private String message="Select a node to edit"; private final List<String> suggestions=new ArrayList<>(); private int resultY, inspectorScroll, inspectorRows, contextNode=-1, destinationIndex; private String registryQuery=""; private String numericError=""; private String linkingPin=""; private boolean wireDragging, wireMoved; private Program.PinDirection linkingDirection=Program.PinDirection.OUT; private WireAuthoring.Origin menuWireOrigin; private List<MenuEntry> compatibleMenu; private long menuRegistryRevision=-1L, wireRegistryRevision=-1L; private final Map<String,Boolean> wireTargets=new HashMap<>(); private record MenuEntry(String id,String displayName,String category,List<String> keywords,NodeCatalog.Definition legacy,NodeDefinition provider){}
        private WireAuthoring.Origin wireOrigin(){return new WireAuthoring.Origin(linking,linkingPin,linkingDirection);}
        /**
         * Compatibility results are cached per node, direction and pin id. The cache is emptied
         * whenever the registry revision changes, so a result computed against old port
         * definitions is never reused.
         */
        private boolean targetCompatible(Program.Node node,EditorPin pin){long rev=NodeWorksRegistry.revision(); if(rev!=wireRegistryRevision){wireTargets.clear();wireRegistryRevision=rev;}return wireTargets.computeIfAbsent(node.id+":"+pin.direction()+":"+pin.id(),k->WireAuthoring.compatible(graph,wireOrigin(),node.id,new PortDefinition(pin.id(),pin.label(),pin.typeId(),pin.direction())));}
        /**
         * The cached compatibility answers depend on the wire origin, so they are cleared along
         * with it.
         */
        private void cancelWire(){linking=-1;linkingPin="";wireDragging=false;wireMoved=false;wireTargets.clear();}
        private double lastMouseX,lastMouseY,wireStartX,wireStartY; private boolean cutting; private double cutStartX,cutStartY,cutEndX,cutEndY; private Set<Program.Connection> cutHits=Set.of(); private record CutWire(Program.Connection link,WireCut.Segment path){} private List<CutWire> cutWires=List.of();
        private static final int NODE_WIDTH=160; private int variableResultY; private LiveData.Snapshot live;
        /**
         * Derived wires are skipped when an explicit connection already feeds the same input, so
         * each input is listed at most once. Wires to missing or hidden nodes or pins are skipped.
         * A wire is kept only if its segment survives clipping to the bounds passed here.
         */
        private void appendCutWire(Map<Program.Connection,CutWire>paths,int from,String output,int to,String input,boolean derived){if(derived&&graph.connections.stream().anyMatch(c->c.to()==to&&c.input().equals(input))) return;Program.Node fromNode=graph.node(from),toNode=graph.node(to);if(fromNode==null||toNode==null||!visibleNode(fromNode)||!visibleNode(toNode))return;EditorPin a=pin(fromNode,output,Program.PinDirection.OUT),b=pin(toNode,input,Program.PinDirection.IN);if(a==null||b==null)return;Program.Connection link=new Program.Connection(from,output,to,input);WireCut.clip(new WireCut.Segment(pinX(fromNode,a),pinY(fromNode,a),pinX(toNode,b),pinY(toNode,b)),6,69,sidebar-5,height-37).ifPresent(path->paths.put(link,new CutWire(link,path)));}
        /**
         * Cancels any wire being drawn first, then snapshots every cuttable path. Filter edges,
         * MOVE side and routing links, and destination side and keep links count as wires
         * alongside explicit connections. The LinkedHashMap keeps one entry per connection in
         * insertion order.
         */
        private void beginCut(double x,double y){cancelWire();cutting=true;cutStartX=cutEndX=x;cutStartY=cutEndY=y;cutHits=Set.of();LinkedHashMap<Program.Connection,CutWire>paths=new LinkedHashMap<>();for(Program.Connection c:graph.connections)appendCutWire(paths,c.from(),c.output(),c.to(),c.input(),false);for(Program.Edge e:graph.edges)appendCutWire(paths,e.filter(),"filter",e.move(),"filter",true);for(Program.Node n:graph.nodes)if(n.kind==Program.Kind.MOVE){appendCutWire(paths,n.sourceSideNode,"side",n.id,"source_side",true);appendCutWire(paths,n.routingNode,"routing",n.id,"routing",true);for(Program.Destination d:n.destinations){appendCutWire(paths,d.sideNode,"side",n.id,"dest_"+d.id+"_side",true);appendCutWire(paths,d.keepNode,"keep",n.id,"dest_"+d.id+"_keep",true);}}cutWires=List.copyOf(paths.values());message="Release to cut crossed wires · ESC to cancel";}
    }
}

/*
 * Routes server state packets to the client screens for a controller network and hosts two of
 * those screens: the NodeWorks graph editor and the Omni Label Gun screen. receive() reads each
 * packet's mode string and either hands the JSON to the matching open screen, whose position must
 * equal the packet's position, or opens a new screen when the mode ends in "_open". The editor
 * keeps a working copy of the controller's Program that inspector widgets, menus and mouse
 * gestures edit in place. It saves that copy with a fingerprinted save action and then takes the
 * server's canonical program back through accept(). Outgoing requests go through send(), and the
 * static debugPreference carries the Live Trace toggle from one editor instance to the next.
 */
package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.api.blueprint.BlueprintCatalog;
import com.pelredex.omnicontrol.api.blueprint.NodeGroupLibrary;
import com.pelredex.omnicontrol.api.nodeworks.InlineInspector;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.client.security.SecurityAccessUi;
import com.pelredex.omnicontrol.client.security.SecurityColorButton;
import com.pelredex.omnicontrol.graph.GraphCoordinates;
import com.pelredex.omnicontrol.graph.GraphDeletion;
import com.pelredex.omnicontrol.graph.GroupLayout;
import com.pelredex.omnicontrol.graph.ItemFlows;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.LiveTrace;
import com.pelredex.omnicontrol.graph.LocalEditorLayout;
import com.pelredex.omnicontrol.graph.LocalGraphIndex;
import com.pelredex.omnicontrol.graph.MoveAmountBindings;
import com.pelredex.omnicontrol.graph.NodeCatalog;
import com.pelredex.omnicontrol.graph.NodeGroups;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WireAuthoring;
import com.pelredex.omnicontrol.graph.WireCut;
import com.pelredex.omnicontrol.graph.WorkspaceLayout;
import com.pelredex.omnicontrol.material.MaterialNodes;
import com.pelredex.omnicontrol.material.client.MachineScreen;
import com.pelredex.omnicontrol.network.GunState;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.network.resource.ResourceFamily;
import com.pelredex.omnicontrol.survey.CatalogBlockNodes;
import com.pelredex.omnicontrol.survey.LocatorNodes;
import com.pelredex.omnicontrol.survey.SurveyCatalog;
import com.pelredex.omnicontrol.survey.SurveyLoadouts;
import com.pelredex.omnicontrol.survey.client.SurveyStationScreen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client-only Node Works user interfaces.
 */
public final class ClientScreens {
    /**
     * Shared by all editor instances: toggleDebug writes it and each new GraphScreen copies it
     * into debugOn, so Live Trace stays on or off across reopenings within the client session.
     */
    private static boolean debugPreference;

    /**
     * Returns the controller position of the open graph editor, or null when the current screen is
     * anything else. Callers can use it to tell whether an editor for a given controller is
     * showing.
     */
    public static BlockPos currentEditorController() {
        return Minecraft.getInstance().screen instanceof GraphScreen editor ? editor.pos : null;
    }

    /**
     * Rebuilds the open editor's widgets by calling its init(), so addon inspectors that changed
     * their own state show it. Nothing happens when no graph editor is open.
     */
    public static void refreshAddonInspector() {
        if (Minecraft.getInstance().screen instanceof GraphScreen editor) editor.init();
    }

    /**
     * Holds only static entry points and nested screens, so it is never instantiated.
     */
    private ClientScreens() {}
    /**
     * Dispatch order matters. Security and panel modes are handled first and return. The "_open"
     * suffix is then stripped so "controller_open" and "controller" share handling, and updates
     * for an already open screen at the same position win over opening a new one. Only modes that
     * really end in "_open" can open a screen. For example, "controller_open" arriving while the
     * editor for that position is open goes to accept() instead of replacing the editor.
     */
    public static void receive(Net.State state) {
        Minecraft mc = Minecraft.getInstance();
        if (state.mode().equals("security_state")) { SecurityAccessUi.receive(state); return; }
        if (state.mode().equals("security_owner")) { SecurityAccessUi.receiveOwner(state); return; }
        if (state.mode().equals("panel_state")) {
            // panel_state is offered to each of the three panel-capable screen types, and only a
            // screen whose position equals the packet's position decodes and takes the panel view.
            if (mc.screen instanceof OmniPanelReceiver panel && panel.panelPosition().equals(state.pos())) panel.acceptPanel(Program.JSON.fromJson(state.json(), Net.PanelView.class));
            if (mc.screen instanceof SurveyStationScreen station && station.getMenu().pos.equals(state.pos())) station.acceptPanel(Program.JSON.fromJson(state.json(), Net.PanelView.class));
            if (mc.screen instanceof MachineScreen machine && machine.position().equals(state.pos())) machine.acceptPanel(Program.JSON.fromJson(state.json(), Net.PanelView.class));
            return;
        }
        if (state.mode().equals("connector_tap_open")) { ConnectorTapScreen.open(state); return; }
        if (state.mode().equals("endpoint_open")) { EndpointScreen.open(state); return; }
        // replace() removes "_open" wherever it appears, so "label_open" becomes "label" and
        // "save_result" is unchanged.
        String mode = state.mode().replace("_open", "");
        // Save results go to the editor for that controller when one is open. Otherwise only a
        // failed save reaches the player, as a chat line, so a failed background save is not
        // silently lost.
        if (mode.equals("save_result")) {
            Net.SaveResult result = Program.JSON.fromJson(state.json(), Net.SaveResult.class);
            if (mc.screen instanceof GraphScreen s && s.pos.equals(state.pos()))
                s.acceptSaveResult(result);
            else if (result != null && !result.success() && mc.player != null)
                mc.player.displayClientMessage(Component.literal("OMNI graph save failed: " + result.message()), false);
            return;
        }
        // Group results, trace batches and live data are only useful to the editor of the same
        // controller, so they are dropped when no such editor is open.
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
        // A "controller" or "controller_open" packet updates the open editor in place when the
        // positions match, which keeps unsaved edits instead of rebuilding the screen.
        if (mc.screen instanceof GraphScreen s && (s.pos.equals(state.pos()) && mode.equals("controller"))) {
            s.accept(state.json());
            return;
        }
        if (mc.screen instanceof LabelScreen s && (s.pos.equals(state.pos()) && mode.equals("label"))) {
            s.accept(state.json());
            return;
        }
        // Plain update packets that found no matching open screen stop here, so they can never
        // open a screen on their own.
        if (!state.mode().endsWith("_open")) return;
        // An open packet for a controller or label gun builds a fresh screen from the packet JSON
        // and replaces whatever screen is showing.
        if (mode.equals("controller")) mc.setScreen(new GraphScreen(state.pos(), state.json()));
        else if (mode.equals("label")) mc.setScreen(new LabelScreen(state.pos(), state.json()));
    }

    /**
     * Wraps an action name and string payload for a block position into a Net.Action and sends it
     * to the server. Every editor and label-gun request in this class goes through here.
     */
    private static void send(BlockPos pos, String action, String value) {
        PacketDistributor.sendToServer(new Net.Action(pos, action, value));
    }

    /**
     * Editor state decoded from the server's JSON: the canonical program, network labels, status
     * lines, capabilities, library and drive groups, catalogs, players and an optional local
     * context and endpoint. Several readers null-check catalogBlocks, capabilities, players and
     * status, so the code treats those lists as possibly absent after decoding.
     */
    private static final class Snapshot {
        Program program = new Program(); List<String> labels = new ArrayList<>(); List<String> status = new ArrayList<>();
        List<String> capabilities = new ArrayList<>(); List<String> localLabels = new ArrayList<>(); List<NodeGroupLibrary.Entry> driveGroups = new ArrayList<>(); List<NodeGroupLibrary.Entry> libraryGroups = new ArrayList<>(); List<BlueprintCatalog.Entry> catalog = new ArrayList<>(); List<SurveyCatalog.Entry> catalogBlocks = new ArrayList<>(); List<InlineInspector.Context.PlayerEntry> players = new ArrayList<>();
        /**
         * localContext and localEndpoint are non-null only when the editor was opened from a
         * device rather than the Controller itself. They narrow which nodes and groups are shown
         * and how new nodes are bound.
         */
        LocalNodeContext.View localContext; BlockPos localEndpoint; String contextId = "omnicontrol:controller";
    }

    /**
     * Delegates to NodeWorksTheme so every editor and label-gun button shares one look.
     */
    private static Button button(String title, int x, int y, int w, Runnable action) { return NodeWorksTheme.button(title, x, y, w, action); }
    /**
     * Cuts text longer than max characters and ends it with "..", keeping the result at max
     * characters. For example, shortText("abcdefgh", 6) gives "abcd..". A max below 2 still yields
     * "..".
     */
    private static String shortText(String s, int max) { return s.length() > max ? s.substring(0,Math.max(0,max-2))+".." : s; }

    /** Node graph editor screen. */
    private static final class GraphScreen extends Screen {
        /**
         * One view over both pin sources. Registry ports carry only a typeId and leave type null,
         * while catalog pins also carry their Program.PinType. pinColor and the trace code branch
         * on whether type is null.
         */
        private record EditorPin(String id, String label, ResourceLocation typeId, Program.PinDirection direction, Program.PinType type) {}
        /**
         * pos identifies the Controller this editor belongs to. receive() matches incoming packets
         * against it and every send() targets it.
         */
        private final BlockPos pos; private SecurityAccessUi security;
        /**
         * Set after a successful save that left nothing unsaved. The next accept() then swaps the
         * working graph for the server's canonical program without clearing undo history.
         */
        private boolean awaitingCanonicalSave;
        /**
         * 100 means 1:1, so 150 draws the graph at 1.5× scale.
         */
        // Entries older than ten seconds are pruned from the front each tick.
        private Program graph; private Snapshot snapshot; private int selected=-1, linking=-1, drag=-1, panX=12, panY=12, sidebar, ticks; private int zoomPercent = 100; private Button zoomReset; private String selectedGroup=""; private String dragGroup=""; private final Set<Integer> multiSelected=new LinkedHashSet<>(); private final Set<String> multiSelectedGroups=new LinkedHashSet<>(); private final Deque<Program> deleteUndo=new ArrayDeque<>(), deleteRedo=new ArrayDeque<>(); private boolean historyAction, dragMoved, marquee, panning, reload, reloadAfterSave, closeAfterSave, dirty, saving, saveFailed, statusOpen, openingInspector; private String deviceEditBase=""; private int statusScroll, lastEditTick; private boolean debugOn = ClientScreens.debugPreference; private boolean tracePriming = true, traceRequested; private boolean traceTruncated; private long traceCursor; private record TracePulse(LiveTrace.Event event,long receivedAt){} private final Deque<TracePulse> tracePulses=new ArrayDeque<>(); private String sentProgram=""; private String sentFingerprint=""; private String reloadExpectedFingerprint="";
        /**
         * validationDirty gates refreshProblems so problems are rebuilt only after an edit or a
         * new snapshot. runtimeStatusCurrent says whether the server's status lines still describe
         * the working graph and may be attached to nodes.
         */
        private boolean validationDirty = true, runtimeStatusCurrent = true;
        /**
         * nodeId is -1 for a group-level entry and groupId is empty for a node entry. warning
         * marks yellow issues, which never block and are not counted as errors.
         */
        private record Problem(int nodeId, String groupId, String title, String reason, boolean warning) {}
        /**
         * nodeProblems keeps every error and warning per node id, for node borders and the
         * inspector. problems is the overlay list: errors of visible nodes, plus per-group
         * summaries and warnings for groups that are shown. problemScroll indexes into it.
         */
        private final Map<Integer, List<Problem>> nodeProblems = new HashMap<>(); private final List<Problem> problems = new ArrayList<>(); private boolean problemsCollapsed; private int problemScroll;
        /**
         * marqueeBase holds the selection that existed when a Ctrl marquee began, so dragging adds
         * to it instead of replacing it. resizeEdges is a bitmask from resizeHit: 1 left, 2 right,
         * 4 top, 8 bottom. groupErrorStartRow is the inspector row where render draws the selected
         * group's issue lines.
         */
        private double marqueeX, marqueeY, marqueeEndX, marqueeEndY; private final Set<Integer> marqueeBase = new LinkedHashSet<>(); private int resizeEdges; private int groupErrorStartRow = -1;
        /**
         * Keyed by group id. Each list includes its child groups' entries prefixed with the
         * child's name, so a parent reports everything nested inside it.
         */
        private final Map<String, List<String>> groupErrors = new HashMap<>(); private final Map<String, List<String>> groupWarnings = new HashMap<>();
        /**
         * Group action queued while the program has unsaved changes or a save is in progress.
         */
        private String pendingGroupAction = ""; private String pendingGroupPayload = ""; private double dragRemainderX, dragRemainderY;

        /**
         * Rebuilds all problem lists from scratch when validation is dirty. Nodes are processed
         * first because group errors read nodeProblems, and groups run deepest first because a
         * parent copies its children's already computed errors.
         */
        private void refreshProblems() {
            if (!validationDirty) return;
            problems.clear();
            nodeProblems.clear();
            groupErrors.clear();
            groupWarnings.clear();
            for (Program.Node node : graph.nodes) {
                List<Problem> issues = new ArrayList<>();
                // Addon nodes have a null kind and are titled by their provider's display name.
                // Built-in kinds turn underscores into spaces, so MOVE_RESOURCE becomes "MOVE
                // RESOURCE".
                String title = node.kind == null
                        ? NodeWorksRegistry.providerFor(node).map(NodeDefinition::displayName).orElse("Missing provider")
                        : node.kind.name().replace('_', ' ');
                // A missing provider only matters for addon nodes, since built-in kinds need no
                // provider.
                if (node.kind == null && NodeWorksRegistry.providerFor(node).isEmpty())
                    issues.add(new Problem(node.id, "", title, "Missing provider: " + node.typeId, false));
                String amountProblem = MoveAmountBindings.problem(graph, node);
                if (!amountProblem.isEmpty()) issues.add(new Problem(node.id, "", title, amountProblem, false));
                // Each capability the provider requires but the snapshot does not list becomes its
                // own error.
                for (ResourceLocation capability : missingCapabilities(node))
                    issues.add(new Problem(node.id, "", title, "Missing capability: " + capability, false));
                // An invalid local context that refers to this node takes precedence; only when it
                // does not apply is the offline-device check on processor nodes tried.
                if (localTargetInvalid(node)) {
                    issues.add(new Problem(node.id, "", title, snapshot.localContext.status(), false));
                } else if (MaterialNodes.PROCESSOR.toString().equals(node.typeId) && !node.systemDeviceKey.isEmpty()
                        && graph.groups.stream().anyMatch(g -> g.systemDevice && g.deviceKey.equals(node.systemDeviceKey) && !g.online)) {
                    // A processor tied to a system device whose device group is reported offline
                    // gets this error even though the graph itself is valid.
                    issues.add(new Problem(node.id, "", title, "Missing Controller \u2014 NodeWorks automation inactive", false));
                }
                // Catalog target nodes need a block id that appears in the snapshot's catalog. An
                // empty id and an unknown id produce different messages so the user knows whether
                // to pick or replace the target.
                if (CatalogBlockNodes.isCatalogNode(node)) {
                    String id = SurveyLoadouts.string(node, "block");
                    if (id.isBlank() || snapshot.catalogBlocks == null
                            || snapshot.catalogBlocks.stream().noneMatch(e -> e.id().toString().equals(id)))
                        issues.add(new Problem(node.id, "", title, id.isBlank() ? "Select a catalog target block" : "Catalog target unavailable", false));
                }
                // Locator loadouts are checked by SurveyLoadouts with a lookup into the snapshot
                // catalog, which is why the catalog being absent counts as no match.
                if (LocatorNodes.ID.toString().equals(node.typeId)) {
                    String error = SurveyLoadouts.problem(graph, node, blockId -> snapshot.catalogBlocks != null
                            && snapshot.catalogBlocks.stream().anyMatch(e -> e.id().toString().equals(blockId)));
                    Program.Connection slotOne = graph.input(node.id, "slot_1");
                    Program.Node firstTarget = slotOne == null ? null : graph.node(slotOne.from());
                    // an unselected catalog block on the first slot is already reported on that node
                    boolean targetSelectionError = error.equals("Catalog target unavailable") && firstTarget != null
                            && CatalogBlockNodes.isCatalogNode(firstTarget) && SurveyLoadouts.string(firstTarget, "block").isBlank();
                    // The generic loadout wording is replaced by a shorter one for the node card;
                    // every other error text is kept as returned.
                    if (!error.isEmpty() && !targetSelectionError)
                        issues.add(new Problem(node.id, "", title,
                                error.equals("Survey loadout requires at least one Target") ? "No Target configured" : error, false));
                }
                // runtime status only applies while the node still matches the saved program
                if (runtimeStatusCurrent && snapshot.status != null) {
                    // The saved node is compared to the working one through their JSON. Any local
                    // edit to the node suppresses its runtime lines, because they describe the old
                    // configuration.
                    Program.Node saved = snapshot.program.node(node.id);
                    if (saved != null && Program.JSON.toJson(saved).equals(Program.JSON.toJson(node))) {
                        for (String line : snapshot.status) {
                            // Status lines name nodes as "Node #5: reason". The trailing colon
                            // keeps "Node #5:" from matching "Node #51:", and everything after the
                            // first colon becomes the reason.
                            if (line.startsWith("Node #" + node.id + ":")) {
                                issues.add(new Problem(node.id, "", title, line.substring(line.indexOf(':') + 1).trim(), false));
                                continue;
                            }
                            if (line.startsWith("Move #" + node.id + ":")) {
                                String reason = line.substring(line.indexOf(':') + 1).trim();
                                // A reason like "12 items moved" is a success report and is
                                // skipped. The no-match or full-destination reason is only a
                                // warning, and any other move reason is an error.
                                if (!reason.matches("[0-9]+ items moved"))
                                    issues.add(new Problem(node.id, "", title, reason, reason.equals("No matching items or destination full")));
                            }
                        }
                    }
                }
                // The node keeps its full issue list for the card and inspector. Only errors of
                // visible nodes enter the overlay, while warnings reach it through their group's
                // entries below.
                if (!issues.isEmpty()) {
                    nodeProblems.put(node.id, List.copyOf(issues));
                    if (visibleNode(node)) {
                        for (Problem issue : issues) if (!issue.warning()) problems.add(issue);
                    }
                }
            }
            // Workspace layout problems apply only to the Controller's own view; a local device
            // view skips that check.
            Map<String, String> workspace = snapshot.localContext == null ? WorkspaceLayout.problemGroups(graph) : Map.of();
            // deepest groups first so children are resolved before their parents
            List<Program.Group> nested = new ArrayList<>(graph.groups);
            nested.sort(Comparator.comparingInt(this::groupDepth).reversed());
            for (Program.Group group : nested) {
                // A LinkedHashSet removes duplicate messages from members and children while
                // keeping the order they were found in.
                Set<String> issues = new LinkedHashSet<>(errorsForGroup(group));
                Set<String> warnings = new LinkedHashSet<>();
                if (workspace.containsKey(group.id)) warnings.add(workspace.get(group.id));
                for (int id : group.members) {
                    for (Problem issue : nodeProblems.getOrDefault(id, List.of())) if (issue.warning()) warnings.add(issue.reason());
                }
                // Children sit deeper than their parent, so the depth-sorted loop has already
                // filled their entries and the parent can copy them.
                for (Program.Group child : graph.groups) {
                    if (child.parentId.equals(group.id)) {
                        for (String error : groupErrors.getOrDefault(child.id, List.of())) issues.add(child.name + ": " + error);
                        for (String warning : groupWarnings.getOrDefault(child.id, List.of())) warnings.add(child.name + ": " + warning);
                    }
                }
                groupErrors.put(group.id, List.copyOf(issues));
                groupWarnings.put(group.id, List.copyOf(warnings));
                // Only groups that are shown add overlay rows. Errors are folded into one count
                // line, e.g. three errors give "3 contained errors" and one gives "1 contained
                // error", while each warning gets its own row.
                if (localGroup(group)) {
                    if (!issues.isEmpty())
                        problems.add(new Problem(-1, group.id, group.name, issues.size() + " contained error" + (issues.size() == 1 ? "" : "s"), false));
                    for (String warning : warnings) problems.add(new Problem(-1, group.id, group.name, warning, true));
                }
            }
            // Cleared only after both passes finish, so a later call returns at once until the
            // next edit or snapshot sets it again.
            validationDirty = false;
        }

        /**
         * Merges NodeGroups' structural errors, every member node's errors and each binding whose
         * value names no known device label. The label comparison ignores case, and blank values
         * and the addon:arrayId field are never checked against labels. The result is deduplicated
         * in first-seen order.
         */
        private List<String> errorsForGroup(Program.Group group) {
            List<String> issues = new ArrayList<>(NodeGroups.errors(graph, group, List.of()));
            for (int id : group.members) {
                for (Problem issue : nodeProblems.getOrDefault(id, List.of())) if (!issue.warning()) issues.add(issue.reason());
            }
            for (Program.Binding binding : group.bindings) {
                if (!binding.field.equals("addon:arrayId") && !NodeGroups.bindingValue(graph, binding).isBlank()
                        && snapshot.labels.stream().noneMatch(label -> label.equalsIgnoreCase(NodeGroups.bindingValue(graph, binding))))
                    issues.add("Missing device label: " + binding.value);
            }
            return List.copyOf(new LinkedHashSet<>(issues));
        }

        /**
         * Lets render ask for a group's errors without tracking whether validation already ran.
         */
        private List<String> errors(Program.Group box) {
            refreshProblems();
            return groupErrors.getOrDefault(box.id, List.of());
        }

        /** Scroll position inside the category submenu. */
        /** Category whose submenu is shown; empty when none is. */
        /** Row count of the inspector content, used to clamp its scroll. */
        private EditBox search, amount, menuSearch; private boolean menuOpen, programLoadOpen; private int menuX, menuY, menuGraphX, menuGraphY, menuScroll, submenuScroll; private String menuCategory=""; private String message="Select a node to edit"; private final List<String> suggestions=new ArrayList<>(); private int resultY, inspectorScroll, inspectorRows, contextNode=-1, destinationIndex; private String registryQuery=""; private String numericError=""; private String linkingPin=""; private boolean wireDragging, wireMoved; private Program.PinDirection linkingDirection=Program.PinDirection.OUT; private WireAuthoring.Origin menuWireOrigin; private List<MenuEntry> compatibleMenu; private long menuRegistryRevision=-1L, wireRegistryRevision=-1L; private final Map<String,Boolean> wireTargets=new HashMap<>(); private record MenuEntry(String id,String displayName,String category,List<String> keywords,NodeCatalog.Definition legacy,NodeDefinition provider){}
        /**
         * Captures the wire currently being dragged or held (node, pin and direction) in the form
         * WireAuthoring expects.
         */
        private WireAuthoring.Origin wireOrigin(){return new WireAuthoring.Origin(linking,linkingPin,linkingDirection);}
        /**
         * Memoises compatibility per target pin under a key such as "7:IN:flow". The whole cache
         * is cleared when NodeWorksRegistry's revision changes, because a provider change can
         * alter which types connect. renderNode calls this for every pin on every frame while a
         * wire is active.
         */
        private boolean targetCompatible(Program.Node node,EditorPin pin){long rev=NodeWorksRegistry.revision(); if(rev!=wireRegistryRevision){wireTargets.clear();wireRegistryRevision=rev;}return wireTargets.computeIfAbsent(node.id+":"+pin.direction()+":"+pin.id(),k->WireAuthoring.compatible(graph,wireOrigin(),node.id,new PortDefinition(pin.id(),pin.label(),pin.typeId(),pin.direction())));}
        /**
         * Resets all wire-drag state, including the cache, since the next wire may start from a
         * pin with a different type.
         */
        private void cancelWire(){linking=-1;linkingPin="";wireDragging=false;wireMoved=false;wireTargets.clear();}
        /**
         * The cut gesture draws a line from cutStart to cutEnd. cutWires holds each visible wire's
         * clipped screen segment, taken when the gesture began, and cutHits holds the connections
         * the line currently crosses.
         */
        private double lastMouseX,lastMouseY,wireStartX,wireStartY; private boolean cutting; private double cutStartX,cutStartY,cutEndX,cutEndY; private Set<Program.Connection> cutHits=Set.of(); private record CutWire(Program.Connection link,WireCut.Segment path){} private List<CutWire> cutWires=List.of();
        /**
         * NODE_WIDTH is in graph units and is scaled by zoom when drawn. live is the most recent
         * Live Data snapshot for the selected node.
         */
        private static final int NODE_WIDTH=160; private int variableResultY; private LiveData.Snapshot live;
        /**
         * Adds one wire's on-screen segment for cutting, keyed by connection. Derived links from
         * the legacy fields are skipped when a real connection already feeds the same input,
         * matching what legacyWire draws. Segments are clipped to the canvas rectangle, and wires
         * fully off-canvas are left out so they cannot be cut unseen.
         */
        private void appendCutWire(Map<Program.Connection,CutWire>paths,int from,String output,int to,String input,boolean derived){if(derived&&graph.connections.stream().anyMatch(c->c.to()==to&&c.input().equals(input))) return;Program.Node fromNode=graph.node(from),toNode=graph.node(to);if(fromNode==null||toNode==null||!visibleNode(fromNode)||!visibleNode(toNode))return;EditorPin a=pin(fromNode,output,Program.PinDirection.OUT),b=pin(toNode,input,Program.PinDirection.IN);if(a==null||b==null)return;Program.Connection link=new Program.Connection(from,output,to,input);WireCut.clip(new WireCut.Segment(pinX(fromNode,a),pinY(fromNode,a),pinX(toNode,b),pinY(toNode,b)),6,69,sidebar-5,height-37).ifPresent(path->paths.put(link,new CutWire(link,path)));}
        /**
         * Collects the wires that can be cut once, at the start of the gesture: real connections,
         * legacy filter edges and the side, routing and per-destination side and keep references
         * of old-style moves. A LinkedHashMap keeps one entry per connection even if two sources
         * describe the same link.
         */
        private void beginCut(double x,double y){cancelWire();cutting=true;cutStartX=cutEndX=x;cutStartY=cutEndY=y;cutHits=Set.of();LinkedHashMap<Program.Connection,CutWire>paths=new LinkedHashMap<>();for(Program.Connection c:graph.connections)appendCutWire(paths,c.from(),c.output(),c.to(),c.input(),false);for(Program.Edge e:graph.edges)appendCutWire(paths,e.filter(),"filter",e.move(),"filter",true);for(Program.Node n:graph.nodes)if(n.kind==Program.Kind.MOVE){appendCutWire(paths,n.sourceSideNode,"side",n.id,"source_side",true);appendCutWire(paths,n.routingNode,"routing",n.id,"routing",true);for(Program.Destination d:n.destinations){appendCutWire(paths,d.sideNode,"side",n.id,"dest_"+d.id+"_side",true);appendCutWire(paths,d.keepNode,"keep",n.id,"dest_"+d.id+"_keep",true);}}cutWires=List.copyOf(paths.values());message="Release to cut crossed wires · ESC to cancel";}

        /**
         * Recomputes the crossed set on every drag step from the cut line, clipped to the canvas,
         * against the segments stored by beginCut. A tolerance of 3 passed to WireCut.intersects
         * lets a near miss still count.
         */
        private void updateCut(double x, double y) {
            cutEndX = x;
            cutEndY = y;
            Optional<WireCut.Segment> line = WireCut.clip(
                    new WireCut.Segment(cutStartX, cutStartY, x, y),
                    6, 69, sidebar - 5, height - 37);
            LinkedHashSet<Program.Connection> hits = new LinkedHashSet<>();
            if (line.isPresent()) {
                for (CutWire wire : cutWires) {
                    WireCut.Segment a = line.get();
                    WireCut.Segment b = wire.path();
                    if (WireCut.intersects(a.ax(), a.ay(), a.bx(), a.by(),
                            b.ax(), b.ay(), b.bx(), b.by(), 3)) {
                        hits.add(wire.link());
                    }
                }
            }
            // An immutable copy is stored, so render and finishCut read a stable set.
            cutHits = Set.copyOf(hits);
        }

        private void cancelCut() {
            cutting = false;
            cutHits = Set.of();
            cutWires = List.of();
        }

        /**
         * Takes the final hit set before cancelCut clears it. An empty set only changes the
         * message and leaves the graph and history untouched.
         */
        private void finishCut(double x, double y) {
            updateCut(x, y);
            Set<Program.Connection> hits = cutHits;
            cancelCut();
            if (hits.isEmpty()) {
                message = "No wires crossed";
                return;
            }
            // A deep copy taken before disconnecting becomes the undo entry. historyAction stays
            // set during the change so markDirty does not wipe the undo and redo stacks it would
            // clear for an ordinary edit.
            Program before = deleteSnapshot();
            historyAction = true;
            try {
                WireCut.disconnect(graph, hits);
                markDirty();
                deleteUndo.addLast(before);
                // Undo history keeps at most 20 snapshots, dropping the oldest first.
                if (deleteUndo.size() > 20) {
                    deleteUndo.removeFirst();
                }
                deleteRedo.clear();
                // The inspector may list the wires just removed, so its widgets are rebuilt.
                init();
                message = "Cut " + hits.size() + " wire"
                        + (hits.size() == 1 ? "" : "s")
                        + " · Ctrl+Z to undo";
            } finally {
                historyAction = false;
            }
        }

        /**
         * Node id whose Live Data feed was last requested, or -1; tick compares it with the
         * current selection to start and stop feeds.
         */
        private int lastLiveSelection = -1;
        /**
         * Inspector row of the LIVE DATA heading, or -1 when the selected node has no live data
         * section.
         */
        private int liveStartRow = -1;

        /**
         * Links one face button of a block-face net to the role (SOURCE, DESTINATION, INVENTORY
         * and so on), destination id and configured side it edits.
         */
        private record FaceControl(Button button, String role, int destinationId,
                                   Program.AccessSide configured,
                                   Program.AccessSide face) {}

        /**
         * Cleared with every init(), so it holds only the face buttons of the current inspector
         * layout.
         */
        private final List<FaceControl> faceControls = new ArrayList<>();

        /**
         * Block face net shown in the inspector together with the state it was built from.
         */
        private record NetControl(BlockFaceNet net, String role, int destinationId,
                                  Program.AccessSide configured,
                                  List<Program.AccessSide> selected,
                                  boolean readOnly, String reason) {}

        /**
         * Toggles the face in the node's selected side list and then keeps the single side field
         * equal to the first entry of that list, so code reading either field sees a consistent
         * choice.
         */
        private static void select(Program.Node node, Program.AccessSide face) {
            node.sides = Program.toggleSelectedSide(
                    Program.selectedSides(node.side, node.sides), face);
            node.side = node.sides.getFirst();
        }

        /**
         * Same toggle as for a node, applied to one Move destination's side list and side field.
         */
        private static void select(Program.Destination destination, Program.AccessSide face) {
            destination.sides = Program.toggleSelectedSide(
                    Program.selectedSides(destination.side, destination.sides), face);
            destination.side = destination.sides.getFirst();
        }

        /**
         * Rebuilt by init(). updateNetControls walks these to redraw face states when Live Data
         * arrives without rebuilding widgets.
         */
        private final List<NetControl> netControls = new ArrayList<>();
        /**
         * Suggestion buttons for variable names, kept separately so each keystroke can remove and
         * replace them without a full init().
         */
        private final List<Button> variableButtons = new ArrayList<>();
        /**
         * Filled by inspectorLabel with lines already placed at their screen y, and drawn by
         * render.
         */
        private final List<InspectorText> inspectorText = new ArrayList<>();

        private record InspectorText(String text, int y) {}

        /**
         * An 8 by 8 colour thumbnail from an addon inspector, stored by inspector row so render
         * can move it with scrolling.
         */
        private record InspectorImage(int[] pixels, int row) {}

        private final List<InspectorImage> inspectorImages = new ArrayList<>();

        /**
         * Lazily built view of which nodes and groups belong to the local context. It is set to
         * null on edits and new snapshots and rebuilt on next use.
         */
        private LocalGraphIndex localIndex;

        /**
         * Decodes the opening snapshot and lays it out for the local context when one is given.
         * deviceEditBase records the fingerprint that later device edits are based on. If
         * migrating legacy items changes the graph, the editor starts dirty so the migration is
         * saved. The lock UI targets the local endpoint when present, otherwise the Controller.
         */
        GraphScreen(BlockPos pos, String json) {
            super(Component.literal("NodeWorks"));
            this.pos = pos;
            snapshot = Program.JSON.fromJson(json, Snapshot.class);
            graph = LocalEditorLayout.open(snapshot.program, snapshot.localContext);
            deviceEditBase = Net.deviceEditFingerprint(snapshot.program);
            dirty = ItemFlows.migrateLegacy(graph);
            security = new SecurityAccessUi(
                    snapshot.localEndpoint == null ? pos : snapshot.localEndpoint);
        }

        /**
         * Applies a new server snapshot, for which there are three outcomes: adopt the canonical
         * version of our own save, adopt someone else's saved change, or finish a requested
         * reload. catalogChanged and the selected node's previous problems must be computed before
         * snapshot is replaced.
         */
        void accept(String json) {
            Snapshot received = Program.JSON.fromJson(json, Snapshot.class);
            if (received == null) {
                return;
            }
            // Captured before the first branch clears awaitingCanonicalSave, so the same snapshot
            // is not also treated as a foreign change that would clear the undo history.
            boolean ownSave = awaitingCanonicalSave;
            boolean canonicalChanged = !snapshot.program.encode()
                    .equals(received.program.encode());
            boolean catalogChanged = !Program.JSON.toJson(snapshot.catalog)
                            .equals(Program.JSON.toJson(received.catalog))
                    || !Program.JSON.toJson(snapshot.catalogBlocks)
                            .equals(Program.JSON.toJson(received.catalogBlocks));
            List<Problem> previous = nodeProblems.getOrDefault(selected, List.of());
            snapshot = received;
            // After our own save the server's canonical form replaces the working graph, while
            // undo history is kept. Selections that point at nodes or groups that no longer exist
            // are dropped.
            if (awaitingCanonicalSave && !dirty && !saving) {
                graph = LocalEditorLayout.open(received.program, received.localContext);
                awaitingCanonicalSave = false;
                if (graph.node(selected) == null) {
                    selected = -1;
                }
                if (group(selectedGroup) == null) {
                    selectedGroup = "";
                }
                multiSelected.removeIf(id -> graph.node(id) == null);
                localIndex = null;
                validationDirty = true;
                runtimeStatusCurrent = true;
                init();
            }
            // Someone else changed the saved program while nothing here was unsaved or saving. The
            // working graph is replaced and undo history is cleared, because its snapshots belong
            // to the old graph.
            if (!dirty && !saving && !ownSave && !reload && canonicalChanged) {
                graph = LocalEditorLayout.open(received.program, received.localContext);
                deleteUndo.clear();
                deleteRedo.clear();
                if (graph.node(selected) == null) {
                    selected = -1;
                }
                if (group(selectedGroup) == null) {
                    selectedGroup = "";
                }
                multiSelected.removeIf(id -> graph.node(id) == null);
                init();
            }
            // The base fingerprint for device edits follows the server only while there are no
            // local edits, so a pending device edit stays tied to the program it started from.
            if (!dirty && !saving) {
                deviceEditBase = Net.deviceEditFingerprint(received.program);
            }
            localIndex = null;
            validationDirty = true;
            // Runtime status lines are trusted only when canonicalising the working graph gives
            // exactly the server's program, i.e. nothing has been edited since.
            runtimeStatusCurrent = LocalEditorLayout
                    .canonical(graph, received.program, snapshot.localContext).encode()
                    .equals(received.program.encode());
            refreshProblems();
            // The inspector is rebuilt when catalogs or the selected node's problems change. This
            // is skipped while a text field has focus, since init() would recreate the field and
            // take the user's focus away.
            if ((catalogChanged
                    || !previous.equals(nodeProblems.getOrDefault(selected, List.of())))
                    && !(getFocused() instanceof EditBox)) {
                init();
            }
            // A requested reload is finished when no expected fingerprint was set or the snapshot
            // matches it. The editor then resets to the server program as if freshly opened,
            // including clearing undo history and save flags.
            if (reload && (reloadExpectedFingerprint.isBlank()
                    || Net.fingerprint(received.program.encode())
                    .equals(reloadExpectedFingerprint))) {
                graph = LocalEditorLayout.open(snapshot.program, snapshot.localContext);
                awaitingCanonicalSave = false;
                deleteUndo.clear();
                deleteRedo.clear();
                selected = -1;
                selectedGroup = "";
                reload = false;
                reloadExpectedFingerprint = "";
                dirty = ItemFlows.migrateLegacy(graph);
                lastEditTick = ticks;
                saving = false;
                saveFailed = false;
                validationDirty = true;
                init();
            }
        }

        /**
         * A successful load of a Group or program changes the saved program on the server, so a
         * reload is requested to pull it in. Any other result is only shown as the message.
         */
        void acceptGroupResult(String result) {
            message = result;
            if (result.startsWith("Loaded Group") || result.startsWith("Loaded program")) {
                reload = true;
                reloadExpectedFingerprint = "";
                refresh();
            } else {
                init();
            }
        }

        /**
         * Results are ignored unless a save is in flight and the fingerprint matches the payload
         * sent last, so a late reply to an earlier save cannot change the current state.
         */
        void acceptSaveResult(Net.SaveResult result) {
            if (result == null || !saving
                    || !result.fingerprint().equals(sentFingerprint)) {
                return;
            }
            saving = false;
            if (!result.success()) {
                // Read before closeAfterSave is cleared, so a failed save that was meant to close
                // the editor still ends in the discard prompt.
                boolean wantedExit = closeAfterSave;
                dirty = true;
                saveFailed = true;
                closeAfterSave = false;
                reloadAfterSave = false;
                message = "Save failed: " + result.message();
                if (wantedExit) {
                    confirmDiscardAfterFailure();
                }
                return;
            }
            // Edits made while the save was in flight keep the editor dirty, because the working
            // encoding no longer equals what was sent. Only a save that matches exactly waits for
            // the canonical snapshot.
            dirty = !graph.encode().equals(sentProgram);
            awaitingCanonicalSave = !dirty;
            saveFailed = false;
            message = dirty ? "Newer changes are unsaved" : "Saved";
            // A queued Group action is sent only once the saved program equals the working one, so
            // the server acts on what the user sees.
            if (!dirty && !pendingGroupAction.isEmpty()) {
                ClientScreens.send(pos, pendingGroupAction, pendingGroupPayload);
                pendingGroupAction = "";
                pendingGroupPayload = "";
            }
            // When newer edits exist and the user wanted to close or reload, another save starts
            // at once. If it cannot start, both intentions are dropped rather than acting on
            // unsaved data.
            if (dirty && (closeAfterSave || reloadAfterSave)) {
                if (!save()) {
                    closeAfterSave = false;
                    reloadAfterSave = false;
                }
            } else if (closeAfterSave) {
                closeAfterSave = false;
                Minecraft.getInstance().setScreen(null);
            } else if (reloadAfterSave) {
                reloadAfterSave = false;
                reload = true;
                reloadExpectedFingerprint = "";
                refresh();
            }
        }

        /**
         * Live Trace batches are ignored while debugging is off. The first batch after enabling
         * only sets the cursor to the latest sequence, so old history is not replayed as fresh
         * pulses.
         */
        void acceptTrace(String json) {
            if (!debugOn) {
                return;
            }
            LiveTrace.Batch batch = Program.JSON.fromJson(json, LiveTrace.Batch.class);
            if (batch == null) {
                return;
            }
            if (tracePriming) {
                traceCursor = batch.latestSequence();
                tracePriming = false;
                return;
            }
            // A gap between the cursor and the first event marks the trace as truncated. For
            // example, a cursor of 40 and a first event of 45 means events 41 to 44 were never
            // received.
            if (!batch.events().isEmpty()
                    && batch.events().getFirst().sequence()
                    > traceCursor + 1) {
                traceTruncated = true;
            }
            long now = System.currentTimeMillis();
            for (LiveTrace.Event event : batch.events()) {
                // Events at or below the cursor were already shown and are skipped. The queue
                // keeps at most 96 pulses, oldest dropped first.
                if (event.sequence() > traceCursor) {
                    tracePulses.addLast(new TracePulse(event, now));
                    while (tracePulses.size() > 96) {
                        tracePulses.removeFirst();
                    }
                }
            }
            traceCursor = Math.max(traceCursor, batch.latestSequence());
        }

        /**
         * Live Data is accepted only for the node still selected and only when its kind matches,
         * so a reply for an earlier selection or a retyped node is dropped.
         */
        void acceptLive(String json) {
            LiveData.Snapshot received = Program.JSON.fromJson(
                    json, LiveData.Snapshot.class);
            Program.Node local = graph.node(selected);
            if (received == null || local == null
                    || received.nodeId() != selected
                    || !received.kind().equals(local.kind.name())) {
                return;
            }
            live = received;
            // Resizes the inspector's row count to the heading plus one row per live line, so
            // scrolling reaches the new rows.
            if (liveStartRow >= 0) {
                inspectorRows = liveStartRow + 1 + live.rows().size();
            }
            updateNetControls();
        }

        /**
         * openingInspector tells removed(), which runs when this screen is replaced, not to save
         * or notify the server, because the editor comes back after the prompt. The flag also
         * stops a second prompt from stacking.
         */
        private void confirmDiscardAfterFailure() {
            if (openingInspector) {
                return;
            }
            openingInspector = true;
            Minecraft.getInstance().setScreen(new ConfirmScreen(discard -> {
                // The editor is shown again before the flag is cleared, so its removed() during
                // this swap still sees the prompt in progress.
                Minecraft.getInstance().setScreen(this);
                openingInspector = false;
                if (discard) {
                    dirty = false;
                    saving = false;
                    saveFailed = false;
                    closeAfterSave = false;
                    reloadAfterSave = false;
                    Minecraft.getInstance().setScreen(null);
                } else {
                    init();
                }
            }, Component.literal("Leave NodeWorks without saving?"),
                    Component.literal("The saved Controller graph remains unchanged. "
                            + "Unsaved editor changes will be lost.")));
        }

        /**
         * Read-only viewers close without saving. After a failed save the user chooses whether to
         * discard. With unsaved edits a save starts and acceptSaveResult closes the screen on
         * success, while a save that cannot start leads to the discard prompt.
         */
        @Override
        public void onClose() {
            if (!security.editable()) {
                dirty = false;
                super.onClose();
                return;
            }
            cancelCut();
            if (saveFailed && !saving) {
                confirmDiscardAfterFailure();
            } else if (!dirty && !saving) {
                super.onClose();
            } else {
                closeAfterSave = true;
                if (!saving && !save()) {
                    closeAfterSave = false;
                    confirmDiscardAfterFailure();
                }
            }
        }

        @Override
        public void removed() {
            cancelCut();
            if (openingInspector) {
                return;
            }
            if (dirty && security.editable() && !save()
                    && Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(
                        Component.literal("NodeWorks graph was not saved: " + message),
                        false);
            }
            super.removed();
            send(pos, "editor_close", "");
            if (debugOn) {
                send(pos, "trace_stop", "");
            }
            lastLiveSelection = -1;
            live = null;
        }

        /**
         * Asks the server to resend the editor snapshot, which returns through receive() to
         * accept().
         */
        private void refresh() {
            send(pos, "refresh", "");
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void renderBackground(GuiGraphics g, int x, int y, float dt) {}

        /**
         * Rebuilds every widget. The toolbar comes first, then exactly one inspector: status,
         * program loader, selected group or selected node. Inspector widgets are laid out row by
         * row through inspectorY's counter, so inspectorRows ends as the total row count used to
         * clamp scrolling. Groups are refit to their members unless a drag is in progress.
         */
        protected void init() {
            if (drag < 0 && dragGroup.isEmpty()) fitEditorGroups();
            cancelCut();
            clearWidgets();
            variableButtons.clear();
            faceControls.clear();
            netControls.clear();
            amount = null;
            numericError = "";
            // The inspector sidebar starts 201 pixels from the right edge but never left of x =
            // 180, so narrow windows still keep a canvas.
            sidebar = Math.max(180, width - 201);
            closeMenu();
            addRenderableWidget(button("Save", 7, 27, 44, this::save));
            // Reloading with unsaved edits saves first and reloads from acceptSaveResult.
            // Otherwise the server is asked for a fresh copy straight away.
            addRenderableWidget(button("Reload", 54, 27, 49, () -> {
                if (dirty || saving) {
                    reloadAfterSave = true;
                    if (!saving && !save()) reloadAfterSave = false;
                } else {
                    reload = true;
                    reloadExpectedFingerprint = "";
                    refresh();
                }
            }));
            // Run/Pause only takes effect by saving. If the save cannot start, the flag is flipped
            // back so the button keeps matching the saved state.
            addRenderableWidget(button(graph.enabled ? "Pause" : "Run", 106, 27, 44, () -> {
                graph.enabled = !graph.enabled;
                if (save()) init(); else graph.enabled = !graph.enabled;
            }));
            // A single run is requested only after a save has started, so it runs the program the
            // user sees.
            addRenderableWidget(button("Run once", 153, 27, 60, () -> { if (save()) send(pos, "step", ""); }));
            addRenderableWidget(button(graph.snapToGrid ? "Snap: ON" : "Snap: OFF", 216, 27, 78, () -> {
                graph.snapToGrid = !graph.snapToGrid;
                // Turning snap on moves every node to the nearest 16-unit grid point at once.
                if (graph.snapToGrid) graph.nodes.forEach(node -> { node.x = snap(node.x); node.y = snap(node.y); });
                markDirty();
                message = "Snap to grid " + (graph.snapToGrid ? "enabled" : "disabled") + "; Save to persist";
                init();
            }));
            // Zoom buttons anchor on the middle of the canvas, so the graph zooms around the view
            // centre.
            addRenderableWidget(button("-", 300, 27, 20, () -> changeZoom(-5, (7 + sidebar) / 2.0, (70 + height - 36) / 2.0)));
            zoomReset = addRenderableWidget(button(zoomPercent + "%", 323, 27, 48, () -> {
                changeZoom(100 - zoomPercent, (7 + sidebar) / 2.0, (70 + height - 36) / 2.0);
            }));
            addRenderableWidget(button("+", 374, 27, 20, () -> changeZoom(5, (7 + sidebar) / 2.0, (70 + height - 36) / 2.0)));
            addRenderableWidget(button(debugOn ? "Debug: ON" : "Debug: OFF", 399, 27, 91, this::toggleDebug));
            addRenderableWidget(button("Group selection", 7, 48, 110, this::groupSelection));
            addRenderableWidget(button("Empty Group", 120, 48, 90, this::emptyGroup));
            addRenderableWidget(button("Load Program", 214, 48, 90, () -> { programLoadOpen = !programLoadOpen; selected = -1; selectedGroup = ""; inspectorScroll = 0; init(); }));
            // Shown only for editors opened from a device. It reports whether the Controller's
            // canonical graph or a device's local context is being edited.
            if (snapshot.localEndpoint != null) addRenderableWidget(button("LOCAL VIEW", 308, 48, 82, () -> message = snapshot.localContext == null ? "Editing the Controller's canonical graph from this device" : snapshot.localContext.name() + " | " + snapshot.localContext.status()));
            // Recreate defaults only appears when some device groups or machine nodes were
            // suppressed and the window is wide enough for it.
            if (width > 560 && (!graph.suppressedDeviceGroups.isEmpty() || !graph.suppressedMachineNodes.isEmpty())) addRenderableWidget(button("Recreate defaults", 400, 48, 145, this::restoreMachineDefaults));
            // The toolbar Undo and Redo need more width; narrower windows rely on the keyboard and
            // the group inspector's buttons.
            if (width > 690) {
                addRenderableWidget(button("Undo", 495, 27, 50, () -> deleteHistory(false)));
                addRenderableWidget(button("Redo", 548, 27, 50, () -> deleteHistory(true)));
            }
            addRenderableWidget(button(statusOpen ? "Close status" : "Status", width - 90, 24, 83, () -> { statusOpen = !statusOpen; statusScroll = 0; init(); if (statusOpen) refresh(); }));
            search = null;
            amount = null;
            suggestions.clear();
            // With the status panel open no inspector is built, so the earlier text fields are
            // cleared to avoid stale references.
            if (statusOpen) return;

            inspectorText.clear();
            inspectorImages.clear();
            inspectorRows = 0;
            liveStartRow = -1;
            // The program loader replaces the inspector and lists library entries before drive
            // entries; importing either one creates a new Group.
            if (programLoadOpen) {
                inspectorLabel("Creates a new Group");
                inspectorLabel("Keeps existing nodes");
                inspectorButton("Close", () -> { programLoadOpen = false; init(); });
                if (snapshot.libraryGroups.isEmpty() && snapshot.driveGroups.isEmpty()) inspectorLabel("No saved programs available");
                for (NodeGroupLibrary.Entry entry : snapshot.libraryGroups) inspectorButton("Library: " + entry.name(), () -> importProgram(entry, false));
                for (NodeGroupLibrary.Entry entry : snapshot.driveGroups) inspectorButton("Drive: " + entry.name(), () -> importProgram(entry, true));
                return;
            }
            Program.Group chosenGroup = group(selectedGroup);
            if (chosenGroup != null) {
                initGroupInspector(chosenGroup);
                return;
            }
            // With no node selected the inspector stays empty apart from the toolbar.
            Program.Node node = graph.node(selected);
            if (node == null) return;
            refreshProblems();
            // Each node problem is listed first, labelled ERROR or WARNING, which render colours
            // by those prefixes.
            for (Problem issue : nodeProblems.getOrDefault(node.id, List.of())) {
                inspectorLabel((issue.warning() ? "WARNING: " : "ERROR: ") + issue.reason());
            }
            if (node.kind == Program.Kind.MOVE || node.kind == Program.Kind.MOVE_RESOURCE) {
                amountBindingHelp(node);
            }
            inspectorButton(node.systemDeviceKey.isEmpty() ? "Delete node" : "Force Delete Machine Node", () -> confirmNodeDeletion(Set.of(node.id)));
            // Addon nodes (with a typeId) get the provider inspector before any kind checks, since
            // their kind is null.
            if (node.typeId != null && !node.typeId.isBlank()) initAddonInspector(node);
            else if (node.kind == Program.Kind.MOVE_RESOURCE) initResourceInspector(node);
            else if (node.kind == Program.Kind.RESOURCE_INPUT || node.kind == Program.Kind.RESOURCE_OUTPUT) {
                inspectorButton("Label: " + endpointLabel(node.inventoryLabel), () -> { node.inventoryLabel = nextEndpointLabel(node.inventoryLabel); changed(); });
                inspectorLabel("Resource: " + node.resourceFamily);
                inspectorLabel("Provider ID (optional)");
                inspectorEdit(node.resourceProviderId, "Provider ID", value -> { node.resourceProviderId = value; markDirty(); });
                // Cycling the side collapses any multi-face selection to the single next face.
                inspectorButton("Side: " + node.side, () -> { node.sides = List.of(cycle(node.side, Program.AccessSide.values())); node.side = node.sides.getFirst(); changed(); });
                pipelineFaceControl(node, node.kind == Program.Kind.RESOURCE_INPUT ? "SOURCE" : "DESTINATION");
            } else if (node.kind == Program.Kind.RESOURCE_FILTER) {
                inspectorButton("Filter: " + node.resourceFilter, () -> {
                    // Fluids offer one more filter mode, TAG, than other resource families.
                    String[] values = node.resourceFamily == ResourceFamily.FLUID ? new String[] {"ALL", "EXACT", "TAG", "MOD", "LIST"} : new String[] {"ALL", "EXACT", "MOD", "LIST"};
                    // indexOf gives -1 for an unknown value, so the cycle restarts at the first
                    // entry. For example, with five values, "LIST" at index 4 wraps to "ALL".
                    int index = java.util.Arrays.asList(values).indexOf(node.resourceFilter); node.resourceFilter = values[(index + 1) % values.length]; changed();
                });
                inspectorLabel("Resource ID / mod namespace");
                inspectorEdit(node.resourceId, "Resource ID", value -> { node.resourceId = value; markDirty(); });
                inspectorLabel("List: comma-separated resource IDs");
                inspectorEdit(String.join(",", node.items), "Resource list", value -> {
                    // The list text is split on commas, trimmed and emptied of blanks, and capped
                    // at 64 entries.
                    node.items = new ArrayList<>(java.util.Arrays.stream(value.split(",")).map(String::trim).filter(string -> !string.isEmpty()).limit(64).toList());
                    markDirty();
                });
            } else if (node.kind == Program.Kind.RESOURCE_RESERVE || node.kind == Program.Kind.RESOURCE_STOCK) {
                inspectorLabel(node.kind == Program.Kind.RESOURCE_RESERVE ? "Reserve in source" : "Stock target in destination");
                // Only targets from 0 to 1,000,000 are stored. Anything else leaves the node
                // unchanged and sets numericError, which also blocks save() until corrected.
                inspectorEdit(Integer.toString(node.keep), "Target", value -> { try { int target = Integer.parseInt(value); if (target < 0 || target > 1_000_000) throw new NumberFormatException(); node.keep = target; numericError = ""; markDirty(); } catch (NumberFormatException exception) { numericError = "Target must be 0..1000000"; message = numericError; }});
            } else if (node.kind == Program.Kind.RESOURCE_QUERY) {
                inspectorButton("Label: " + endpointLabel(node.inventoryLabel), () -> { node.inventoryLabel = nextEndpointLabel(node.inventoryLabel); changed(); });
                inspectorButton("Side: " + node.side, () -> { node.side = cycle(node.side, Program.AccessSide.values()); changed(); });
                inspectorButton("Query: " + node.resourceFilter, () -> {
                    String[] values = {"STORED", "CAPACITY", "FREE_SPACE"}; int index = java.util.Arrays.asList(values).indexOf(node.resourceFilter); node.resourceFilter = values[(index + 1) % values.length]; changed();
                });
            } else if (node.kind == Program.Kind.REDSTONE_INPUT || node.kind == Program.Kind.REDSTONE_OUTPUT) {
                inspectorButton("Label: " + endpointLabel(node.inventoryLabel), () -> { node.inventoryLabel = nextEndpointLabel(node.inventoryLabel); changed(); });
                inspectorButton("Side: " + node.side, () -> { node.sides = List.of(cycle(node.side, Program.AccessSide.values())); node.side = node.sides.getFirst(); changed(); });
                pipelineFaceControl(node, node.kind == Program.Kind.REDSTONE_INPUT ? "SIGNAL INPUT" : "SIGNAL OUTPUT");
                if (node.kind == Program.Kind.REDSTONE_OUTPUT) {
                    inspectorLabel("Default strength 0..15");
                    inspectorEdit(Long.toString(node.numberValue), "Strength", value -> {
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
                    // Pulse length must be between 1 and 72,000 ticks; other input only changes
                    // the message and leaves the node as it was.
                    inspectorEdit(Integer.toString(node.pulseTicks), "Pulse ticks", value -> {
                        try { int pulse = Integer.parseInt(value); if (pulse < 1 || pulse > 72_000) throw new NumberFormatException(); node.pulseTicks = pulse; markDirty(); }
                        catch (NumberFormatException exception) { message = "Pulse must be 1..72000 ticks"; }
                    });
                }
            } else if (node.kind == Program.Kind.MOVE) {
                // Pipeline moves use the flow-chain inspector. The block below is the older
                // label-based move layout.
                if (node.pipeline) {
                    initPipelineMoveInspector(node);
                } else {
                // A legacy move must have at least one destination; its first one is created from
                // the old single "to" label.
                if (node.destinations.isEmpty()) node.destinations.add(new Program.Destination(0, node.to));
                var sourceBinding = graph.sourceEndpoint(node);
                // When Input 1 is wired, the source comes from the connected Inventory Input, so
                // the button only points the user there instead of cycling labels.
                inspectorButton(sourceBinding.connected() ? "From: Inventory Input #" + sourceBinding.providerNode() : "From: " + chosen(node.from), () -> {
                    if (sourceBinding.connected()) message = "Edit Inventory Input #" + sourceBinding.providerNode();
                    else { node.from = nextLabel(node.from); changed(); }
                });
                sideControl(node, "SOURCE", -1, "source_side", node.sourceSideNode, "Source side: ", node.side, value -> node.side = value);
                if (sourceBinding.connected()) inspectorLabel("Source Side node is inactive while Input 1 is wired.");
                else inspectorButton("Source Side node: " + association(node.sourceSideNode), () -> { graph.disconnect(node.id, "source_side"); node.sourceSideNode = nextAssociation(node.sourceSideNode, kind -> kind == Program.Kind.SIDE); changed(); });
                inspectorButton("Add Input", () -> addSourcePort(node));
                // Input 1 (port 0) falls back to the move's own source label, while later inputs
                // must be wired. Only inputs after the first can be removed.
                for (int port = 0; port < node.sourcePorts.size(); port++) { final int slot = node.sourcePorts.get(port); final var link = graph.input(node.id, "source_" + slot); inspectorLabel("Input " + (port + 1) + ": " + (link == null ? (port == 0 ? "local " + chosen(node.from) : "not connected") : association(link.from()))); if (port > 0) inspectorButton("Remove Input " + (port + 1), () -> removeSourcePort(node, slot)); }
                inspectorLabel("Amount: All or 1..1000000");
                var amountLink=graph.input(node.id,"amount"); if(amountLink!=null)inspectorLabel("Amount controlled by "+MoveAmountBindings.sourceLabel(graph,node));
                // "All" is stored as -1, and explicit amounts must be between 1 and 1,000,000. A
                // bad value sets numericError, which save() refuses to send.
                amount=inspectorEdit(node.amount==-1?"All":Integer.toString(node.amount),"Move amount",value->{try{int number=value.equalsIgnoreCase("all")?-1:Integer.parseInt(value); if(number!=-1&&(number<1||number>1_000_000))throw new NumberFormatException(); node.amount=number; markDirty(); numericError=""; message="Amount updated";}catch(NumberFormatException e){numericError="Amount must be All or 1..1000000"; message=numericError;}});
                // When a pin supplies the amount, the field is shown but cannot be typed into.
                if(amount!=null&&amountLink!=null)amount.setEditable(false);
                inspectorButton("Routing: " + association(node.routingNode), () -> { graph.disconnect(node.id, "routing"); node.routingNode = nextAssociation(node.routingNode, Program::isRouting); changed(); });
                inspectorButton("Disconnect filter", () -> { disconnectInput(node, "filter"); changed(); });
                inspectorButton("Add Destination", () -> addDestination(node));
                for (int index = 0; index < node.destinations.size(); index++) {
                    final int destinationIndexValue = index; final Program.Destination destination = node.destinations.get(index);
                    // Marks which destination the node's right-click menu removes; the chosen one
                    // gets an asterisk.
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
                    if (index > 0) inspectorButton("Move destination up", () -> { java.util.Collections.swap(node.destinations, destinationIndexValue, destinationIndexValue - 1); node.to = node.destinations.getFirst().label; changed(); });
                    inspectorButton("Remove destination " + (index + 1), () -> removeDestination(node, destinationIndexValue));
                }
                }
            } else if (node.kind == Program.Kind.INVENTORY_INPUT || node.kind == Program.Kind.INVENTORY_OUTPUT) {
                inspectorButton("Label: " + endpointLabel(node.inventoryLabel), () -> { node.inventoryLabel = nextEndpointLabel(node.inventoryLabel); changed(); });
                inspectorButton("Sides: " + Program.selectedSides(node.side, node.sides), () -> { node.sides = List.of(cycle(node.side, Program.AccessSide.values())); node.side = node.sides.getFirst(); changed(); });
                // The face net is placed at the current row and takes six rows (36 px cells). It
                // is built even when off-screen so row counts stay right, but only visible buttons
                // become widgets.
                int top = 104 + (inspectorRows - inspectorScroll) * 21;
                inspectorRows += 6;
                BlockFaceNet net = new BlockFaceNet(sidebar + 7, top, 36, "INVENTORY", face -> { select(node, face); changed(); });
                netControls.add(new NetControl(net, "INVENTORY", -1, node.side, Program.selectedSides(node.side, node.sides), false, ""));
                updateNetControl(netControls.getLast());
                // Buttons that would overlap the footer are not added, and faceControls records
                // only the added ones.
                for (BlockFaceNet.FaceButton control : net.buttons()) if (inspectorVisible(control.getY()) && control.getY() + control.getHeight() < height - 39) { addRenderableWidget(control); faceControls.add(new FaceControl(control, "INVENTORY", -1, node.side, control.face())); }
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
                // Each routing kind gets a one-line description; the default covers SPLIT_EVENLY.
                String text = switch (node.kind) { case FIRST_OUTPUT -> "Only the first active output."; case FIRST_AVAILABLE -> "Lock first viable output per run."; case PRIORITY -> "Fill in order, then spill over."; case ROUND_ROBIN -> "Rotate across destinations."; default -> "Share across destinations."; };
                inspectorLabel(text);
                inspectorButton("Add Output", () -> addRouteOutput(node));
                inspectorButton("Remove Output", () -> removeRouteOutput(node));
                inspectorLabel("Connect Move through this policy to outputs.");
            } else if (node.kind == Program.Kind.ALL) {
                inspectorLabel("Matches every item.");
            } else if (Program.isFilter(node.kind)) {
                inspectorLabel("Find " + (node.kind == Program.Kind.TAG ? "item tag" : node.kind == Program.Kind.MOD ? "mod namespace" : "item"));
                // The search field feeds updateSuggestions on every keystroke. Five rows below it
                // are reserved at resultY for suggestions drawn and clicked directly in render and
                // mouseClicked.
                search = inspectorEdit(registryQuery, "Search registry", value -> { registryQuery = value; updateSuggestions(node, value); });
                updateSuggestions(node, registryQuery);
                resultY = 104 + (inspectorRows - inspectorScroll) * 21; inspectorRows += 5;
                if (node.kind == Program.Kind.LIST) {
                    inspectorLabel("LIST: " + node.items.size() + " / 64 (click removes)");
                    for (String item : new ArrayList<>(node.items)) inspectorButton("- " + item, () -> { node.items.remove(item); changed(); });
                } else inspectorLabel("Selected: " + node.value);
            } else initLogicInspector(node);
            // Every connected input pin gets a disconnect button, after the kind-specific
            // controls.
            java.util.List<EditorPin> pins = allPins(node);
            if (!pins.isEmpty()) inspectorLabel("PIN CONNECTIONS");
            for (EditorPin pin : pins) if (pin.direction() == Program.PinDirection.IN) {
                var existing = graph.connections.stream().filter(c -> c.to() == node.id && c.input().equals(pin.id())).findFirst();
                if (existing.isPresent()) inspectorButton("Disconnect " + pin.label() + " (#" + existing.get().from() + ")", () -> { disconnectInput(node, pin.id()); changed(); });
            }
            // Live Data reserves a heading row plus either the current live lines or one
            // placeholder line.
            if (LiveData.supports(node.kind)) { liveStartRow = inspectorRows; inspectorRows += 1 + (live != null && live.nodeId() == selected ? live.rows().size() : 1); }
        }
        /**
         * Lists resource-move inputs and outputs as plain rows with add and remove buttons.
         * Routing is a property of the node here, not a separate node.
         */
        private void initResourceInspector(Program.Node move) {
            inspectorLabel("━━━━ INPUTS ━━━━");
            for (int i = 0; i < move.sourcePorts.size(); i++) {
                int port = move.sourcePorts.get(i);
                Program.Connection link = graph.input(move.id, "source_" + port);
                inspectorLabel("INPUT " + (i + 1) + ": " + (link == null ? "None" : "Node #" + link.from()));
                if (i > 0) inspectorButton("Remove Input " + (i + 1), () -> removeSourcePort(move, port));
            }
            inspectorButton("Add Input", () -> addSourcePort(move));
            inspectorLabel("━━━━ MOVE SETTINGS ━━━━");
            Program.Connection amountLink = graph.input(move.id, "amount");
            if (amountLink != null) inspectorLabel("Amount: Controlled by " + MoveAmountBindings.sourceLabel(graph, move));
            // A negative amount is shown as "All"; input follows the same rules as the item move
            // amount.
            amount = inspectorEdit(move.amount < 0 ? "All" : Integer.toString(move.amount), "Move amount", v -> {
                try { int a = v.equalsIgnoreCase("all") ? -1 : Integer.parseInt(v); if (a != -1 && (a < 1 || a > 1_000_000)) throw new NumberFormatException(); move.amount = a; numericError = ""; markDirty(); }
                catch (NumberFormatException e) { numericError = "Amount must be All or 1..1000000"; message = numericError; }
            });
            if (amount != null && amountLink != null) amount.setEditable(false);
            inspectorButton("Routing: " + routingName(move.routingPolicy), () -> { move.routingPolicy = nextRouting(move.routingPolicy); changed(); });


            inspectorLabel("━━━━ OUTPUTS ━━━━");
            for (int i = 0; i < move.destinations.size(); i++) {
                int index = i;
                inspectorLabel("OUTPUT " + (i + 1));
                inspectorButton("Remove Output " + (i + 1), () -> removeDestination(move, index));
            }
            inspectorButton("Add Output", () -> addDestination(move));
        }

        /**
         * Builds the pipeline move inspector from ItemFlows' resolved plan. If the chains cannot
         * be resolved, only the error is shown, since the remaining rows depend on the plan.
         */
        private void initPipelineMoveInspector(Program.Node move) {
            ItemFlows.Plan plan;
            try { plan = ItemFlows.resolve(graph, move); }
            catch (IllegalArgumentException error) { inspectorLabel("Pipeline: " + error.getMessage()); return; }
            inspectorLabel("━━━━ INPUTS ━━━━");
            for (int i = 0; i < move.sourcePorts.size(); i++) {
                int port = move.sourcePorts.get(i); int number = i + 1;
                // Finds the resolved chain for this input port, or null when nothing is wired to
                // it yet.
                ItemFlows.Source chain = plan.sources().stream().filter(source -> source.port() == port).findFirst().orElse(null);
                inspectorLabel("INPUT " + number);
                Program.Node endpoint = chain == null ? null : graph.node(chain.endpoint().providerNode());
                // Clicking creates an Inventory Input on this port when none exists and then
                // cycles its label, so one click both creates and configures the endpoint.
                inspectorButton("Source: " + (endpoint == null ? "None" : endpointLabel(endpoint.inventoryLabel)), () -> {
                    Program.Node input = ensureInputEndpoint(move, port); input.inventoryLabel = nextEndpointLabel(input.inventoryLabel); changed();
                });
                if (endpoint != null) {
                    inspectorButton("Sides: " + Program.selectedSides(endpoint.side, endpoint.sides),
                            () -> { endpoint.sides = List.of(cycle(endpoint.side, Program.AccessSide.values())); endpoint.side = endpoint.sides.getFirst(); changed(); });
                    pipelineFaceControl(endpoint, "SOURCE");
                    inspectorButton("Edit Inventory Input #" + endpoint.id, () -> { selected = endpoint.id; inspectorScroll = 0; init(); });
                }
                inspectorLabel("Path: " + (chain == null ? "not connected" : pathSummary(chain.path())));
                Program.Node filter = chain != null && !chain.filters().isEmpty() ? chain.filters().getFirst() : null;
                // With no filter, one is inserted as ALL. Otherwise the kind cycles through the
                // five item filters and the value and item list are cleared, because they do not
                // carry over between kinds.
                inspectorButton(filter == null ? "Filter: None (add All)" : "Filter: " + filter.kind + " #" + filter.id, () -> {
                    if (filter == null) insertInputModifier(move, port, Program.Kind.ALL);
                    else {
                        Program.Kind[] kinds = {Program.Kind.ALL, Program.Kind.EXACT, Program.Kind.TAG, Program.Kind.MOD, Program.Kind.LIST};
                        filter.kind = kinds[(java.util.Arrays.asList(kinds).indexOf(filter.kind)+1)%kinds.length]; filter.value = ""; filter.items.clear(); changed();
                    }
                });
                if (filter != null) inspectorButton("Edit Filter #" + filter.id, () -> { selected = filter.id; inspectorScroll = 0; init(); });
                Program.Node reserve = chain != null && !chain.reserves().isEmpty() ? chain.reserves().getFirst() : null;
                // The first reserve in the chain is edited inline, and a missing one can be
                // inserted into the chain.
                if (reserve == null) inspectorButton("Add Reserve", () -> insertInputModifier(move, port, Program.Kind.RESERVE));
                else {
                    inspectorLabel("Reserve #" + reserve.id + " in source");
                    inspectorEdit(Integer.toString(reserve.keep), "Reserve Input " + number, v -> { try { int keep = Integer.parseInt(v); if (keep < 0 || keep > 1_000_000) throw new NumberFormatException(); reserve.keep = keep; numericError = ""; markDirty(); } catch (NumberFormatException e) { numericError = "Reserve must be 0..1000000"; message = numericError; } });
                    inspectorButton("Reserve mode: " + reserve.keepMode, () -> { reserve.keepMode = cycle(reserve.keepMode, Program.KeepMode.values()); changed(); });
                }
                if (i > 0) inspectorButton("Remove Input " + number, () -> removeSourcePort(move, port));
            }
            inspectorButton("Add Input", () -> addSourcePort(move));

            inspectorLabel("━━━━ MOVE SETTINGS ━━━━");
            inspectorLabel("Execution: " + (graph.input(move.id, "exec") == null ? "Periodic / Run once" : "Exec connected"));
            inspectorLabel("Last moved: " + (live != null && live.nodeId() == move.id ? live.summary() : "select to request Live Data"));
            inspectorLabel("Amount: All or 1..1000000 total items");
            Program.Connection amountLink = graph.input(move.id, "amount");
            if (amountLink != null) inspectorLabel("Amount: Controlled by " + MoveAmountBindings.sourceLabel(graph, move));
            amount = inspectorEdit(move.amount == -1 ? "All" : Integer.toString(move.amount), "Move amount", v -> {
                try { int value = v.equalsIgnoreCase("all") ? -1 : Integer.parseInt(v); if (value != -1 && (value < 1 || value > 1_000_000)) throw new NumberFormatException(); move.amount = value; markDirty(); numericError = ""; }
                catch (NumberFormatException e) { numericError = "Amount must be All or 1..1000000"; message = numericError; }
            });
            if (amount != null && amountLink != null) amount.setEditable(false);



            // A routing node on any output path takes over the policy. The button then jumps to
            // that node instead of cycling the move's own setting.
            Program.Node routingControl = routingController(move);
            if (routingControl == null) inspectorButton("Routing: " + routingName(move.routingPolicy), () -> {
                move.routingPolicy = nextRouting(move.routingPolicy); changed();
            });
            else inspectorButton("Routing: Controlled by " + routingName(routingControl.kind) + " #" + routingControl.id, () -> {
                selected = routingControl.id; inspectorScroll = 0; init();
            });

            inspectorLabel("━━━━ OUTPUTS ━━━━");
            for (int i = 0; i < move.destinations.size(); i++) {
                int index = i; Program.Destination output = move.destinations.get(i);
                // All resolved target paths for this output id; there may be several when a
                // routing node splits it.
                List<ItemFlows.Target> paths = plan.targets().stream().filter(target -> target.output() == output.id).toList();
                inspectorLabel("OUTPUT " + (i + 1));
                // An output with no path gets a button that creates an Inventory Output wired to
                // this destination.
                if (paths.isEmpty()) inspectorButton("Destination: None", () -> { ensureOutputEndpoint(move, output.id); changed(); });
                for (ItemFlows.Target path : paths) {
                    Program.Node endpoint = graph.node(path.endpoint().providerNode());
                    inspectorButton("Destination: " + endpointLabel(endpoint.inventoryLabel), () -> { endpoint.inventoryLabel = nextEndpointLabel(endpoint.inventoryLabel); changed(); });
                    inspectorButton("Sides: " + Program.selectedSides(endpoint.side, endpoint.sides),
                            () -> { endpoint.sides = List.of(cycle(endpoint.side, Program.AccessSide.values())); endpoint.side = endpoint.sides.getFirst(); changed(); });
                    pipelineFaceControl(endpoint, "DESTINATION");
                    inspectorLabel(ItemFlows.isNone(endpoint.inventoryLabel) ? "Disabled / Unassigned" : "Path: " + pathSummary(path.path()));
                    inspectorButton("Edit Inventory Output #" + endpoint.id, () -> { selected = endpoint.id; inspectorScroll = 0; init(); });
                    if (path.stock() == null) inspectorButton("Add Stock Target", () -> insertStock(path, endpoint));
                    else {
                        Program.Node stock = path.stock(); inspectorLabel("Stock Target #" + stock.id);
                        inspectorEdit(Integer.toString(stock.keep), "Stock Output " + (index + 1), v -> { try { int keep = Integer.parseInt(v); if (keep < 0 || keep > 1_000_000) throw new NumberFormatException(); stock.keep = keep; numericError = ""; markDirty(); } catch (NumberFormatException e) { numericError = "Stock Target must be 0..1000000"; message = numericError; } });
                        inspectorButton("Stock mode: " + stock.keepMode, () -> { stock.keepMode = cycle(stock.keepMode, Program.KeepMode.values()); changed(); });
                    }
                }
                // Finds the first routing node lying on any of this output's paths, if one exists.
                Program.Node route = paths.stream().filter(path -> path.routing() != null)
                        .map(path -> path.path().stream().map(graph::node).filter(node -> node != null && Program.isRouting(node.kind)).findFirst().orElse(null))
                        .filter(Objects::nonNull).findFirst().orElse(null);
                if (route == null) inspectorButton("Add Routing", () -> insertRouting(move, output.id));
                else { inspectorButton("Routing: " + route.kind + " #" + route.id, () -> { Program.Kind[] policies = {Program.Kind.ROUND_ROBIN, Program.Kind.PRIORITY, Program.Kind.SPLIT_EVENLY}; route.kind = policies[(java.util.Arrays.asList(policies).indexOf(route.kind)+1)%policies.length]; changed(); }); inspectorButton("Edit Routing #" + route.id, () -> { selected = route.id; inspectorScroll = 0; init(); }); }
                inspectorButton("Remove Output " + (i + 1), () -> removeDestination(move, index));
            }
            inspectorButton("Add Output", () -> addDestination(move));
        }
        /**
         * Renders a path of node ids as readable hops, e.g. [3, 8] becomes "INVENTORY INPUT #3 →
         * RESERVE #8". Ids with no node are left out.
         */
        private String pathSummary(List<Integer> path) { return path.stream().map(graph::node).filter(Objects::nonNull).map(node -> node.kind.name().replace('_', ' ') + " #" + node.id).collect(java.util.stream.Collectors.joining(" → ")); }
        /**
         * Cycles through the five routing kinds. An unknown or null value gives index -1 and so
         * starts at FIRST_OUTPUT; PRIORITY is followed by ROUND_ROBIN.
         */
        private Program.Kind nextRouting(Program.Kind current) { Program.Kind[] choices = {Program.Kind.FIRST_OUTPUT, Program.Kind.PRIORITY, Program.Kind.ROUND_ROBIN, Program.Kind.SPLIT_EVENLY, Program.Kind.FIRST_AVAILABLE}; return choices[(java.util.Arrays.asList(choices).indexOf(current)+1)%choices.length]; }
        /**
         * A null kind and any kind not listed are shown as "Priority".
         */
        private String routingName(Program.Kind kind) { if (kind == null) return "Priority"; return switch (kind) { case FIRST_OUTPUT -> "First Output"; case FIRST_AVAILABLE -> "First Available"; case ROUND_ROBIN -> "Round Robin"; case SPLIT_EVENLY -> "Split Evenly"; default -> "Priority"; }; }
        /**
         * For legacy moves the routing pin's source wins over the stored routingNode. For pipeline
         * moves it is the first routing node on any resolved target path, or null when none exists
         * or the plan cannot be resolved.
         */
        private Program.Node routingController(Program.Node move) {
            if (!move.pipeline) { Program.Connection link = graph.input(move.id, "routing"); return graph.node(link == null ? move.routingNode : link.from()); }
            try {
                for (ItemFlows.Target target : ItemFlows.resolve(graph, move).targets()) for (int id : target.path()) {
                    Program.Node node = graph.node(id); if (node != null && Program.isRouting(node.kind)) return node;
                }
            } catch (IllegalArgumentException ignored) {}
            return null;
        }

        /**
         * Adds a block-face net for an endpoint node at the current inspector row and records its
         * state for Live Data updates. The destination id field holds the endpoint's node id,
         * which updateNetControl uses to read that node's label.
         */
        private void pipelineFaceControl(Program.Node endpoint, String role) {
            int y = 104 + (inspectorRows - inspectorScroll) * 21; inspectorRows += 6;
            BlockFaceNet net = new BlockFaceNet(sidebar + 7, y, 36, role,
                    face -> { select(endpoint, face); changed(); });
            NetControl control = new NetControl(net, role, endpoint.id, endpoint.side,
                    Program.selectedSides(endpoint.side, endpoint.sides), false, "");
            netControls.add(control); updateNetControl(control);
            for (BlockFaceNet.FaceButton button : net.buttons()) {
                if (inspectorVisible(button.getY()) && button.getY() + button.getHeight() < height - 39) {
                    addRenderableWidget(button);
                    faceControls.add(new FaceControl(button, role, endpoint.id, endpoint.side, button.face()));
                }
            }
        }

        /**
         * New ids are one above the highest in use, so ids removed from the end can be reused.
         * Positions are kept within ±100,000, and a full graph throws, which callers turn into a
         * message.
         */
        private Program.Node newFlowNode(Program.Kind kind, int x, int y) {
            if (graph.nodes.size() >= Program.MAX_NODES) throw new IllegalArgumentException("Limit: 64 nodes");
            int id = graph.nodes.stream().mapToInt(node -> node.id).max().orElse(-1) + 1;
            Program.Node result = new Program.Node(id, kind, Math.clamp(x, -100_000, 100_000), Math.clamp(y, -100_000, 100_000));
            graph.nodes.add(result); return result;
        }

        /**
         * Walks upstream through "flow" inputs from the move's source pin to an existing Inventory
         * Input. If the walk ends elsewhere, a new input is created 180 units left of the move,
         * stacked 72 units per port, and wired at the end of the chain or straight into the move.
         */
        private Program.Node ensureInputEndpoint(Program.Node move, int port) {
            Program.Connection link = graph.input(move.id, "source_" + port);
            Program.Node upstream = link == null ? null : graph.node(link.from());
            while (upstream != null && upstream.kind != Program.Kind.INVENTORY_INPUT) {
                Program.Connection earlier = graph.input(upstream.id, "flow");
                if (earlier == null) break;
                upstream = graph.node(earlier.from());
            }
            if (upstream != null && upstream.kind == Program.Kind.INVENTORY_INPUT) return upstream;
            Program.Node endpoint = newFlowNode(Program.Kind.INVENTORY_INPUT, move.x - 180, move.y + port * 72);
            if (upstream == null) graph.connect(endpoint.id, "flow", move.id, "source_" + port);
            else graph.connect(endpoint.id, "flow", upstream.id, "flow");
            return endpoint;
        }

        /**
         * Makes sure the port has an endpoint, then shifts every node already in the chain 180
         * units left. The new modifier takes the slot next to the move and is spliced in between
         * the previous source and the move.
         */
        private void insertInputModifier(Program.Node move, int port, Program.Kind kind) {
            try {
                ensureInputEndpoint(move, port); Program.Connection old = graph.input(move.id, "source_" + port);
                Program.Node modifier = newFlowNode(kind, move.x - 180, move.y + port * 72);
                for (Program.Node upstream = graph.node(old.from()); upstream != null;) {
                    upstream.x = Math.clamp(upstream.x - 180, -100_000, 100_000);
                    Program.Connection previous = graph.input(upstream.id, "flow"); upstream = previous == null ? null : graph.node(previous.from());
                }
                graph.connect(old.from(), old.output(), modifier.id, "flow");
                graph.connect(modifier.id, "flow", move.id, "source_" + port); changed();
            } catch (IllegalArgumentException error) { message = error.getMessage(); }
        }

        /**
         * Follows the first connection out of the destination's route pin, then "flow" outputs, to
         * an Inventory Output. If none is found, one is created 180 units right of the move and
         * wired directly to the route pin.
         */
        private Program.Node ensureOutputEndpoint(Program.Node move, int output) {
            String pin = "dest_" + output + "_route"; List<Program.Connection> links = graph.outputs(move.id, pin);
            if (!links.isEmpty()) {
                Program.Node downstream = graph.node(links.getFirst().to());
                while (downstream != null && downstream.kind != Program.Kind.INVENTORY_OUTPUT) { List<Program.Connection> next = graph.outputs(downstream.id, "flow"); if (next.isEmpty()) break; downstream = graph.node(next.getFirst().to()); }
                if (downstream != null && downstream.kind == Program.Kind.INVENTORY_OUTPUT) return downstream;
            }
            Program.Node endpoint = newFlowNode(Program.Kind.INVENTORY_OUTPUT, move.x + 180, move.y + output * 72);
            graph.connect(move.id, pin, endpoint.id, "flow"); return endpoint;
        }

        /**
         * The output endpoint is pushed 180 units right and the stock node takes its former place,
         * spliced between whatever fed the endpoint and the endpoint itself. An unconnected
         * endpoint is rejected with a message.
         */
        private void insertStock(ItemFlows.Target path, Program.Node endpoint) {
            try {
                Program.Connection before = graph.input(endpoint.id, "flow"); if (before == null) throw new IllegalArgumentException("Connect this output first");
                int shifted = Math.clamp(endpoint.x + 180, -100_000, 100_000);
                Program.Node stock = newFlowNode(Program.Kind.KEEP, shifted - 180, endpoint.y);
                endpoint.x = shifted;
                graph.connect(before.from(), before.output(), stock.id, "flow"); graph.connect(stock.id, "flow", endpoint.id, "flow"); changed();
            } catch (IllegalArgumentException error){message=error.getMessage();}
        }

        /**
         * Routing can only be added when the endpoint is fed straight from the move. A ROUND_ROBIN
         * node is placed between them, its out_0 keeps the original endpoint and out_1 gets a new
         * spare Inventory Output 96 units lower.
         */
        private void insertRouting(Program.Node move, int output) {
            try {
                Program.Node endpoint = ensureOutputEndpoint(move, output); Program.Connection before = graph.input(endpoint.id, "flow");
                if (before == null || before.from() != move.id) throw new IllegalArgumentException("Edit existing output path before routing");
                Program.Node route = newFlowNode(Program.Kind.ROUND_ROBIN, move.x + 180, endpoint.y);
                endpoint.x = Math.clamp(endpoint.x + 180, -100_000, 100_000);
                graph.connect(move.id, "dest_" + output + "_route", route.id, "flow"); graph.connect(route.id, "out_0", endpoint.id, "flow");
                Program.Node spare = newFlowNode(Program.Kind.INVENTORY_OUTPUT, endpoint.x, endpoint.y + 96); graph.connect(route.id, "out_1", spare.id, "flow"); changed();
            } catch (IllegalArgumentException error){message=error.getMessage();}
        }

        /**
         * Addon node inspector. It shows provider identity and missing capabilities, lets the
         * provider add inline rows through the Context callbacks, and adds editors for a few
         * built-in addon types or a button to open the provider's own screen. A node whose
         * provider is missing keeps its saved payload untouched.
         */
        private void initAddonInspector(Program.Node n) {
            NodeDefinition definition = NodeWorksRegistry.providerFor(n).orElse(null);
            if (definition == null) {
                inspectorLabel("MISSING PROVIDER");
                inspectorLabel(n.typeId);
                inspectorLabel("Saved payload is preserved.");
                return;
            }
            inspectorLabel(definition.displayName());
            inspectorLabel("Provider: " + definition.providerId() + " v" + definition.providerVersion());
            for (ResourceLocation capability : missingCapabilities(n)) {
                inspectorLabel("MISSING CAPABILITY: " + capability);
            }
            // A node saved with a newer schema than the installed provider understands is flagged
            // but still shown.
            if (n.addonSchemaVersion > definition.schemaVersion()) {
                inspectorLabel("Newer node schema: " + n.addonSchemaVersion);
            }
            if (definition.inlineInspector() != null) {
                // Inline inspector callbacks share this screen's row counter, so provider rows are
                // placed in order with the built-in rows.
                definition.inlineInspector().build(graph, n, new InlineInspector.Context() {
                    @Override public BlockPos controller() { return pos; }
                    @Override public List<String> labels() { return snapshot.labels; }
                    @Override public List<BlueprintCatalog.Entry> catalog() {
                        return snapshot.catalog == null ? List.of() : snapshot.catalog;
                    }
                    @Override public List<SurveyCatalog.Entry> catalogBlocks() {
                        return snapshot.catalogBlocks == null ? List.of() : snapshot.catalogBlocks;
                    }
                    @Override public List<PlayerEntry> players() {
                        return snapshot.players == null ? List.of() : snapshot.players;
                    }
                    @Override public void thumbnail(int[] colors) {
                        // Only 64 colours, an 8 by 8 image, are accepted. It takes four rows,
                        // which covers the 72 px that render draws.
                        if (colors.length == 64) {
                            inspectorImages.add(new InspectorImage(colors, inspectorRows));
                            inspectorRows += 4;
                        }
                    }
                    @Override public void colorCode(int[] colors, IntConsumer clicked) {
                        // The row is taken before the visibility check so rows stay counted while
                        // scrolled away. Three cells plus two 4 px gaps fill the inspector width:
                        // 3 × ((width − sidebar − 22) / 3) + 8 is width − sidebar − 14, up to
                        // rounding. Values outside 0..7 leave that cell empty.
                        int y = inspectorY();
                        int cell = (width - sidebar - 22) / 3;
                        if (!inspectorVisible(y) || colors.length != 3) return;
                        for (int i = 0; i < 3; i++) {
                            final int slot = i;
                            if (colors[i] >= 0 && colors[i] < 8) {
                                addRenderableWidget(new SecurityColorButton(
                                        sidebar + 7 + i * (cell + 4), y, cell, slot, colors[i], () -> clicked.accept(slot)));
                            }
                        }
                    }
                    @Override public void text(String title, String value, Consumer<String> update) {
                        inspectorLabel(title);
                        // text marks the graph dirty after the provider's update; textTransient
                        // below does not, for values that are not part of the saved graph.
                        inspectorEdit(value, title, text -> { update.accept(text); markDirty(); });
                    }
                    @Override public void textTransient(String title, String value, Consumer<String> update) {
                        inspectorLabel(title);
                        inspectorEdit(value, title, update);
                    }
                    @Override public void refresh() { GraphScreen.this.init(); }
                    @Override public void label(String text) { inspectorLabel(text); }
                    @Override public void button(String text, Runnable action) { inspectorButton(text, action); }
                    @Override public void changed() { GraphScreen.this.changed(); }
                    @Override public void message(String text) { GraphScreen.this.message = text; }
                });
            }
            // These two built-in types edit their payload fields directly. They read existing
            // "name", "type" and "blueprintId" properties and return before the generic editor
            // button.
            if (n.typeId.equals("omnicontrol:save_blueprint")) {
                inspectorLabel("Blueprint name");
                inspectorEdit(n.addonPayload.get("name").getAsString(), "Name", value -> { n.addonPayload.addProperty("name", value); markDirty(); });
                inspectorLabel("Artifact type, e.g. omnicontrol:graph_blueprint");
                inspectorEdit(n.addonPayload.get("type").getAsString(), "Type", value -> { n.addonPayload.addProperty("type", value); markDirty(); });
                inspectorLabel("Automation saves a shared world blueprint.");
                return;
            }
            if (n.typeId.equals("omnicontrol:load_blueprint")) {
                inspectorLabel("Shared blueprint UUID");
                inspectorEdit(n.addonPayload.get("blueprintId").getAsString(), "Blueprint ID", value -> { n.addonPayload.addProperty("blueprintId", value); markDirty(); });
                inspectorLabel("Loading replaces the graph and ends this run.");
                return;
            }
            if (n.typeId.equals("omnicontrol:color_picker") || n.typeId.equals("omnicontrol:color_list")) {
                inspectorButton("Edit " + definition.displayName(), () -> {
                    // Opening another screen is refused while a save is in flight.
                    // openingInspector keeps removed() from saving or closing the session during
                    // the swap, and the return callback restores the editor and rebuilds it.
                    if (saving) { message = "Wait for current graph save"; return; }
                    openingInspector = true;
                    Minecraft.getInstance().setScreen(new CoreColorEditorScreen(n, GraphScreen.this::markDirty,
                            () -> { Minecraft.getInstance().setScreen(this); openingInspector = false; init(); }));
                });
            } else if (definition.inspector() != null) {
                inspectorButton("Open " + definition.displayName() + " editor", () -> {
                    if (saving) { message = "Wait for current graph save"; return; }
                    openingInspector = true;
                    try {
                        definition.inspector().open(graph, n, () -> markDirty(),
                                () -> { Minecraft.getInstance().setScreen(this); openingInspector = false; init(); });
                    } catch (RuntimeException error) {
                        openingInspector = false;
                        message = "Editor failed: " + error.getMessage();
                    }
                });
            } else inspectorLabel("Connect matching typed pins.");
        }

        /**
         * Returns the provider's required capabilities that the snapshot does not list. When the
         * snapshot has no capability list at all, every requirement counts as missing; nodes
         * without a provider yield an empty list.
         */
        private List<ResourceLocation> missingCapabilities(Program.Node node) {
            return NodeWorksRegistry.providerFor(node).map(definition -> definition.requiredCapabilities().stream()
                    .filter(capability -> snapshot.capabilities == null || !snapshot.capabilities.contains(capability.toString()))
                    .toList()).orElse(List.of());
        }

        private String endpointLabel(String label) {
            return ItemFlows.isNone(label) ? "None" : label;
        }

        /**
         * Cycles an endpoint label through "none" (the empty string) followed by the network
         * labels. With labels [A, B] the order is "" → A → B → "". An unknown label restarts at A
         * because indexOf gives -1.
         */
        private String nextEndpointLabel(String label) {
            List<String> labels = new ArrayList<>();
            labels.add("");
            if (snapshot.labels != null) labels.addAll(snapshot.labels);
            return labels.get((labels.indexOf(ItemFlows.isNone(label) ? "" : label) + 1) % labels.size());
        }

        /**
         * Output ids are one above the current maximum, so they stay unique after removals, with
         * at most 16 outputs.
         */
        private void addRouteOutput(Program.Node route) {
            if (route.routeOutputs.size() >= 16) { message = "Limit: 16 routing outputs"; return; }
            route.routeOutputs.add(route.routeOutputs.stream().mapToInt(Integer::intValue).max().orElse(-1) + 1);
            changed();
        }

        /**
         * Removes the highest-listed output and every wire leaving it, keeping at least one
         * output.
         */
        private void removeRouteOutput(Program.Node route) {
            if (route.routeOutputs.size() <= 1) { message = "Keep at least one routing output"; return; }
            int id = route.routeOutputs.removeLast();
            graph.connections.removeIf(link -> link.from() == route.id && link.output().equals("out_" + id));
            changed();
        }

        /**
         * Inspector for built-in logic kinds, one case per kind; unlisted kinds get generic help
         * text.
         */
        private void initLogicInspector(Program.Node n) {
            switch (n.kind) {
                case NUMBER -> {
                    inspectorLabel("Integer value (whole number)");
                    // Any whole number that fits in a long is accepted; anything else sets
                    // numericError, which blocks saving.
                    inspectorEdit(Long.toString(n.numberValue), "Integer value", v -> {
                        try { n.numberValue = Long.parseLong(v); numericError = ""; markDirty(); }
                        catch (NumberFormatException e) { numericError = "Enter a whole number"; message = numericError; }
                    });
                }
                case BOOLEAN -> inspectorButton("Boolean: " + n.booleanValue, () -> { n.booleanValue = !n.booleanValue; changed(); });
                case COMPARE -> inspectorButton("Comparison: " + n.compareOp, () -> { n.compareOp = cycle(n.compareOp, Program.CompareOp.values()); changed(); });
                case EVERY_INTERVAL -> {
                    inspectorLabel("Interval (positive integer)");
                    inspectorEdit(Integer.toString(n.interval), "Interval", v -> {
                        // Intervals must be at least 1; the unit is cycled separately.
                        try { int count = Integer.parseInt(v); if (count < 1) throw new NumberFormatException();
                            n.interval = count; numericError = ""; markDirty(); }
                        catch (NumberFormatException e) { numericError = "Interval must be a positive integer"; message = numericError; }
                    });
                    inspectorButton("Unit: " + n.intervalUnit, () -> { n.intervalUnit = cycle(n.intervalUnit, Program.IntervalUnit.values()); changed(); });
                }
                case COUNT_ITEMS, HAS_ITEMS, IS_EMPTY, IS_FULL, FREE_SPACE -> {
                    inspectorButton("Inventory: " + chosen(n.inventoryLabel), () -> { n.inventoryLabel = nextLabel(n.inventoryLabel); changed(); });
                    // Capacity checks need an exact item to measure, so these two kinds show extra
                    // instructions.
                    if (n.kind == Program.Kind.IS_FULL || n.kind == Program.Kind.FREE_SPACE) {
                        inspectorLabel("Requires Exact or one-item List.");
                        inspectorLabel("Connect its Filter output here.");
                    } else inspectorLabel("Connect Filter / Side optionally.");
                    if (n.kind == Program.Kind.HAS_ITEMS) { inspectorLabel("Default required amount"); numberSetting(n); }
                }
                case GET_VARIABLE, SET_VARIABLE -> {
                    inspectorLabel("Controller variable name");
                    // Typing a name also refreshes the suggestion buttons in place, without a full
                    // init().
                    inspectorEdit(n.variableName, "Variable name", v -> { n.variableName = v; markDirty(); updateVariableSuggestions(n, v); });
                    // Reserve five rows below the name field for matching variable suggestions
                    variableResultY = 104 + (inspectorRows - inspectorScroll) * 21; inspectorRows += 5;
                    updateVariableSuggestions(n, n.variableName);
                    // Changing the type can make existing wires type-incompatible, so invalid
                    // connections are pruned before rebuilding.
                    inspectorButton("Type: " + n.variableType, () -> { n.variableType = cycle(n.variableType, Program.VariableType.values()); pruneInvalidPins(); changed(); });
                    inspectorButton("Use existing variable", () -> {
                        if (graph.variables.isEmpty()) { message = "Declare a controller variable first"; return; }
                        // Finds the current variable's index, or -1, so the next click picks the
                        // following declared variable, starting with the first.
                        int index = -1; for (int i = 0; i < graph.variables.size(); i++) if (graph.variables.get(i).name().equals(n.variableName)) index = i;
                        Program.Variable variable = graph.variables.get((index + 1) % graph.variables.size());
                        n.variableName = variable.name(); n.variableType = variable.type(); n.numberValue = variable.initialNumber(); n.booleanValue = variable.initialBoolean();
                        pruneInvalidPins(); changed();
                    });
                    inspectorLabel("Initial value for declaration");
                    if (n.variableType == Program.VariableType.NUMBER) numberSetting(n);
                    else inspectorButton("Initial Boolean: " + n.booleanValue, () -> { n.booleanValue = !n.booleanValue; changed(); });
                    inspectorButton("Declare / update variable", () -> declareVariable(n));
                    if (n.kind == Program.Kind.GET_VARIABLE) inspectorLabel("Reads this controller's value.");
                    else inspectorLabel("Writes when Exec arrives.");
                }
                case DEBUG -> {
                    inspectorLabel("Debug message label");
                    inspectorEdit(n.debugLabel, "Debug label", v -> { n.debugLabel = v; markDirty(); });
                    inspectorLabel("Reads connected values on Exec.");
                }
                case SEQUENCE -> {
                    inspectorButton("Add Exec Output", () -> addSequenceOutput(n));
                    inspectorButton("Remove Exec Output", () -> removeSequenceOutput(n));
                    inspectorLabel("Outputs fire in listed order.");
                    for (int id : new ArrayList<>(n.sequenceOutputs)) {
                        inspectorButton("Remove output then_" + id, () -> removeSequenceOutput(n, id));
                    }
                }
                case PROGRAM_TICK -> inspectorLabel("Starts execution each program tick.");
                case IF -> inspectorLabel("Exec chooses True or False.");
                case ONCE -> { inspectorLabel("Exec passes once until Reset."); inspectorLabel("Connect Exec Reset input."); }
                default -> { inspectorLabel("Connect matching typed pins."); inspectorLabel("Values evaluate when requested."); }
            }
        }
        /**
         * Only HAS_ITEMS and SET_VARIABLE have a pin that can supply the number; when it is wired
         * the field is read-only and names the source.
         */
        private void numberSetting(Program.Node n) {
            String pin = n.kind == Program.Kind.HAS_ITEMS ? "amount" : n.kind == Program.Kind.SET_VARIABLE ? "value" : "";
            Program.Connection source = pin.isEmpty() ? null : graph.input(n.id, pin);
            if (source != null) inspectorLabel("Value controlled by " + association(source.from()));
            EditBox field = inspectorEdit(Long.toString(n.numberValue), "Number value", v -> {
                try { n.numberValue = Long.parseLong(v); numericError = ""; markDirty(); }
                catch (NumberFormatException e) { numericError = "Enter a whole number"; message = numericError; }
            });
            if (field != null && source != null) field.setEditable(false);
        }

        /**
         * Replaces the variable suggestion buttons with up to five declared variables whose names
         * contain the query (case-insensitive), sorted by name. They are placed in the rows
         * reserved at variableResultY, and picking one copies its name, type and initial values
         * into the node.
         */
        private void updateVariableSuggestions(Program.Node n, String query) {
            for (Button b : variableButtons) { removeWidget(b); }
            variableButtons.clear();
            String q = query.toLowerCase(Locale.ROOT);
            List<Program.Variable> matches = graph.variables.stream()
                    .filter(v -> v.name().toLowerCase(Locale.ROOT).contains(q))
                    .sorted(Comparator.comparing(Program.Variable::name)).limit(5).toList();
            for (int i = 0; i < matches.size(); i++) {
                Program.Variable variable = matches.get(i);
                int y = variableResultY + i * 21;
                if (!inspectorVisible(y)) continue;
                Button pick = ClientScreens.button(font.plainSubstrByWidth(variable.name() + " [" + variable.type() + "]", width - sidebar - 24),
                        sidebar + 7, y, width - sidebar - 14, () -> {
                    n.variableName = variable.name(); n.variableType = variable.type();
                    n.numberValue = variable.initialNumber(); n.booleanValue = variable.initialBoolean();
                    pruneInvalidPins(); changed();
                });
                variableButtons.add(pick); addRenderableWidget(pick);
            }
        }

        /**
         * Names must start with a letter or underscore and contain at most 32 characters of
         * letters, digits and underscores. A redeclaration replaces the old entry without counting
         * against the 64-variable limit. Every get and set node using the name takes the new type,
         * and wires that no longer fit are pruned.
         */
        private void declareVariable(Program.Node n) {
            if (!n.variableName.matches("[A-Za-z_][A-Za-z0-9_]{0,31}")) {
                message = "Variable name: letter/underscore, then letters/numbers (max32)"; return;
            }
            boolean exists = graph.variables.stream().anyMatch(v -> v.name().equals(n.variableName));
            if (!exists && graph.variables.size() >= 64) { message = "Limit: 64 controller variables"; return; }
            graph.variables.removeIf(v -> v.name().equals(n.variableName));
            graph.variables.add(new Program.Variable(n.variableName, n.variableType, n.numberValue, n.booleanValue));
            for (Program.Node use : graph.nodes) {
                if (use.kind == Program.Kind.GET_VARIABLE || use.kind == Program.Kind.SET_VARIABLE) {
                    if (use.variableName.equals(n.variableName)) use.variableType = n.variableType;
                }
            }
            pruneInvalidPins(); markDirty(); init(); message = "Variable declared; Save to apply";
        }

        /**
         * Output ids are one above the current maximum, with at most 16 outputs.
         */
        private void addSequenceOutput(Program.Node n) {
            if (n.sequenceOutputs.size() >= 16) { message = "Limit: 16 Exec outputs"; closeMenu(); return; }
            n.sequenceOutputs.add(n.sequenceOutputs.stream().mapToInt(Integer::intValue).max().orElse(-1)+1); changed();
        }
        /**
         * Removes the last listed output; the overload below keeps at least one and drops its
         * outgoing wires.
         */
        private void removeSequenceOutput(Program.Node n) {
            removeSequenceOutput(n, n.sequenceOutputs.getLast());
        }
        private void removeSequenceOutput(Program.Node n, int id) {
            if (n.sequenceOutputs.size() <= 1) { message = "Sequence needs at least one Exec output"; closeMenu(); return; }
            n.sequenceOutputs.remove(Integer.valueOf(id));
            graph.connections.removeIf(c -> c.from() == n.id && c.output().equals("then_" + id));
            changed();
        }
        /**
         * Shown only when the amount pin is wired. It names the source and offers a disconnect,
         * flagging when the move's amount comes from its own result.
         */
        private void amountBindingHelp(Program.Node move) {
            if (graph.input(move.id, "amount") == null) return;
            inspectorLabel("Amount source: " + MoveAmountBindings.sourceLabel(graph, move));
            String issue = MoveAmountBindings.problem(graph, move);
            if (!issue.isEmpty()) {
                inspectorLabel("ERROR: Amount uses own result");
                inspectorLabel("Disconnect it; use All or Integer.");
            }
            inspectorButton("Disconnect Amount", () -> {
                disconnectInput(move, "amount");
                changed();
                message = "Amount disconnected; using " + MoveAmountBindings.sourceLabel(graph, move);
            });
        }

        /**
         * Removes the wire into the input and, for legacy moves, also clears the mirrored field
         * for that pin (filter edges, source side, routing, or a destination's side or keep
         * reference). Otherwise the legacy link would keep drawing and running.
         */
        private void disconnectInput(Program.Node n, String input) {
            graph.disconnect(n.id, input);
            if (n.kind != Program.Kind.MOVE) return;
            if (input.equals("filter")) graph.edges.removeIf(e -> e.move() == n.id);
            else if (input.equals("source_side")) n.sourceSideNode = -1;
            else if (input.equals("routing")) n.routingNode = -1;
            for (Program.Destination d : n.destinations) {
                if (input.equals("dest_" + d.id + "_side")) d.sideNode = -1;
                if (input.equals("dest_" + d.id + "_keep")) d.keepNode = -1;
            }
        }

        /**
         * The inverse of disconnectInput. After a wire is made into a legacy move, the matching
         * legacy field or filter edge is pointed at the source node, replacing any previous filter
         * edge.
         */
        private void syncMoveInput(Program.Node n, String input, int source) {
            if (n.kind != Program.Kind.MOVE) return;
            if (input.equals("filter")) {
                graph.edges.removeIf(e -> e.move() == n.id);
                graph.edges.add(new Program.Edge(source, n.id));
            } else if (input.equals("source_side")) n.sourceSideNode = source;
            else if (input.equals("routing")) n.routingNode = source;
            for (Program.Destination d : n.destinations) {
                if (input.equals("dest_" + d.id + "_side")) d.sideNode = source;
                if (input.equals("dest_" + d.id + "_keep")) d.keepNode = source;
            }
        }

        /**
         * Disconnects every wire leaving the output through disconnectInput on each target, so
         * legacy fields are cleared too. It then clears any legacy references to this node that
         * match the output's name on every move.
         */
        private void disconnectOutput(Program.Node n, String output) {
            for (Program.Connection c : new ArrayList<>(graph.connections))
                if (c.from() == n.id && c.output().equals(output)) {
                    Program.Node target = graph.node(c.to());
                    if (target != null) disconnectInput(target, c.input());
                }
            if (output.equals("filter")) graph.edges.removeIf(e -> e.filter() == n.id);
            for (Program.Node target : graph.nodes) {
                if (target.kind != Program.Kind.MOVE) continue;
                if (output.equals("side") && target.sourceSideNode == n.id) target.sourceSideNode = -1;
                if (output.equals("routing") && target.routingNode == n.id) target.routingNode = -1;
                for (Program.Destination d : target.destinations) {
                    if (output.equals("side") && d.sideNode == n.id) d.sideNode = -1;
                    if (output.equals("keep") && d.keepNode == n.id) d.keepNode = -1;
                }
            }
        }

        /**
         * Drops connections whose endpoints no longer exist, whose pins are gone, or whose types
         * are no longer compatible. It runs after changes that alter pin sets or types.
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
         * Advances to the next enum constant and wraps from the last to the first.
         */
        private static <E extends Enum<E>> E cycle(E value, E[] values) {
            return values[(value.ordinal() + 1) % values.length];
        }

        private String chosen(String label) {
            return label.isEmpty() ? "choose label" : label;
        }

        /**
         * Shows a node reference as "#id KIND", or "None" when the id is -1 or no longer exists.
         */
        private String association(int id) {
            Program.Node node = graph.node(id);
            return node == null ? "None" : "#" + id + " " + node.kind;
        }

        /**
         * Cycles a reference through -1 and then the ids of nodes whose kind passes the predicate,
         * in graph order. An id no longer in the list restarts at the first candidate.
         */
        private int nextAssociation(int id, Predicate<Program.Kind> accepts) {
            List<Integer> ids = new ArrayList<>();
            ids.add(-1);
            graph.nodes.stream().filter(node -> accepts.test(node.kind)).map(node -> node.id).forEach(ids::add);
            return ids.get((ids.indexOf(id) + 1) % ids.size());
        }

        /**
         * Called after every edit. It is ignored for read-only viewers, invalidates the caches
         * built from the graph, marks validation and runtime status stale, and restarts the
         * autosave delay. Undo and redo are cleared unless the edit is itself a history action,
         * since snapshots would no longer line up.
         */
        private void markDirty() {
            if (!security.editable()) return;
            // Refresh Group bindings on every edit so the inspector and canvas reflect Group changes before Save.
            NodeGroups.refreshBindings(graph);
            localIndex = null;
            wireTargets.clear();
            compatibleMenu = null;
            if (!historyAction) {
                deleteUndo.clear();
                deleteRedo.clear();
            }
            dirty = true;
            saveFailed = false;
            lastEditTick = ticks;
            validationDirty = true;
            runtimeStatusCurrent = false;
        }

        /**
         * The usual path after an edit from a widget: refit groups, mark dirty, then rebuild the
         * inspector.
         */
        private void changed() {
            fitEditorGroups();
            markDirty();
            message = "Unsaved changes";
            init();
        }

        private Program.Group group(String id) {
            return graph.groups.stream().filter(group -> group.id.equals(id)).findFirst().orElse(null);
        }

        /**
         * Selected groups take priority and are wrapped in a new array Group. Otherwise the
         * multi-selection, or the single selected node, becomes a new Group scoped to the local
         * context. Failures from NodeGroups become the message.
         */
        private void groupSelection() {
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
            // The new empty Group is centred on the visible canvas; 110 and 70 offset its corner
            // from the centre point.
            try {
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
            // Outside a local context the group is left unscoped and at top level.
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

        /**
         * Imports a saved program as a new Group near the canvas centre. The request goes through
         * groupAction, so it waits for any save first.
         */
        private void importProgram(NodeGroupLibrary.Entry entry, boolean drive) {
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
            // A clean editor sends at once. Otherwise the action is queued and a save is started,
            // or an in-flight one is relied on. acceptSaveResult sends the queued action once the
            // saved program matches.
            if (!dirty && !saving) {
                send(pos, action, payload);
                message = "Group action pending...";
                return;
            }
            pendingGroupAction = action;
            pendingGroupPayload = payload;
            if (saving || save()) return;
            pendingGroupAction = "";
            pendingGroupPayload = "";
        }

        /**
         * Group inspector rows: identity, name and description fields, colour, collapse,
         * duplicate, reparent, ungroup or delete, history, library and drive saves, bindings, five
         * reserved issue rows, and loaders for empty groups.
         */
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
            // Six preset colours cycled in order. A colour not in the list moves to the first one.
            int[] colors = {-11758411, -10049173, -4879796, -6067533, -4694434, -10639452};
            // Integer.toHexString gives eight digits for these colours, and dropping the first two
            // hides the alpha byte from the label.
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
                    // Moving out one level reparents the group to its grandparent, which is null
                    // (top level) when the parent has no parent.
                    NodeGroups.setParent(graph, group, parent == null ? null : group(parent.parentId));
                    changed();
                } catch (IllegalArgumentException error) {
                    message = error.getMessage();
                }
            });
            if (!group.systemDevice) inspectorButton("Ungroup", () -> deleteGroup(group, false));
            inspectorLabel("Destructive action:");
            // The destructive button is placed directly rather than through inspectorButton so it
            // can use the danger style. It still takes one row through inspectorY.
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
            // Five rows are reserved for the issue summary that render draws live from groupErrors
            // and groupWarnings.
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
            // Besides flipping the mode, all trace state is reset, so the next enable starts
            // priming again from the server's newest sequence.
            debugOn = !debugOn;
            debugPreference = debugOn;
            tracePulses.clear();
            traceCursor = 0L;
            tracePriming = true;
            traceRequested = false;
            traceTruncated = false;
            if (!debugOn) send(pos, "trace_stop", "");
            message = debugOn ? "Live Trace enabled" : "Live Trace disabled";
            init();
        }

        /**
         * Returns the screen y of the next inspector row and advances the row counter. Rows are 21
         * px apart from y = 104, shifted by scroll: with three rows used and a scroll of 1, the
         * next row is at 104 + 2 × 21 = 146.
         */
        private int inspectorY() {
            return 104 + (inspectorRows++ - inspectorScroll) * 21;
        }

        /**
         * A row is visible when it starts below the inspector header and its 18 px height ends
         * above the footer at height − 39.
         */
        private boolean inspectorVisible(int y) {
            return y >= 104 && y + 18 < height - 39;
        }

        /**
         * Wraps text across as many rows as needed, breaking at the last space when it is more
         * than eight characters in. A lone over-wide character is forced onto its own line so the
         * loop always advances.
         */
        private void inspectorLabel(String text) {
            int limit = Math.max(40, width - sidebar - 24);
            String remaining = text;
            do {
                String line = font.plainSubstrByWidth(remaining, limit);
                if (line.length() < remaining.length()) {
                    int space = line.lastIndexOf(' ');
                    if (space > 8) line = line.substring(0, space);
                }
                if (line.isEmpty()) line = remaining.substring(0, 1);
                int y = inspectorY();
                if (inspectorVisible(y)) inspectorText.add(new InspectorText(line, y + 5));
                remaining = remaining.substring(line.length()).stripLeading();
            } while (!remaining.isEmpty());
        }
        /**
         * Takes a row even when scrolled off, so layout stays stable, but only adds the widget
         * when it is visible.
         */
        private void inspectorButton(String text, Runnable action) {
            int y = inspectorY();
            if (inspectorVisible(y)) addRenderableWidget(button(
                    font.plainSubstrByWidth(text, width - sidebar - 24), sidebar + 7, y, width - sidebar - 14, action));
        }

        /**
         * A wired side pin takes precedence over the legacy side reference; the result may be null
         * when neither points at a node.
         */
        private Program.Node controlledSide(Program.Node move, String pin, int legacyId) {
            Program.Connection link = graph.input(move.id, pin);
            return graph.node(link == null ? legacyId : link.from());
        }

        /**
         * For an AUTO side, returns the face that every accessible device of the matching live
         * group resolved to. It returns empty when they disagree, when the side is not AUTO, or
         * when no current Live Data exists.
         */
        private String resolvedFace(String role, int destinationId, Program.AccessSide configured) {
            if (configured != Program.AccessSide.AUTO || live == null || live.nodeId() != selected) return "";
            for (LiveData.Group group : live.groups()) {
                if (group.role().equals(role) && group.destinationId() == destinationId
                        && group.configuredSide().equals("AUTO")) {
                    String resolved = "";
                    for (LiveData.Device device : group.devices()) {
                        if (!device.accessible()) continue;
                        if (resolved.isEmpty()) resolved = device.resolvedSide();
                        else if (!resolved.equals(device.resolvedSide())) return "";
                    }
                    return resolved;
                }
            }
            return "";
        }

        /**
         * Labels a face button: "!" marks the configured face when some device cannot be reached
         * on it, brackets mark the configured face, and "~" marks the face AUTO resolved to. Other
         * faces show their plain name.
         */
        private String faceLabel(String role, int destinationId, Program.AccessSide configured, Program.AccessSide face) {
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
        /**
         * Side control for one end of a legacy move. A wired inventory endpoint controls the side
         * first, then a Side node, and only with neither is the move's own value editable.
         * Read-only controls show the reason and still draw the face net.
         */
        private void sideControl(Program.Node move, String role, int destinationId, String pin, int legacyId,
                                 String title, Program.AccessSide literal, Consumer<Program.AccessSide> write) {
            Program.Node supplying = controlledSide(move, pin, legacyId);
            Program.InventoryEndpoint endpoint = role.equals("SOURCE") ? graph.sourceEndpoint(move)
                    : graph.destinationEndpoint(move, move.destinations.stream().filter(d -> d.id == destinationId)
                    .findFirst().orElseThrow());
            Program.AccessSide configured = endpoint.connected() ? endpoint.side()
                    : supplying == null ? literal : supplying.side;
            boolean editable = !endpoint.connected() && supplying == null;
            String reason = endpoint.connected()
                    ? "Controlled by Inventory " + (role.equals("SOURCE") ? "Input" : "Output")
                    + " #" + endpoint.providerNode() + "; edit that node"
                    : supplying == null ? "" : "Controlled by Side #" + supplying.id + "; edit that node";
            List<Program.AccessSide> selectedFaces = endpoint.faces();
            inspectorButton(title + selectedFaces + (editable ? "" : " (connected)"), () -> {
                if (!editable) return;
                // The cycle starts from the configured side and replaces any multi-face selection
                // with that single face.
                Program.AccessSide next = cycle(configured, Program.AccessSide.values());
                write.accept(next);
                if (role.equals("SOURCE")) move.sides = List.of(next);
                else move.destinations.stream().filter(d -> d.id == destinationId).findFirst().orElseThrow().sides = List.of(next);
                changed();
            });
            if (!editable) inspectorLabel(reason);
            int y = 104 + (inspectorRows - inspectorScroll) * 21;
            inspectorRows += 6;
            BlockFaceNet net = new BlockFaceNet(sidebar + 7, y, 36, role, face -> {
                if (role.equals("SOURCE")) select(move, face);
                else select(move.destinations.stream().filter(d -> d.id == destinationId).findFirst().orElseThrow(), face);
                changed();
            });
            netControls.add(new NetControl(net, role, destinationId, configured, selectedFaces, !editable, reason));
            updateNetControl(netControls.getLast());
            for (BlockFaceNet.FaceButton control : net.buttons()) if (inspectorVisible(control.getY())
                    && control.getY() + control.getHeight() < height - 39) {
                addRenderableWidget(control);
                faceControls.add(new FaceControl(control, role, destinationId, configured, control.face()));
            }
        }

        private void updateNetControls() {
            for (NetControl control : netControls) updateNetControl(control);
        }

        /**
         * Refreshes one face net from Live Data. The endpoint label is worked out first so only
         * live groups for this role, destination, label and configured side apply. Accessible
         * devices add resolved faces, unreachable ones mark the configured face invalid, and a
         * representative block is taken from the first device loaded in the client level, or else
         * from a single shared registry id.
         */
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
                    if (current.pipeline) {
                        // For pipeline moves the control's destination id is the endpoint node's
                        // id, set by pipelineFaceControl.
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
            if (live != null && live.nodeId() == selected) for (LiveData.Group group : live.groups()) {
                // Only live groups matching this control's role, destination, label and configured side apply.
                if (!group.role().equals(control.role()) || group.destinationId() != control.destinationId()
                        || !group.label().equals(label) || !group.configuredSide().equals(control.configured().name())) {
                    continue;
                }
                if (group.inaccessibleCount() > 0 && control.configured() != Program.AccessSide.AUTO) {
                    invalid.add(control.configured());
                }
                for (LiveData.Device device : group.devices()) {
                    try {
                        if (device.accessible() && !device.resolvedSide().isBlank())
                            resolved.add(Program.AccessSide.valueOf(device.resolvedSide()));
                    } catch (IllegalArgumentException ignored) {
                    }
                    if (!device.accessible() && control.configured() != Program.AccessSide.AUTO) invalid.add(control.configured());
                    if (registry.isEmpty()) registry = device.registry();
                    else if (!registry.equals(device.registry())) registry = "mixed";
                    if (representative == null && Minecraft.getInstance().level != null) {
                        try {
                            // Device positions arrive as "x, y, z". Anything that does not parse
                            // is skipped without a preview.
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
            // Devices of different block types give no single preview, so a state taken from the
            // level is dropped too.
            if (registry.equals("mixed")) representative = null;
            if (representative == null && !registry.isBlank() && !registry.equals("mixed")) {
                try {
                    representative = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(registry)).defaultBlockState();
                } catch (RuntimeException ignored) {}
            }
            control.net().update(Set.copyOf(control.selected()), resolved, invalid, control.readOnly(),
                    representative, control.reason());
        }
    /**
     * Returns null when the row is off-screen, so callers check before making a field read-only.
     * Text is capped at 128 characters, and the responder fires on every keystroke.
     */
    private EditBox inspectorEdit(String value, String title, Consumer<String> responder) {
     int y = inspectorY(); if (!inspectorVisible(y)) return null;
     var field = new EditBox(font, sidebar + 7, y, width - sidebar - 14, 18, Component.literal(title));
     field.setMaxLength(128); field.setValue(value); field.setResponder(responder); addRenderableWidget(field); return field;
    }
    /**
     * A deep copy made by encoding and decoding the working graph, used for undo, redo and
     * rollback.
     */
    private Program deleteSnapshot() { return Program.JSON.fromJson(graph.encode(), Program.class); }
    /**
     * Runs a deletion with undo support. Selection, linking, drag and menu state are cleared
     * because they may point at removed items. The prior snapshot is pushed, capped at 20, and
     * redo is cleared. An IllegalArgumentException leaves the history unchanged and becomes the
     * message.
     */
    private void deletion(Runnable action) {
        Program before = deleteSnapshot(); historyAction = true;
        try {
            action.run(); selected = -1; selectedGroup = ""; multiSelected.clear(); multiSelectedGroups.clear();
            linking = -1; linkingPin = ""; drag = -1; dragGroup = ""; resizeEdges = 0; marquee = false;
            inspectorScroll = 0; closeMenu(); changed();
            deleteUndo.addLast(before); if (deleteUndo.size() > 20) deleteUndo.removeFirst();
            deleteRedo.clear(); message = "Deleted / ungrouped; Ctrl+Z to undo";
        } catch (IllegalArgumentException error) { message = error.getMessage(); }
        finally { historyAction = false; }
    }
    /**
     * Device deletion always asks first and is refused during a save. openingInspector keeps
     * removed() quiet while the confirmation screen covers the editor.
     */
    private void confirmDeviceDeletion(Program.Group group) {
        if (saving) { message = "Wait for current save"; return; }
        openingInspector = true;
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
         Minecraft.getInstance().setScreen(this); openingInspector = false;
         if (confirmed) deleteGroup(group, true); else init();
        }, Component.literal("Force delete this machine Device Group?"), Component.literal("Deletes its nodes, nested Groups, configuration and wires. Ctrl+Z restores this editor session.")));
    }
    /**
     * Ordinary nodes are deleted at once. Asking first only happens when the set includes a
     * machine node tied to a system device.
     */
    private void confirmNodeDeletion(Set<Integer> ids) {
        if (ids.stream().noneMatch(id -> { var n = graph.node(id); return n != null && !n.systemDeviceKey.isEmpty(); })) { deletion(() -> GraphDeletion.nodes(graph, ids)); return; }
        if (saving) { message = "Wait for current save"; return; }
        openingInspector = true;
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> { Minecraft.getInstance().setScreen(this); openingInspector = false; if (confirmed) deletion(() -> GraphDeletion.nodes(graph, ids)); else init(); }, Component.literal("Force delete machine node?"), Component.literal("Removes this node and its wires; auto-provision stays off. Ctrl+Z restores it this session.")));
    }
    private void deleteNode(Program.Node n) { confirmNodeDeletion(Set.of(n.id)); }
    private void deleteGroup(Program.Group box, boolean contents) { deletion(() -> GraphDeletion.group(graph, box, contents)); }
    /**
     * A selected group wins over node selections. With no multi-selection, the single selected
     * node is deleted, if any.
     */
    private void deleteSelection() {
        var box = group(selectedGroup);
        if (box != null) { if (box.systemDevice) confirmDeviceDeletion(box); else deleteGroup(box, true); return; }
        var ids = multiSelected.isEmpty() ? selected < 0 ? Set.<Integer>of() : Set.of(selected) : Set.copyOf(multiSelected);
        if (!ids.isEmpty()) confirmNodeDeletion(ids);
    }
    /**
     * Clearing the suppression lists lets the Controller recreate default device groups and
     * machine nodes on its next refresh. It goes through deletion() so the change can be undone.
     */
    private void restoreMachineDefaults() {
        if (graph.suppressedDeviceGroups.isEmpty() && graph.suppressedMachineNodes.isEmpty()) { message = "No deleted defaults"; return; }
        deletion(() -> { graph.suppressedDeviceGroups.clear(); graph.suppressedMachineNodes.clear(); });
        message = "Recreate machine defaults on the next Controller refresh; Ctrl+Z to undo";
    }
    /**
     * Swaps the working graph with the newest snapshot on the chosen stack and pushes the current
     * graph onto the other, so undo and redo mirror each other. historyAction keeps changed() from
     * clearing the stacks.
     */
    private void deleteHistory(boolean redo) {
        var source = redo ? deleteRedo : deleteUndo; var target = redo ? deleteUndo : deleteRedo;
        if (source.isEmpty()) return;
        target.addLast(deleteSnapshot()); graph = source.removeLast();
        selected = -1; selectedGroup = ""; multiSelected.clear(); linking = -1; linkingPin = ""; drag = -1; dragGroup = "";
        closeMenu(); inspectorScroll = 0; historyAction = true;
        try { changed(); message = redo ? "Edit redone" : "Edit undone"; } finally { historyAction = false; }
    }

    /**
     * Copies through JSON so the duplicate shares no lists with the original. It gets the next
     * free id and sits 32 units down and right.
     */
    private void duplicateNode(Program.Node n) {
        if (!n.systemDeviceKey.isEmpty()) { message = "Required machine node cannot be duplicated"; closeMenu(); return; }
        if (graph.nodes.size() >= Program.MAX_NODES) { message = "Limit: 64 nodes"; closeMenu(); return; }
        Program.Node copy = Program.JSON.fromJson(Program.JSON.toJson(n), Program.Node.class);
        copy.id = graph.nodes.stream().mapToInt(a -> a.id).max().orElse(-1) + 1;
        copy.x = Math.clamp(n.x + 32, -100000, 100000);
        copy.y = Math.clamp(n.y + 32, -100000, 100000);
        graph.nodes.add(copy); selected = copy.id; inspectorScroll = 0; changed();
    }

    /**
     * Destination ids are one above the current maximum, with at most 16 destinations. The new one
     * becomes the selected destination.
     */
    private void addDestination(Program.Node n) {
        if (n.destinations.size() >= 16) { message = "Limit: 16 destinations"; closeMenu(); return; }
        n.destinations.add(new Program.Destination(n.destinations.stream().mapToInt(d -> d.id).max().orElse(-1) + 1, ""));
        destinationIndex = n.destinations.size() - 1; changed();
    }

    /**
     * Removes a destination, with the index clamped into range, together with wires to its side
     * and keep pins and from its route pin. The legacy "to" field and the selected destination
     * index are kept valid.
     */
    private void removeDestination(Program.Node n, int index) {
        if (n.destinations.size() <= 1) { message = "A Move needs at least one destination"; closeMenu(); return; }
        Program.Destination removed = n.destinations.remove(Math.clamp(index, 0, n.destinations.size() - 1));
        graph.connections.removeIf(c -> (c.to() == n.id && (c.input().equals("dest_" + removed.id + "_side") || c.input().equals("dest_" + removed.id + "_keep"))) || (c.from() == n.id && c.output().equals("dest_" + removed.id + "_route")));
        n.to = n.destinations.getFirst().label;
        destinationIndex = Math.min(destinationIndex, n.destinations.size() - 1);
        inspectorScroll = 0; changed();
    }

    /**
     * Port ids are one above the current maximum, with at most 16 inputs.
     */
    private void addSourcePort(Program.Node n) {
        if (n.sourcePorts.size() >= 16) { message = "Limit: 16 Move inputs"; closeMenu(); return; }
        n.sourcePorts.add(n.sourcePorts.stream().mapToInt(Integer::intValue).max().orElse(-1) + 1); changed();
    }

    /**
     * Port 0 is tied to the move's own legacy source label and cannot be removed; other ports also
     * lose their incoming wire.
     */
    private void removeSourcePort(Program.Node n, int port) {
        if (port == 0) { message = "Input 1 preserves the legacy source"; return; }
        n.sourcePorts.remove(Integer.valueOf(port)); graph.disconnect(n.id, "source_" + port); changed();
    }

    /**
     * Rounds to the nearest multiple of 16, halves rounding up: 23 becomes 16, 24 becomes 32 and
     * −8 becomes 0.
     */
    private static int snap(int n) { return Math.round(n / 16.0F) * 16; }
    /**
     * Built-in catalog entries come before registry providers, and menu ordering follows this
     * list.
     */
    private List<MenuEntry> fullMenuEntries() {
        List<MenuEntry> entries = new ArrayList<>();
        for (var entry : NodeCatalog.ENTRIES) entries.add(new MenuEntry(entry.id(), entry.displayName(), entry.category(), entry.keywords(), entry, null));
        for (var provider : NodeWorksRegistry.allNodes()) entries.add(new MenuEntry(provider.id().toString(), provider.displayName(), provider.category(), List.of(), null, provider));
        return entries;
    }
    /**
     * Builds a throwaway node for an entry so wire compatibility can be tested before anything is
     * placed.
     */
    private Program.Node prototype(MenuEntry entry) { return entry.provider() != null ? WireAuthoring.prototype(graph, entry.provider()) : entry.legacy().create(graph.nodes.stream().mapToInt(n -> n.id).max().orElse(-1) + 1, 0, 0); }
    /**
     * Without a wire origin the full list is returned. With one, each entry's prototype is bound
     * to the local context and kept only if WireAuthoring finds a port for the wire. Entries that
     * throw count as incompatible, and the result is cached until the registry revision changes.
     */
    private List<MenuEntry> menuEntries() {
        if (menuWireOrigin == null) return fullMenuEntries();
        if (compatibleMenu == null || menuRegistryRevision != NodeWorksRegistry.revision()) {
            menuRegistryRevision = NodeWorksRegistry.revision();
            compatibleMenu = fullMenuEntries().stream().filter(entry -> {
                try { var node = prototype(entry); if (snapshot.localContext != null) snapshot.localContext.bind(node); return WireAuthoring.candidate(graph, menuWireOrigin, node).isPresent(); } catch (RuntimeException unsupported) { return false; }
            }).toList();
        }
        return compatibleMenu;
    }
    /**
     * True when a provider node needs a capability the snapshot does not list; such entries are
     * drawn in red in the menu.
     */
    private boolean missingModule(MenuEntry entry) { return entry.provider() != null && entry.provider().requiredCapabilities().stream().anyMatch(c -> !snapshot.capabilities.contains(c.toString())); }
    private List<String> menuCategories() { return menuEntries().stream().map(MenuEntry::category).distinct().toList(); }
    private List<MenuEntry> menuIn(String c) { return menuEntries().stream().filter(e -> e.category().equals(c)).toList(); }
    /**
     * Matches the lower-cased search text against id, name, category, keywords and provider id and
     * version. Built-in entries also match "omnicontrol". A blank query matches everything.
     */
    private List<MenuEntry> menuMatches() {
        var query = menuSearch == null ? "" : menuSearch.getValue().trim().toLowerCase(Locale.ROOT);
        return menuEntries().stream().filter(e -> query.isEmpty() || (e.id() + " " + e.displayName() + " " + e.category() + " " + String.join(" ", e.keywords()) + " " + (e.provider() == null ? "omnicontrol" : e.provider().providerId() + " " + e.provider().providerVersion())).toLowerCase(Locale.ROOT).contains(query)).toList();
    }
    /**
     * Places a menu entry at graph coordinates, binds it to the local context or endpoint, adds it
     * to the group under the cursor or the local root, and connects it to a pending wire. When
     * placing from a wire, any failure restores the graph snapshot taken before placement.
     */
    private void add(MenuEntry entry, int gx, int gy) {
        if (graph.nodes.size() >= Program.MAX_NODES) { message = "Limit: 64 nodes"; closeMenu(); return; }
        var origin = menuWireOrigin; var before = origin == null ? null : deleteSnapshot();
        int cursorX = gx, cursorY = gy;
        var source = origin == null ? null : graph.node(origin.node());
        // Keep a node placed from a dragged wire from overlapping the wire's source node
        if (source != null && gx + NODE_WIDTH + 40 > source.x && gx < source.x + NODE_WIDTH + 40 && gy + 100 > source.y - 30 && gy < source.y + nodeHeight(source) + 20) gx = origin.direction() == Program.PinDirection.OUT ? source.x + NODE_WIDTH + 48 : source.x - NODE_WIDTH - 48;
        // Snapping is applied after the overlap shift, so the final spot is on the grid.
        int x = graph.snapToGrid ? snap(gx) : gx, y = graph.snapToGrid ? snap(gy) : gy;
        try {
            Program.Node n;
            if (entry.provider() != null) n = NodeWorksRegistry.place(graph, entry.provider().id(), x, y);
            else { int id = graph.nodes.stream().mapToInt(node -> node.id).max().orElse(-1) + 1; n = entry.legacy().create(id, x, y); graph.nodes.add(n); }
            // Without a local context, a device-opened editor ties the node to its endpoint
            // position. It also adopts the first local label when the node has none.
            if (snapshot.localContext != null) snapshot.localContext.bind(n); else if (snapshot.localEndpoint != null) { n.localDevice = snapshot.localEndpoint.toShortString(); if (n.addonPayload != null && n.addonPayload.has("pos")) n.addonPayload.addProperty("pos", snapshot.localEndpoint.toShortString()); if (n.inventoryLabel.isBlank() && snapshot.localLabels != null && !snapshot.localLabels.isEmpty()) n.inventoryLabel = snapshot.localLabels.getFirst(); }
            // Group membership uses the cursor position for wire placements, since the node may
            // have been shifted aside, and the node position otherwise. Only expanded, shown
            // groups qualify and the first match wins.
            for (var group : graph.groups) if (localGroup(group) && !group.collapsed && (origin == null ? x : cursorX) >= group.x && (origin == null ? x : cursorX) < group.x + group.width && (origin == null ? y : cursorY) >= group.y && (origin == null ? y : cursorY) < group.y + group.height) { NodeGroups.setMember(graph, group, n.id, true); break; }
            if (snapshot.localContext != null && graph.groups.stream().noneMatch(g -> g.members.contains(n.id))) { var root = localRootGroup(); if (root != null) root.members.add(n.id); }
            if (origin != null) {
                // The port chosen for the new node must exist; otherwise the whole placement is
                // rolled back with this message.
                PortDefinition port = WireAuthoring.best(graph, origin, n).orElseThrow(() -> new IllegalArgumentException("No compatible port after placement"));
                var connection = WireAuthoring.link(origin, n.id, port);
                WireAuthoring.connect(graph, origin, n.id, port);
                syncMoveInput(graph.node(connection.to()), connection.input(), connection.from()); cancelWire();
            }
            selected = n.id; selectedGroup = ""; inspectorScroll = 0; registryQuery = ""; destinationIndex = 0; markDirty(); message = entry.displayName() + " added" + (origin == null ? "" : " and connected") + "; Save to apply"; init();
        } catch (IllegalArgumentException error) {
            if (before != null) { graph = before; localIndex = null; validationDirty = true; }
            message = "Cannot add node: " + error.getMessage(); closeMenu();
        }
    }

    /**
     * The canvas rectangle; the same bounds clip wires, cuts and drawing.
     */
    private boolean onCanvas(double x, double y) { return x >= 6 && x < sidebar - 5 && y >= 69 && y < height - 37; }
    private boolean onNode(double mx, double my) { for (var n : graph.nodes) if (GraphCoordinates.nodeHit(mx, my, nodeX(n), nodeY(n), nodeWidth(), nodeScreenHeight(n), 5)) return true; return false; }
    private void openMenu(double x, double y) { openMenu(x, y, null); }
    /**
     * Opens the add-node menu at the cursor and records the graph position for the new node. The
     * menu is clamped so its tallest list fits above the footer. With a wire origin it starts 20
     * px lower to leave room for the "Find producer/consumer" strip above it. The search field
     * gets focus so typing filters at once.
     */
    private void openMenu(double x, double y, WireAuthoring.Origin origin) { closeMenu(); menuWireOrigin = origin; menuOpen = true; menuCategory = ""; menuScroll = 0; submenuScroll = 0; menuGraphX = GraphCoordinates.graph(x, 7, panX, zoomPercent); menuGraphY = GraphCoordinates.graph(y, 70, panY, zoomPercent); menuX = Math.clamp((int) x, 7, Math.max(7, width - 241)); int tallest = menuCategories().stream().mapToInt(c -> menuIn(c).size()).max().orElse(0); int minimumY = origin == null ? 69 : 89; menuY = Math.clamp((int) y, minimumY, Math.max(minimumY, height - 37 - 27 - 20 * Math.max(menuCategories().size(), tallest))); menuSearch = new EditBox(font, menuX + 5, menuY + 5, 145, 17, Component.literal("Search nodes")); menuSearch.setMaxLength(64); menuSearch.setHint(Component.literal("Search nodes...")); menuSearch.setResponder(q -> { menuCategory = ""; menuScroll = 0; submenuScroll = 0; }); addRenderableWidget(menuSearch); setFocused(menuSearch); menuSearch.setFocused(true); }
    /**
     * Also clears the wire filter and its cache; the search field is removed and focus released,
     * so keys return to the canvas.
     */
    private void closeMenu() { menuWireOrigin = null; compatibleMenu = null; menuOpen = false; contextNode = -1; menuCategory = ""; if (menuSearch != null) { removeWidget(menuSearch); menuSearch = null; setFocused(null); } }
    /**
     * Actions offered for the node's kind: pipeline and legacy moves differ only in wording for
     * outputs. Sequence nodes add exec output controls, and all nodes can be duplicated or
     * deleted.
     */
    private List<String> contextActions() { var n = graph.node(contextNode); return n != null && n.kind == Program.Kind.MOVE ? (n.pipeline ? List.of("Add Output", "Remove Output", "Add Input", "Remove Input", "Duplicate", "Delete") : List.of("Add Destination", "Remove Destination", "Add Input", "Remove Input", "Duplicate", "Delete")) : n != null && n.kind == Program.Kind.SEQUENCE ? List.of("Add Exec Output", "Remove Exec Output", "Duplicate", "Delete") : List.of("Duplicate", "Delete"); }
    /**
     * Selects the node and rebuilds the inspector before opening, because init() calls closeMenu
     * and would otherwise clear contextNode.
     */
    private void openNodeMenu(Program.Node n, double x, double y) { closeMenu(); selected = n.id; inspectorScroll = 0; registryQuery = n.kind == Program.Kind.LIST ? "" : n.value; init(); contextNode = n.id; menuOpen = true; menuX = Math.clamp((int) x, 7, Math.max(7, width - 170)); menuY = Math.clamp((int) y, 69, Math.max(69, height - 40 - contextActions().size() * 20)); }
    /**
     * The submenu opens to the right when 310 px fit, and otherwise flips left of the main menu.
     */
    private int submenuX() { return menuX + 310 <= width - 6 ? menuX + 155 : menuX - 155; }
    /**
     * Rows of 20 px that fit between the menu's search strip and the footer, never fewer than one.
     */
    private int menuVisibleRows() { return Math.max(1, (height - 39 - menuY - 27) / 20); }

        /**
         * Handles a left click while a menu is open and returns whether it was consumed. Context
         * menus pick an action by 20 px row. The add menu picks a search match, a category or a
         * submenu entry. Clicks on the search field return false so the edit box receives them,
         * and any other click closes the menu.
         */
        private boolean menuClick(double x, double y) {
            if (contextNode >= 0) {
                Program.Node n = graph.node(contextNode);
                List<String> actions = contextActions();
                if (x >= menuX && x < menuX + 163
                        && y >= menuY && y < menuY + actions.size() * 20) {
                    // The menu is closed before running the action, since actions such as delete
                    // or duplicate rebuild the screen.
                    String action = actions.get(((int) y - menuY) / 20);
                    closeMenu();
                    if (n != null) {
                        switch (action) {
                            case "Add Destination", "Add Output" -> addDestination(n);
                            case "Remove Destination", "Remove Output" -> removeDestination(n, destinationIndex);
                            case "Add Input" -> addSourcePort(n);
                            case "Remove Input" -> removeSourcePort(n, n.sourcePorts.getLast());
                            case "Add Exec Output" ->
                                addSequenceOutput(n);
                            case "Remove Exec Output" ->
                                removeSequenceOutput(n);
                            case "Duplicate" ->
                                duplicateNode(n);
                            case "Delete" ->
                                deleteNode(n);
                            default -> {}
                        }
                    }
                    return true;
                }
                closeMenu();
                return true;
            }
            boolean searching = menuSearch != null && !menuSearch.getValue().isBlank();
            int mainWidth = searching ? 235 : 155;
            if (x >= menuX && x < menuX + mainWidth && y >= menuY + 27
                    && y < menuY + 27 + menuVisibleRows() * 20) {
                // Visible row plus the scroll offset gives the list index.
                int row = ((int) y - menuY - 27) / 20 + menuScroll;
                if (searching) {
                    List<MenuEntry> matches = menuMatches();
                    if (row >= 0 && row < matches.size()) {
                        add(matches.get(row), menuGraphX, menuGraphY);
                    }
                    return true;
                }
                List<String> cats = menuCategories();
                if (row >= 0 && row < cats.size()) {
                    menuCategory = cats.get(row);
                    submenuScroll = 0;
                    return true;
                }
            }
            int sx = submenuX();
            if (!searching && !menuCategory.isEmpty() && x >= sx && x < sx + 155
                    && y >= menuY + 27 && y < menuY + 27 + menuVisibleRows() * 20) {
                int row = ((int) y - menuY - 27) / 20 + submenuScroll;
                List<MenuEntry> entries = menuIn(menuCategory);
                if (row >= 0 && row < entries.size()) {
                    add(entries.get(row), menuGraphX, menuGraphY);
                }
                return true;
            }
            // Clicks on the search field are left to the edit box
            if (menuSearch != null && x >= menuX && x < menuX + mainWidth
                    && y >= menuY && y < menuY + 27) {
                return false;
            }
            closeMenu();
            return true;
        }

        /**
         * Draws the add menu or a node's context menu on top of the canvas, with hover highlights,
         * the wire-origin header, an empty-state line and a tooltip for the hovered entry. Scroll
         * values are clamped here, since list lengths can change with the search text.
         */
        private void renderMenu(GuiGraphics g, int mx, int my) {
            if (!menuOpen) {
                return;
            }
            if (contextNode >= 0) {
                List<String> actions = contextActions();
                g.fill(menuX - 1, menuY - 1, menuX + 164, menuY + actions.size() * 20 + 1, 0xFFF29B38);
                for (int i = 0; i < actions.size(); i++) {
                    int y = menuY + i * 20;
                    g.fill(menuX, y, menuX + 163, y + 20,
                            mx >= menuX && mx < menuX + 163 && my >= y && my < y + 20 ? 0xFF54371D : 0xFF1D2025);
                    g.drawString(font, actions.get(i), menuX + 6, y + 6, 0xFFF2F3F5, false);
                }
                return;
            }
            boolean searching = menuSearch != null && !menuSearch.getValue().isBlank();
            List<MenuEntry> matches = menuMatches();
            List<String> cats = menuCategories();
            int total = searching ? matches.size() : cats.size();
            // Clamped against the current list length, so shrinking search results never leave the
            // view scrolled past the end.
            menuScroll = Math.clamp(menuScroll, 0, Math.max(0, total - menuVisibleRows()));
            int rows = Math.min(menuVisibleRows(), total - menuScroll);
            int w = searching ? 235 : 155;
            g.fill(menuX - 1, menuY - 1, menuX + w + 1, menuY + 28 + rows * 20, 0xFFF29B38);
            g.fill(menuX, menuY, menuX + w, menuY + 27 + rows * 20, 0xFF1D2025);
            MenuEntry hoveredEntry = null;
            for (int i = 0; i < rows; i++) {
                int ry = menuY + 27 + i * 20;
                boolean hover = mx >= menuX && mx < menuX + w && my >= ry && my < ry + 20;
                g.fill(menuX + 1, ry, menuX + w - 1, ry + 19,
                        hover ? 0xFF54371D : 0xFF292D33);
                MenuEntry entry = searching ? matches.get(i + menuScroll) : null;
                String title = searching
                        ? entry.displayName() + " · " + (entry.provider() == null ? "OMNI" : entry.provider().providerId())
                        : cats.get(i + menuScroll) + "  >";
                g.drawString(font, font.plainSubstrByWidth(title, w - 12), menuX + 6, ry + 6,
                        searching
                                ? (missingModule(entry) ? 0xFFEF6269 : 0xFFF2F3F5)
                                : 0xFFF29B38, false);
                if (hover) {
                    hoveredEntry = entry;
                }
            }
            if (!searching && !menuCategory.isEmpty()) {
                List<MenuEntry> entries = menuIn(menuCategory);
                int sx = submenuX();
                submenuScroll = Math.clamp(submenuScroll, 0, Math.max(0, entries.size() - menuVisibleRows()));
                int visible = Math.min(menuVisibleRows(), entries.size() - submenuScroll);
                g.fill(sx - 1, menuY + 26, sx + 156,
                        menuY + 28 + visible * 20, 0xFFF29B38);
                g.fill(sx, menuY + 27, sx + 155, menuY + 27 + visible * 20, 0xFF1D2025);
                for (int i = 0; i < visible; i++) {
                    int ry = menuY + 27 + i * 20;
                    boolean hover = mx >= sx && mx < sx + 155 && my >= ry && my < ry + 20;
                    g.fill(sx + 1, ry, sx + 154, ry + 19,
                            hover ? 0xFF54371D : 0xFF292D33);
                    MenuEntry entry = entries.get(i + submenuScroll);
                    g.drawString(font, font.plainSubstrByWidth(entry.displayName(), 143), sx + 6, ry + 6,
                            missingModule(entry) ? 0xFFEF6269 : 0xFFF2F3F5, false);
                    if (hover) {
                        hoveredEntry = entry;
                    }
                }
            }
            if (menuWireOrigin != null) {
                PortDefinition origin = WireAuthoring.port(graph, menuWireOrigin);
                String label = origin == null ? "Missing port"
                        : origin.label() + " [" + origin.typeId().getPath() + "] "
                                + origin.direction();
                // The wire strip sits 20 px above the menu but never above the canvas top.
                int hy = Math.max(69, menuY - 20);
                g.fill(menuX, hy, Math.min(width - 4, menuX + 235), hy + 18, 0xFF1D2025);
                g.drawString(font, font.plainSubstrByWidth(
                        (menuWireOrigin.direction() == Program.PinDirection.IN ? "Find producer: "
                                : "Find consumer: ") + label, 225), menuX + 5, hy + 5, 0xFFF29B38, false);
            }
            if (total == 0) {
                g.fill(menuX, menuY + 27, menuX + 235, menuY + 47, 0xFF1D2025);
                g.drawString(font, menuWireOrigin == null ? "No matching nodes"
                                : "No compatible nodes available",
                        menuX + 5, menuY + 32, 0xFFB2B8C0, false);
            }
            if (hoveredEntry != null) {
                String detail = hoveredEntry.provider() == null
                        ? "OMNI Core · " + hoveredEntry.category()
                        : hoveredEntry.provider().displayName() + " · " + hoveredEntry.provider().id()
                                + " · " + hoveredEntry.provider().category()
                                + " · " + hoveredEntry.provider().providerId()
                                + " v" + hoveredEntry.provider().providerVersion()
                                + " · schema " + hoveredEntry.provider().schemaVersion();
                if (hoveredEntry.provider() != null && !hoveredEntry.provider().requiredCapabilities().isEmpty()) {
                    detail += (missingModule(hoveredEntry) ? " · MISSING MODULE: "
                            : " · requires ")
                            + hoveredEntry.provider().requiredCapabilities();
                }
                g.renderTooltip(font, font.split(Component.literal(detail), 260), mx, my);
            }
        }

        /**
         * Cycles through network labels; an unknown value restarts at the first. With no labels
         * the empty string is returned and the user is told to place labels first.
         */
        private String nextLabel(String value) {
            if (snapshot.labels == null || snapshot.labels.isEmpty()) {
                message = "Place and name Inventory Labels first";
                return "";
            }
            return snapshot.labels.get((snapshot.labels.indexOf(value) + 1) % snapshot.labels.size());
        }

        /**
         * Starts a save and returns whether it was sent. It refuses for read-only users, pending
         * numeric errors or a bad amount field. It then refits groups, validates, canonicalises
         * for the local context and test-decodes the result. Suppressed device lists that differ
         * from the snapshot turn it into a device edit bound to deviceEditBase. Any
         * IllegalArgumentException becomes the message and nothing is sent.
         */
        private boolean save() {
            if (!security.editable()) {
                message = "Read only - authenticate with the lock";
                return false;
            }
            if (!numericError.isEmpty()) {
                message = numericError;
                saveFailed = true;
                return false;
            }
            if (amount != null) {
                String v = amount.getValue();
                try {
                    int a = v.equalsIgnoreCase("all") ? -1 : Integer.parseInt(v);
                    if (a != -1 && (a < 1 || a > 1_000_000)) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    message = "Fix amount before saving";
                    saveFailed = true;
                    return false;
                }
            }
            try {
                fitEditorGroups();
                graph.validate();
                String encoded = LocalEditorLayout.canonical(graph, snapshot.program, snapshot.localContext).encode();
                Program.decode(encoded);
                // The working encoding is kept so acceptSaveResult can tell whether edits happened
                // during the save. The fingerprint is taken from the exact payload sent.
                sentProgram = graph.encode();
                boolean deviceEdit = !graph.suppressedDeviceGroups.equals(snapshot.program.suppressedDeviceGroups)
                        || !graph.suppressedMachineNodes.equals(snapshot.program.suppressedMachineNodes);
                String payload = deviceEdit
                        ? Program.JSON.toJson(new Net.DeviceEditRequest(deviceEditBase, encoded))
                        : encoded;
                sentFingerprint = Net.fingerprint(payload);
                ClientScreens.send(pos, deviceEdit ? "save_graph_device" : "save_graph", payload);
                saving = true;
                saveFailed = false;
                message = "Saving...";
                return true;
            } catch (IllegalArgumentException e) {
                message = e.getMessage();
                saveFailed = true;
                return false;
            }
        }

        /**
         * Rebuilds up to 30 sorted suggestions for the filter kind: item ids or display names for
         * EXACT and LIST, tag names for TAG, and namespaces otherwise. The match is a lower-case
         * substring, and render shows only the first five.
         */
        private void updateSuggestions(Program.Node n, String query) {
            suggestions.clear();
            String q = query.toLowerCase(Locale.ROOT);
            if (n.kind == Program.Kind.EXACT || n.kind == Program.Kind.LIST) {
                BuiltInRegistries.ITEM.keySet().stream()
                        .filter(id -> id.toString().contains(q)
                                || BuiltInRegistries.ITEM.get(id).getDescription().getString()
                                        .toLowerCase(Locale.ROOT).contains(q))
                        .map(Object::toString).sorted().limit(30).forEach(suggestions::add);
            } else if (n.kind == Program.Kind.TAG) {
                BuiltInRegistries.ITEM.getTagNames().map(t -> t.location().toString())
                        .filter(s -> s.contains(q)).sorted().limit(30).forEach(suggestions::add);
            } else {
                BuiltInRegistries.ITEM.keySet().stream().map(ResourceLocation::getNamespace)
                        .distinct().filter(s -> s.contains(q)).sorted().limit(30).forEach(suggestions::add);
            }
        }


        /**
         * Second line of a node card: catalog target name, survey ability, provider identity for
         * addon nodes, or a per-kind summary of its settings. Move cards show the amount source
         * and the input → output count, e.g. "Amount: All  2→3".
         */
        private String nodeDetail(Program.Node n) {
            if (CatalogBlockNodes.isCatalogNode(n)) {
                String id = SurveyLoadouts.string(n, "block");
                return snapshot.catalogBlocks == null ? "Choose catalog target"
                        : snapshot.catalogBlocks.stream().filter(e -> e.id().toString().equals(id))
                        .map(e -> e.name()).findFirst().orElse("Choose catalog target");
            }
            if (SurveyLoadouts.ABILITY.toString().equals(n.typeId)) {
                return switch (SurveyLoadouts.string(n, "ability")) {
                    case "HIGHLIGHT" -> "Highlight";
                    case "BURST" -> "Burst";
                    default -> "Choose Survey ability";
                };
            }
            if (n.kind == null) {
                return NodeWorksRegistry.providerFor(n)
                        .map(definition -> definition.providerId() + " v" + definition.providerVersion())
                        .orElse("Missing Provider: " + n.typeId);
            }
            return switch (n.kind) {
                case FIRST_OUTPUT -> "First active only";
                case FIRST_AVAILABLE -> "Lock first viable";
                case PRIORITY -> "Fill in order";
                case ROUND_ROBIN -> "Rotate destinations";
                case SPLIT_EVENLY -> "Share evenly";
                case NUMBER -> Long.toString(n.numberValue);
                case BOOLEAN -> Boolean.toString(n.booleanValue);
                case COMPARE -> "Compare: " + n.compareOp;
                case EVERY_INTERVAL -> "Every " + n.interval + " " + n.intervalUnit;
                case COUNT_ITEMS, HAS_ITEMS, IS_EMPTY, IS_FULL, FREE_SPACE -> chosen(n.inventoryLabel);
                case GET_VARIABLE, SET_VARIABLE -> n.variableName.isEmpty() ? "Choose variable"
                        : n.variableName + " (" + n.variableType + ")";
                case DEBUG -> n.debugLabel;
                case SEQUENCE -> n.sequenceOutputs.size() + " Exec outputs";
                case PROGRAM_TICK -> "Program tick event";
                case MOVE, MOVE_RESOURCE -> "Amount: " + (graph.input(n.id, "amount") == null
                        ? (n.amount < 0 ? "All" : Integer.toString(n.amount))
                        : MoveAmountBindings.sourceLabel(graph, n)) + "  "
                        + n.sourcePorts.size() + "→" + n.destinations.size();
                case INVENTORY_INPUT, INVENTORY_OUTPUT, RESOURCE_INPUT, RESOURCE_OUTPUT,
                        REDSTONE_INPUT, REDSTONE_OUTPUT ->
                        endpointLabel(n.inventoryLabel) + " / " + n.side;
                case RESOURCE_FILTER -> n.resourceFilter + " " + n.resourceId;
                case RESOURCE_RESERVE -> "Reserve " + n.keep;
                case RESOURCE_STOCK -> "Stock " + n.keep;
                case RESOURCE_QUERY -> n.resourceFilter + " / " + chosen(n.inventoryLabel);
                case READ_SIGNAL, SET_SIGNAL, PULSE_SIGNAL -> n.channelName;
                case ALL -> "Every item";
                case EXACT, TAG, MOD -> n.value;
                case LIST -> n.items.size() + " selected items";
                case SIDE -> "Face: " + n.side;
                case KEEP -> "Stock " + n.keep + " " + n.keepMode;
                case RESERVE -> "Reserve " + n.keep + " " + n.keepMode;
                default -> "Typed logic";
            };
        }


        private double zoom() {
            return zoomPercent / 100.0;
        }

        private int nodeX(Program.Node n) {
            return GraphCoordinates.screen(n.x, 7, panX, zoomPercent);
        }

        private int nodeY(Program.Node n) {
            return GraphCoordinates.screen(n.y, 70, panY, zoomPercent);
        }


        /**
         * Built on first use and cached until an edit or snapshot sets it back to null.
         */
        private LocalGraphIndex localIndex() {
            if (localIndex == null) {
                localIndex = new LocalGraphIndex(graph, snapshot.localContext);
            }
            return localIndex;
        }

        /**
         * Decides whether a node belongs to the device the editor was opened from. It matches the
         * endpoint position in localDevice or in the payload text, any local label in the node's
         * labels or destinations, or a non-blank local label inside the payload. Without a local
         * endpoint every node counts as local.
         */
        private boolean directlyLocal(Program.Node node) {
            if (snapshot.localEndpoint == null) {
                return true;
            }
            String pos = snapshot.localEndpoint.toShortString();
            if (pos.equals(node.localDevice)
                    || node.addonPayload != null && node.addonPayload.toString().contains(pos)) {
                return true;
            }
            List<String> labels = snapshot.localLabels == null ? List.of() : snapshot.localLabels;
            if (labels.contains(node.inventoryLabel) || labels.contains(node.from)
                    || labels.contains(node.to)) {
                return true;
            }
            for (Program.Destination destination : node.destinations) {
                if (labels.contains(destination.label)) {
                    return true;
                }
            }
            if (node.addonPayload != null) {
                for (String label : labels) {
                    if (!label.isBlank() && node.addonPayload.toString().contains(label)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * A group is hidden when an ancestor is missing or collapsed. In a local-context view,
         * system device groups are hidden and the local index decides. In a device view a group
         * shows when any member is directly local.
         */
        private boolean localGroup(Program.Group group) {
            if (snapshot.localContext != null && group.systemDevice) {
                return false;
            }
            for (String parent = group.parentId; !parent.isEmpty();) {
                Program.Group outer = group(parent);
                if (outer == null || outer.collapsed) {
                    return false;
                }
                parent = outer.parentId;
            }
            if (snapshot.localContext != null) {
                return localIndex().group(group);
            }
            return snapshot.localEndpoint == null || group.members.stream().map(graph::node)
                    .anyMatch(n -> n != null && directlyLocal(n));
        }

        /**
         * In a local context the index decides. Otherwise a grouped node shows only when its first
         * owning group is shown and expanded, and an ungrouped node shows when directly local.
         */
        private boolean visibleNode(Program.Node node) {
            if (snapshot.localContext != null) {
                return localIndex().visible(node);
            }
            Program.Group owner = graph.groups.stream()
                    .filter(g -> g.members.contains(node.id)).findFirst().orElse(null);
            if (owner != null) {
                return localGroup(owner) && !owner.collapsed;
            }
            return directlyLocal(node);
        }

        /**
         * Counts ancestors up to nine levels, stopping at a missing parent, so a parent cycle
         * cannot loop forever.
         */
        private int groupDepth(Program.Group group) {
            int depth = 0;
            String parent = group.parentId;
            while (!parent.isEmpty() && depth < 9) {
                Program.Group outer = group(parent);
                if (outer == null) {
                    break;
                }
                depth++;
                parent = outer.parentId;
            }
            return depth;
        }

        /**
         * Shifts the group, its members and all nested groups by the same graph delta, each
         * clamped to ±100,000.
         */
        private void moveGroup(Program.Group box, int dx, int dy) {
            box.x = Math.clamp(box.x + dx, -100_000, 100_000);
            box.y = Math.clamp(box.y + dy, -100_000, 100_000);
            for (int id : box.members) {
                Program.Node member = graph.node(id);
                if (member != null) {
                    member.x = Math.clamp(member.x + dx, -100_000, 100_000);
                    member.y = Math.clamp(member.y + dy, -100_000, 100_000);
                }
            }
            for (Program.Group child : graph.groups) {
                if (child.parentId.equals(box.id)) {
                    moveGroup(child, dx, dy);
                }
            }
        }

        /**
         * The system device group for the local context, used as the default parent for new nodes
         * and dropped items; null outside a local context.
         */
        private Program.Group localRootGroup() {
            return snapshot.localContext == null ? null : graph.groups.stream()
                    .filter(g -> g.systemDevice && g.deviceKey.equals(snapshot.localContext.key()))
                    .findFirst().orElse(null);
        }

        /**
         * Grows shown groups to fit their members using each node's height.
         */
        private void fitEditorGroups() {
            GroupLayout.expand(graph, this::nodeHeight, this::localGroup);
        }

        private int groupX(Program.Group group) {
            return GraphCoordinates.screen(group.x, 7, panX, zoomPercent);
        }

        private int groupY(Program.Group group) {
            return GraphCoordinates.screen(group.y, 70, panY, zoomPercent);
        }

        /**
         * Collapsed groups are drawn as a fixed 160 by 28 title bar, scaled by zoom.
         */
        private int groupWidth(Program.Group group) {
            return GraphCoordinates.size(group.collapsed ? 160 : group.width, zoomPercent);
        }

        private int groupHeight(Program.Group group) {
            return GraphCoordinates.size(group.collapsed ? 28 : group.height, zoomPercent);
        }

        /**
         * Returns which edges lie within 6 px of the cursor as a bitmask. Near the top-right
         * corner it gives 2 | 4 = 6. Collapsed groups and points well outside give 0.
         */
        private int resizeHit(Program.Group box, double mx, double my) {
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

        private boolean groupHit(Program.Group group, double x, double y) {
            int gx = groupX(group), gy = groupY(group);
            return x >= gx && x < gx + groupWidth(group) && y >= gy && y < gy + groupHeight(group);
        }

        /**
         * Border colour priority: red for errors, then yellow for warnings, then orange when
         * selected, then device online or offline green or grey, then the group's own colour. The
         * title shows member count and "!" or "!n" for issues. Selected, expanded groups show
         * eight resize handles, skipping the centre.
         */
        private void renderGroup(GuiGraphics graphics, Program.Group group) {
            if (!localGroup(group)) return;
            int x = groupX(group), y = groupY(group), w = groupWidth(group), h = groupHeight(group);
            List<String> errors = errors(group);
            boolean warned = !groupWarnings.getOrDefault(group.id, List.of()).isEmpty();
            int border = errors.isEmpty() ? warned ? 0xFFFFC46B
                    : group.id.equals(selectedGroup) || multiSelectedGroups.contains(group.id) ? 0xFFF29B38
                    : group.systemDevice ? group.online ? 0xFF79AD7C : 0xFF50565E : group.color : 0xFFEF6269;
            graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, border);
            graphics.fill(x, y, x + w, y + h, 0xFF202020);
            graphics.fill(x, y, x + w, y + Math.min(22, h), 0xFF35312B);
            String title = (group.systemDevice ? group.online ? "[ON] " : "[OFF] " : "") + group.name
                    + "  [" + group.members.size() + "]"
                    + (errors.isEmpty() ? warned ? " !" : "" : " !" + errors.size());
            graphics.drawString(this.font, this.font.plainSubstrByWidth(title, w - 8), x + 4, y + 5,
                    errors.isEmpty() ? warned ? 0xFFFFC46B : 0xFFF2F3F5 : 0xFFEF6269, false);
            if (group.id.equals(selectedGroup) && !group.collapsed) {
                for (int hx : new int[]{x, x + w / 2, x + w})
                    for (int hy : new int[]{y, y + h / 2, y + h})
                        if (hx != x + w / 2 || hy != y + h / 2)
                            graphics.fill(hx - 3, hy - 3, hx + 4, hy + 4, 0xFFF29B38);
            }
        }

        private int nodeWidth() {
            return GraphCoordinates.size(NODE_WIDTH, zoomPercent);
        }

        private int nodeScreenHeight(Program.Node n) {
            return GraphCoordinates.size(nodeHeight(n), zoomPercent);
        }

        /**
         * Zooms within GraphCoordinates' limits and adjusts pan so the point under the anchor
         * stays put. Nothing happens when the clamped value equals the current one.
         */
        private void changeZoom(int deltaPercent, double anchorX, double anchorY) {
            int next = Math.clamp(zoomPercent + deltaPercent, GraphCoordinates.MIN_ZOOM, GraphCoordinates.MAX_ZOOM);
            if (next == zoomPercent) return;
            panX = GraphCoordinates.anchoredPan(anchorX, 7, panX, zoomPercent, next);
            panY = GraphCoordinates.anchoredPan(anchorY, 70, panY, zoomPercent, next);
            zoomPercent = next;
            zoomReset.setMessage(Component.literal(zoomPercent + "%"));
            message = "Graph zoom " + zoomPercent + "%; scroll canvas or use +/-; click percent to reset";
        }

        /**
         * Every second (20 ticks) it refreshes the lock state and, when clean, the snapshot. It
         * starts, stops and polls Live Data for the selected node every 10 ticks, primes then
         * polls Live Trace every 5 ticks, and drops pulses older than ten seconds. It autosaves 50
         * ticks after the last edit once no gesture is active.
         */
        @Override
        public void tick() {
            super.tick();
            ticks++;
            if (ticks % 20 == 0) security.request();
            if (ticks % 20 == 0 && !dirty && !saving) {
                refresh();
                // The group inspector is rebuilt so its issue rows follow the refreshed snapshot,
                // unless the user is typing.
                if (group(selectedGroup) != null && !(getFocused() instanceof EditBox)) init();
            }
            // Live data is only polled for a node the server already has with the same kind.
            Program.Node local = graph.node(selected), saved = snapshot.program.node(selected);
            int wanted = local != null && saved != null && local.kind == saved.kind && LiveData.supports(local.kind)
                    ? selected : -1;
            // A change of watched node also forces an immediate request instead of waiting for the
            // next 10-tick poll.
            boolean selectionChanged = wanted != lastLiveSelection;
            if (wanted != lastLiveSelection) {
                // Stop the feed for the previously watched node.
                if (lastLiveSelection >= 0) send(pos, "live_stop", "");
                live = null;
                lastLiveSelection = wanted;
                // Shrinks the reserved live rows back to a heading plus one placeholder until new
                // data arrives.
                if (liveStartRow >= 0) inspectorRows = liveStartRow + 2;
            }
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
            while (!tracePulses.isEmpty() && System.currentTimeMillis()
                    - tracePulses.peekFirst().receivedAt() > 10_000) tracePulses.removeFirst();
            // Autosave waits until no drag, marquee, wire or cut gesture is active and
            // 50 ticks have passed since the last edit.
            if (security.editable() && dirty && !saving && !saveFailed && drag < 0 && dragGroup.isEmpty() && !marquee && !wireDragging && !cutting
                    && ticks - lastEditTick >= 50) save();
        }

        /**
         * Paints the header, then either the status panel or the canvas, which is clipped. Canvas
         * layers go grid, groups by depth, wires, legacy wires, nodes, then the wire, cut and
         * marquee overlays. The problem overlay and inspector follow, then the footer, widgets,
         * and last the tooltips and menu.
         */
        @Override
        public void render(GuiGraphics g, int mx, int my, float dt) {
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
            if (statusOpen) { super.render(g, mx, my, dt); g.flush(); renderStatus(g); security.render(g, mx, my); return; }
            // Canvas background and dot grid, clipped to the workspace.
            g.fill(5, 68, sidebar - 4, height - 36, 0xFF14171B);
            g.enableScissor(6, 69, sidebar - 5, height - 37);
            double spacing = 16 * zoom();
            // Finds the first grid column at or right of x = 6. With panX 12 and spacing 16,
            // ceil(−13 / 16) is 0, so columns start at 19, since 3 would fall left of the canvas.
            double firstX = 7 + panX + Math.ceil((-1 - panX) / spacing) * spacing;
            double firstY = 70 + panY + Math.ceil((-1 - panY) / spacing) * spacing;
            for (double gx = firstX; gx < sidebar; gx += spacing) {
                for (double gy = firstY; gy < height - 36; gy += spacing) {
                    int px = (int) Math.round(gx), py = (int) Math.round(gy);
                    g.fill(px, py, px + 1, py + 1, 0xFF34383F);
                }
            }
            // Shallow groups are drawn first, so nested groups sit on top of their parents.
            graph.groups.stream().sorted(Comparator.comparingInt(this::groupDepth))
                    .forEach(group -> renderGroup(g, group));
            for (Program.Connection c : graph.connections) {
                Program.Node from = graph.node(c.from()), to = graph.node(c.to());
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
            // Problems are refreshed before drawing nodes because node borders and detail lines
            // read nodeProblems.
            refreshProblems();
            for (Program.Node node : graph.nodes) if (visibleNode(node)) renderNode(g, node, mx, my);
            if (linking >= 0) {
                Program.Node source = graph.node(linking);
                EditorPin out = source == null ? null : pin(source, linkingPin, linkingDirection);
                if (out != null) line(g, pinX(source, out), pinY(source, out), mx, my, pinColor(out));
            }
            if (cutting) {
                for (CutWire wire : cutWires) if (cutHits.contains(wire.link())) {
                    WireCut.Segment path = wire.path();
                    line(g, (int) path.ax(), (int) path.ay(), (int) path.bx(), (int) path.by(), 0xFFEF6269);
                }
                line(g, (int) cutStartX, (int) cutStartY, (int) cutEndX, (int) cutEndY, 0xFFFF5B45);
            }
            if (marquee) {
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
            // Inspector heading: loader, group name, or node kind or provider name with its id.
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
                    for (int i = 0; i < 5; i++) {
                        int yy = 104 + (groupErrorStartRow + i - inspectorScroll) * 21;
                        // Row 0 summarises; rows 1 to 4 list up to four issues, errors before
                        // warnings. Colours switch to red for rows within the error count.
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
                    // Each thumbnail pixel is a 9 px square, and rows are checked for visibility
                    // one by one.
                    for (int py = 0; py < 8; py++) if (inspectorVisible(yy + py * 9))
                        for (int px = 0; px < 8; px++)
                            g.fill(x + px * 9, yy + py * 9, x + (px + 1) * 9, yy + (py + 1) * 9, image.pixels()[py * 8 + px]);
                }
                if (liveStartRow >= 0) {
                    int heading = 104 + (liveStartRow - inspectorScroll) * 21;
                    if (inspectorVisible(heading))
                        g.drawString(this.font, dirty ? "LIVE DATA (SAVED)" : "LIVE DATA", x, heading + 5, 0xFFF29B38, false);
                    // Without matching live data, a placeholder explains whether the node must be
                    // saved first or the server has not answered yet.
                    List<String> rows = live != null && live.nodeId() == selected ? live.rows()
                            : List.of(snapshot.program.node(selected) == null ? "Save node to start Live Data" : "Waiting for server…");
                    for (int i = 0; i < rows.size(); i++) {
                        int yy = 104 + (liveStartRow + 1 + i - inspectorScroll) * 21;
                        if (inspectorVisible(yy)) g.drawString(this.font, this.font.plainSubstrByWidth(rows.get(i), width - x - 8), x, yy + 5, 0xFFB7CBD7, false);
                    }
                }
                // Suggestion rows show an item icon and name for item filters and the raw id for
                // tags and namespaces. Chosen entries are tinted, and hover shows the full id with
                // an add hint for lists.
                if (n != null && Program.isFilter(n.kind) && n.kind != Program.Kind.ALL)
                    for (int i = 0; i < Math.min(5, suggestions.size()); i++) {
                        int y = resultY + i * 21;
                        if (!inspectorVisible(y)) continue;
                        String id = suggestions.get(i);
                        boolean item = n.kind == Program.Kind.EXACT || n.kind == Program.Kind.LIST;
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
            // While a wire is held the footer shows the linking hint instead of the last message.
            g.drawString(this.font, this.font.plainSubstrByWidth(linking >= 0 ? linkHint() : message, width - 12), 6, height - 29, 0xFFF2F3F5, false);
            if (debugOn && traceTruncated) {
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
            // Live rows too wide for the sidebar show in full as a tooltip on hover.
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
                // Nodes are hit-tested last-drawn first, so the node on top wins.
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
            // The menu is raised in z so it draws above widgets and item icons, and its search box
            // is rendered again at that depth.
            if (menuOpen) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 400);
                renderMenu(g, mx, my);
                if (menuSearch != null) menuSearch.render(g, mx, my, dt);
                g.pose().popPose();
            }
            security.render(g, mx, my);
        }

        /**
         * Status panel showing the snapshot's status lines, wrapped to the panel width. Lines are
         * 11 px apart, e.g. a height of 240 fits (240 − 132) / 11 = 9 lines, and the footer shows
         * the visible range such as "Entries 1-9 / 20".
         */
        private void renderStatus(GuiGraphics g) {
            g.fill(5, 68, width - 5, height - 35, 0xFF1D2025);
            g.drawString(font, "NETWORK & EXECUTION STATUS  (scroll)", 12, 76, 0xFFF29B38, false);
            List<FormattedCharSequence> lines = statusLines();
            int visible = Math.max(1, (height - 132) / 11);
            statusScroll = Math.clamp(statusScroll, 0, Math.max(0, lines.size() - visible));
            for (int i = 0; i < visible && i + statusScroll < lines.size(); i++)
                g.drawString(font, lines.get(i + statusScroll), 12, 94 + i * 11, 0xFFF2F3F5, false);
            g.drawString(font, "Entries " + (lines.isEmpty() ? 0 : statusScroll + 1) + "-" + Math.min(lines.size(), statusScroll + visible) + " / " + lines.size(), 12, height - 48, 0xFFB2B8C0, false);
        }

        private List<FormattedCharSequence> statusLines() {
            ArrayList<FormattedCharSequence> lines = new ArrayList<>();
            if (snapshot.status != null) for (String entry : snapshot.status) lines.addAll(font.split(Component.literal(entry), width - 28));
            return lines;
        }

        /**
         * Scroll targets in priority order: status panel, problem overlay, add menu or submenu,
         * canvas zoom, then inspector. The inspector scroll is clamped to the rows built by
         * init(), which runs again so widgets move.
         */
        @Override
        public boolean mouseScrolled(double x,double y,double h,double vertical) {
            if (statusOpen) {
                statusScroll = Math.max(0, statusScroll - (int) Math.signum(vertical) * 3);
                return true;
            }
            if (!problemsCollapsed && !problems.isEmpty() && x >= problemsX() && x < problemsX() + problemsWidth() && y >= 76 && y < 99 + problemsRows() * 33) {
                problemScroll = Math.clamp(problemScroll - (int) Math.signum(vertical), 0, Math.max(0, problems.size() - problemsRows()));
                return true;
            }
            if (menuOpen && contextNode < 0) {
                int shift = -(int) Math.signum(vertical) * 2;
                boolean searching = menuSearch != null && !menuSearch.getValue().isBlank();
                if (!searching && !menuCategory.isEmpty() && x >= submenuX() && x < submenuX() + 155) {
                    submenuScroll = Math.clamp(submenuScroll + shift, 0, Math.max(0, menuIn(menuCategory).size() - menuVisibleRows()));
                } else {
                    menuScroll = Math.clamp(menuScroll + shift, 0, Math.max(0, (searching ? menuMatches().size() : menuCategories().size()) - menuVisibleRows()));
                }
                return true;
            }
            if (onCanvas(x, y) && !menuOpen) {
                changeZoom((int) Math.signum(vertical) * 5, x, y);
                return true;
            }
            if (x >= sidebar && (graph.node(selected) != null || group(selectedGroup) != null)) {
                int visible = Math.max(1, (height - 143) / 21);
                inspectorScroll = Math.clamp(inspectorScroll - (int)Math.signum(vertical) * 2, 0, Math.max(0, inspectorRows - visible));
                init();
                return true;
            }
            return super.mouseScrolled(x,y,h,vertical);
        }

        /**
         * Footer hint while linking, naming the held pin's type; it looks the pin up only as an
         * output, so other pins show the generic hint.
         */
        private String linkHint() {
            Program.Node n = graph.node(linking);
            EditorPin out = n == null ? null : pin(n, linkingPin, Program.PinDirection.OUT);
            return out == null ? "Select an output pin" : "Connect " + out.typeId() + " output to a matching input; Esc cancels";
        }

        /**
         * Registry ports for addon nodes and catalog pins for built-in kinds. Catalog pin types
         * map to ids like "omnicontrol:item_flow", so both kinds compare by type id.
         */
        private List<EditorPin> allPins(Program.Node n){
            if(n==null)return List.of();
            if(n.typeId!=null&&!n.typeId.isBlank())return NodeWorksRegistry.ports(n).stream().map(port->new EditorPin(port.id(),port.label(),port.typeId(),port.direction(),null)).toList();
            return NodeCatalog.pins(n).stream().map(port->new EditorPin(port.id(),port.label(),ResourceLocation.fromNamespaceAndPath("omnicontrol",port.type().name().toLowerCase(Locale.ROOT)),port.direction(),port.type())).toList();
        }

        private List<EditorPin> pins(Program.Node n,Program.PinDirection direction){return allPins(n).stream().filter(p->p.direction()==direction).toList();}

        private EditorPin pin(Program.Node n,String id,Program.PinDirection direction){return allPins(n).stream().filter(p->p.id().equals(id)&&p.direction()==direction).findFirst().orElse(null);}

        /**
         * The hit radius follows the scaled pin size, clamped to 2..7 px, so pins stay clickable
         * when zoomed out.
         */
        private boolean pinHit(double mx,double my,Program.Node n,EditorPin p){
            int radius=Math.max(2,Math.min(7,(GraphCoordinates.size(16,zoomPercent)-1)/2));
            return GraphCoordinates.pinHit(mx,my,pinX(n,p),pinY(n,p),radius);
        }

        private int nodeHeight(Program.Node n) {return GroupLayout.nodeHeight(n);}

        /**
         * Pins stack 16 units apart from 45 units below the node top, separately for inputs and
         * outputs, and then scale by zoom.
         */
        private int pinY(Program.Node n,EditorPin p){return nodeY(n)+GraphCoordinates.size(45+pins(n,p.direction()).indexOf(p)*16,zoomPercent);}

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
            // Registry pins without a PinType are coloured by typeId path, with a default colour
            // for unknown paths.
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
            // Negative ids mean no reference.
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
            // Scans newest first so the most recent matching pulse wins.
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

        /**
         * A pulse animates for 2.5 s after it arrived.
         */
        private boolean fresh(TracePulse pulse) {
            return pulse != null && System.currentTimeMillis() - pulse.receivedAt() < 2500L;
        }

        /** Distance from a point to the segment (x,y)-(xx,yy). */
        private static double segmentDistance(double px, double py, double x, double y, double xx, double yy) {
            // Projects the point onto the segment and clamps the projection to the ends. A
            // zero-length segment measures to its start point.
            double dx = xx - x;
            double dy = yy - y;
            double t = dx == 0.0 && dy == 0.0 ? 0.0 : Math.clamp(((px - x) * dx + (py - y) * dy) / (dx * dx + dy * dy), 0.0, 1.0);
            return Math.hypot(px - x - t * dx, py - y - t * dy);
        }

        /**
         * Shows a tooltip for the first trace-relevant spot within 5 px of the cursor. Device
         * stubs on move outputs are checked first, then wires: move device wires give the move
         * detail, exec wires the time since they fired, and flow wires the move that crossed them
         * or a disabled note for an unassigned output. The first wire near the cursor ends the
         * search even when nothing is shown.
         */
        private void renderTraceTooltip(GuiGraphics g, int mx, int my) {
            for (Program.Node move : graph.nodes) {
                if (move.kind != Program.Kind.MOVE) continue;
                for (EditorPin output : pins(move, Program.PinDirection.OUT)) {
                    if (output.type() != Program.PinType.DEVICE || segmentDistance(mx, my, pinX(move, output), pinY(move, output),
                            pinX(move, output) + GraphCoordinates.size(23, zoomPercent), pinY(move, output)) > 5.0) continue;
                    TracePulse pulse = recentTrace(LiveTrace.Kind.MOVE, move.id, output.id(), -1, null);
                    if (pulse != null) {
                        LiveTrace.Event event = pulse.event();
                        String item = event.item().isBlank() ? "items" : event.item();
                        String detail = event.amount() + " \u00d7 " + item + "  " + event.source() + " \u2192 " + event.destination() + "  \u2022 "
                                + String.format(Locale.ROOT, "%.1fs ago", (System.currentTimeMillis() - pulse.receivedAt()) / 1000.0);
                        g.renderTooltip(font, Component.literal(detail), mx, my);
                        return;
                    }
                }
            }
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
            // Position along the wire is the age modulo 850 ms, so a pulse 1,275 ms old sits
            // halfway.
            long age = Math.max(0L, System.currentTimeMillis() - pulse.receivedAt());
            double progress = age % 850L / 850.0;
            int px = x + (int) Math.round((xx - x) * progress);
            int py = y + (int) Math.round((yy - y) * progress);
            g.fill(px - 3, py - 3, px + 4, py + 4, color);
        }

        /** Newest fresh move trace whose resolved route crosses the wire from -> to; looks at up to 16 moves. */
        private TracePulse flowPulse(int from, int to) {
            // Walks pulses newest first and stops at the first stale one, since older ones are
            // stale too. At most 16 move pulses are examined. Resource moves follow their flow
            // chains; pipeline moves match the traced source or destination label to a resolved
            // path containing the wire.
            if (!debugOn) return null;
            int checked = 0;
            Iterator<TracePulse> iterator = tracePulses.descendingIterator();
            while (iterator.hasNext() && checked < 16) {
                TracePulse pulse = iterator.next();
                if (!fresh(pulse)) break;
                if (pulse.event().kind() != LiveTrace.Kind.MOVE) continue;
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
                            List<Integer> path = new ArrayList<>(source.path());
                            // The move is appended to source paths so the final hop into the move
                            // also counts as a wire.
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

        /**
         * True when from and to appear as consecutive ids, i.e. the wire is one hop of the path.
         */
        private boolean pathContainsWire(List<Integer> path, int from, int to) {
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
            // Chains are walked back from each input to a Resource Input and forward from each
            // output to a Resource Output. The visited sets stop at loops, and each chain counts
            // only when its endpoint label matches the event.
            for (int port : move.sourcePorts) {
                List<Integer> path = new ArrayList<>();
                path.add(move.id);
                Program.Connection link = graph.input(move.id, "source_" + port);
                Set<Integer> visited = new HashSet<>();
                while (link != null && visited.add(link.from())) {
                    Program.Node source = graph.node(link.from());
                    if (source == null) break;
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
                        link = next.isEmpty() ? null : next.getFirst();
                    }
                }
            }
            return false;
        }

        /**
         * Draws a wire in its pin colour and overlays trace activity. Exec wires are drawn doubled
         * and light up when they just fired. Move device wires show the move's recent pulse, and
         * flow wires show a move whose route crosses them.
         */
        private void pinWire(GuiGraphics g, Program.Node from, EditorPin out, Program.Node to, EditorPin in) {
            int x=pinX(from,out);
            int y=pinY(from,out);
            int xx=pinX(to,in);
            int yy=pinY(to,in);
            line(g,x,y,xx,yy,pinColor(out));
            TracePulse pulse;
            if(out.type()==Program.PinType.EXEC){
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
                pulse=flowPulse(from.id,to.id);
                if(pulse!=null){
                    line(g,x,y,xx,yy,pinColor(out)|0xFF000000);
                    movingDot(g,x,y,xx,yy,pulse,0xFFFFFFB5);
                }
            }
        }

        /**
         * The problem overlay is right-aligned 8 px left of the sidebar and is at most 260 px
         * wide. With sidebar 600 it spans x 332 to 592.
         */
        private int problemsX() {
            return Math.max(8, sidebar - Math.min(260, sidebar - 18) - 8);
        }

        private int problemsWidth() {
            return Math.min(260, sidebar - 18);
        }

        /**
         * At most five problems are shown at a time; the rest are scrolled.
         */
        private int problemsRows() {
            return Math.min(5, problems.size());
        }
        /**
         * Header shows the count and a collapse toggle, coloured red when any entry is an error
         * and yellow otherwise. Each visible entry takes 33 px with its title and reason, and the
         * scroll is clamped here as the list can shrink between frames.
         */
        private void renderProblems(GuiGraphics g, int mx, int my) {
            if (problems.isEmpty() || statusOpen) return;
            int x = problemsX(), y = 76, w = problemsWidth();
            int h = 23 + (problemsCollapsed ? 0 : problemsRows() * 33);
            boolean error = problems.stream().anyMatch(p -> !p.warning());
            int accent = error ? 0xFFEF6269 : 0xFFFFC46B;
            g.fill(x, y, x + w, y + h, accent);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1D2025);
            g.fill(x + 1, y + 1, x + w - 1, y + 22, 0xFF25282E);
            g.drawString(font, "! " + problems.size() + " PROBLEM"
                    + (problems.size() == 1 ? "" : "S"), x + 7, y + 7, accent, false);
            g.drawString(font, problemsCollapsed ? "+" : "-", x + w - 14, y + 7, 0xFFF29B38, false);
            if (problemsCollapsed) return;
            problemScroll = Math.clamp(problemScroll, 0,
                    Math.max(0, problems.size() - problemsRows()));
            for (int row = 0; row < problemsRows(); row++) {
                Problem problem = problems.get(problemScroll + row);
                int ry = y + 23 + row * 33;
                boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + 33;
                if (hover) g.fill(x + 2, ry, x + w - 2, ry + 32, 0xFF303941);
                g.drawString(font, font.plainSubstrByWidth(problem.title(), w - 14)
                        , x + 7, ry + 3, 0xFFF2F3F5, false);
                g.drawString(font, font
                                .plainSubstrByWidth(problem.reason(), w - 14), x + 7, ry + 17
                        , problem.warning() ? 0xFFFFC46B : 0xFFEF6269, false);
            }
        }
        /**
         * Selects the problem's node or group and pans so its centre lands in the middle of the
         * canvas, keeping the current zoom. Entries whose target no longer exists are ignored.
         */
        private void focusProblem(Problem problem) {
            Program.Node node = problem.nodeId() < 0 ? null : graph.node(problem.nodeId());
            Program.Group group = problem.groupId().isEmpty() ? null : group(problem.groupId());
            if (node == null && group == null) return;
            selected = node == null ? -1 : node.id;
            selectedGroup = group == null ? "" : group.id;
            multiSelected.clear();
            inspectorScroll = 0;
            int gx = node == null ? group.x + group.width / 2 : node.x + NODE_WIDTH / 2;
            int gy = node == null ? group.y + group.height / 2 : node.y + nodeHeight(node) / 2;
            panX = (sidebar + 7) / 2 - 7 - GraphCoordinates.size(gx, zoomPercent);
            panY = (height + 70 - 36) / 2 - 70 - GraphCoordinates.size(gy, zoomPercent);
            init();
        }
        // True when the snapshot's local context is not valid and refers to this node.
        private boolean localTargetInvalid(Program.Node n){return snapshot.localContext!=null&&!"Valid".equals(snapshot.localContext.status())&&snapshot.localContext.typeId().equals(n.typeId)&&snapshot.localContext.references(n);}
        /**
         * Completes the held wire onto this pin, mirrors legacy move fields, selects the target
         * and clears the wire. A rejection from WireAuthoring leaves the wire held and shows the
         * reason.
         */
        private boolean connectPin(Program.Node n, EditorPin p){
            try{
                PortDefinition port=new PortDefinition(p.id(),p.label(),p.typeId(),p.direction());
                Program.Connection link=WireAuthoring.link(wireOrigin(),n.id,port);
                WireAuthoring.connect(graph,wireOrigin(),n.id,port);
                syncMoveInput(graph.node(link.to()),link.input(),link.from());
                markDirty(); selected=n.id; cancelWire();
                message="Connected "+p.label(); init(); return true;
            }catch(IllegalArgumentException e){message="Connection rejected: "+e.getMessage();return false;}
        }
        /**
         * Drops a dragged wire onto the topmost visible node under the cursor. It returns true
         * only when a pin was hit and a connection attempted; hitting the node body or empty
         * canvas returns false.
         */
        private boolean dropWire(double x,double y){
            if(!onCanvas(x,y)) return false;
            List<Program.Node> reverse=new ArrayList<>(graph.nodes); Collections.reverse(reverse);
            for(Program.Node target:reverse) if(visibleNode(target)&&GraphCoordinates.nodeHit(x,y,nodeX(target),nodeY(target),nodeWidth(),nodeScreenHeight(target),5)){
                for(EditorPin p:allPins(target)) if(pinHit(x,y,target,p)){connectPin(target,p);return true;}
                return false;
            }
            return false;
        }
        /**
         * Right-click disconnects the pin's wires. Left-click on an opposite-direction pin
         * completes a held wire, and otherwise starts a new wire from this pin.
         */
        private boolean pinClick(Program.Node n,double mx,double my,int button){
            for(EditorPin p:allPins(n)){
                if(!pinHit(mx,my,n,p)) continue;
                if(button==1){
                    if(p.direction()==Program.PinDirection.IN){disconnectInput(n,p.id());markDirty();message="Disconnected "+p.label();init();}
                    else{disconnectOutput(n,p.id());markDirty();message="Disconnected output "+p.label();}
                    return true;
                }
                if(button!=0) return false;
                if(linking>=0&&p.direction()!=linkingDirection){connectPin(n,p);return true;}
                linking=n.id; linkingPin=p.id(); linkingDirection=p.direction();
                wireTargets.clear(); wireDragging=true; wireMoved=false;
                wireStartX=mx; wireStartY=my; lastMouseX=mx; lastMouseY=my;
                message="Drag to a compatible "+(p.direction()==Program.PinDirection.IN?"output":"input")
                        +" \u00b7 SPACE to find nodes";
                return true;
            }
            return false;
        }
        /**
         * Click order: lock UI, read-only selection, cut cancel, open menu, problem overlay,
         * status panel, widgets, filter suggestions, then canvas. On the canvas it checks pins,
         * the routing strip, the node menu, pan, group resize, node select or drag, Shift-cut,
         * group select or drag, and finally a marquee on empty space.
         */
        @Override public boolean mouseClicked(double mx,double my,int b){
            security.position(width, 0);
            if(security.click(mx, my, b)) return true;
            // Read-only users may only select nodes to inspect them; every other click is
            // swallowed.
            if(!security.editable()) {
                if(b == 0) for(Program.Node n : graph.nodes) if(visibleNode(n)
                        && GraphCoordinates.nodeHit(mx, my, nodeX(n), nodeY(n),
                        nodeWidth(), nodeScreenHeight(n), 5)) { selected=n.id;
                    inspectorScroll=0; init(); return true; }
                return true;
            }
            if(cutting && b!=0){cancelCut();return true;}
            if(menuOpen){if(b==0){if(menuClick(mx,my)) return true;} else closeMenu();}
            refreshProblems(); if(b==0 && !problems.isEmpty()
                    && mx>=problemsX() && mx<problemsX()+problemsWidth()
                    && my>=76 && my<99+(problemsCollapsed ? 0
                            : problemsRows() * 33)) {
                if(my < 99) {
                    problemsCollapsed=!problemsCollapsed; return true;
                }
                // Rows start 99 px down and are 33 px tall, offset by the overlay's scroll.
                int index = problemScroll + (int) (my - 99) / 33;
                if(index >= 0 && index < problems.size()) {
                    focusProblem(problems.get(index)); return true;
                }
            }
            if(statusOpen && my >= 68) return true;
            if(super.mouseClicked(mx,my,b)) return true;
            // Left-clicking a suggestion sets an exact value or appends to a list, up to 64 items,
            // without duplicates.
            Program.Node sel=graph.node(selected); if(b==0&&sel!=null&&Program.isFilter(sel.kind)&&sel.kind!=Program.Kind.ALL&&mx>=sidebar+7&&mx<width-7&&my>=resultY&&my<resultY+21*5 && my >= 104 && my < height - 39){int i=((int)my-resultY)/21;if(i>=0&&i<Math.min(5,suggestions.size())){String id=suggestions.get(i);if(sel.kind==Program.Kind.LIST){if(!sel.items.contains(id)){if(sel.items.size()>=64){message="Limit: 64 items per List";return true;}sel.items.add(id);}}else{sel.value=id;registryQuery=id;}markDirty();message="Registry item selected; Save to apply";init();return true;}}
            // Clicks in the sidebar, header or footer that no widget took are not canvas clicks.
            if(mx>=sidebar-4||my<68||my>=height-36)return false;
            if(b==0)setFocused(null);
            List<Program.Node> reverse=new ArrayList<>(graph.nodes); Collections.reverse(reverse);
            // Pins are tested only on the topmost node under the cursor, using a wider 7 px margin
            // so pins on the node edge are reachable.
            if(b==0||b==1) for(Program.Node n:reverse) if(visibleNode(n)&&GraphCoordinates.nodeHit(mx,my,nodeX(n),nodeY(n),nodeWidth(),nodeScreenHeight(n),7)){if(pinClick(n,mx,my,b))return true;break;}
            // The strip 30 to 44 units below a flow move's top cycles its routing policy, or jumps
            // to the routing node that controls it.
            if(b==0)for(Program.Node n:reverse) if(visibleNode(n)&&(n.kind==Program.Kind.MOVE&&n.pipeline||n.kind==Program.Kind.MOVE_RESOURCE)&&mx>=nodeX(n)&&mx<nodeX(n)+nodeWidth()&&my>=nodeY(n)+30*zoom()&&my<nodeY(n)+44*zoom()){Program.Node c=n.kind==Program.Kind.MOVE_RESOURCE?null:routingController(n);if(c==null){n.routingPolicy=nextRouting(n.routingPolicy);selected=n.id;changed();}else{selected=c.id;inspectorScroll=0;init();}return true;}
            if(b==1)for(Program.Node n:reverse) if(visibleNode(n)&&GraphCoordinates.nodeHit(mx,my,nodeX(n),nodeY(n),nodeWidth(),nodeScreenHeight(n),5)){openNodeMenu(n,mx,my);return true;}
            // Right-clicking empty canvas opens the add menu and also starts panning, so a
            // right-drag pans.
            if(b==1&&onCanvas(mx,my)){openMenu(mx,my);panning=true;return true;}
            if(b==2){panning=true;return true;}
            // Resize handles are checked before node hits, so grabbing a group edge resizes even
            // when a node overlaps it.
            if(b==0)
            for(Program.Group box:graph.groups) if(localGroup(box)
                    && resizeHit(box, mx, my) != 0) {
                selected=-1;
                selectedGroup=box.id;
                multiSelected.clear();
                dragGroup=box.id;
                resizeEdges=resizeHit(box, mx, my);
                dragRemainderX=dragRemainderY=0;
                init();
                return true;
            }
            if(b==0) for(Program.Node n:reverse){
                if(!visibleNode(n)) continue;
                int x=nodeX(n), y=nodeY(n);
                if(GraphCoordinates.nodeHit(mx, my, x, y, nodeWidth(),
                        nodeScreenHeight(n), 5)) {
                    // Ctrl-click adds or removes the node from the multi-selection, first seeding
                    // it with the single selected node.
                    if(hasControlDown()) {
                        selectedGroup=""; if(multiSelected.isEmpty() && selected >= 0)
                            multiSelected.add(selected);
                        if(!multiSelected.add(n.id)) multiSelected.remove(n.id);
                        message=multiSelected.size() + " nodes selected"; init();
                        return true;
                    }
                    multiSelected.clear(); multiSelectedGroups.clear(); selectedGroup="";
                    if(selected!=n.id){inspectorScroll=0;registryQuery=n.kind==Program.Kind.LIST?"":n.value;destinationIndex=0;}
                    // Only the 34-unit title area starts a drag; clicks lower on the card just
                    // select.
                    selected=n.id;drag= my < y + 34 * zoom() ? n.id : -1;dragMoved=false;dragRemainderX=dragRemainderY=0;init();return true;
                }
            }
            if(b==0 && hasShiftDown() && onCanvas(mx, my)) {
                beginCut(mx, my); return true;
            }
            if(b==0) {
                // Deeper groups are tested first so the innermost group under the cursor is
                // chosen.
                List<Program.Group> grouped = new ArrayList<>(graph.groups);
                grouped.sort(Comparator.comparingInt(
                        this::groupDepth).reversed());
                for(Program.Group box : grouped) if(localGroup(box)
                        && groupHit(box, mx, my)) {
                    selected=-1; multiSelected.clear(); inspectorScroll=0;
                    if(hasControlDown()) {
                        if(!multiSelectedGroups.add(box.id))
                            multiSelectedGroups.remove(box.id);
                        selectedGroup=""; message=multiSelectedGroups.size()
                                + " Groups selected"; init(); return true;
                    }
                    multiSelectedGroups.clear(); selectedGroup=box.id;
                    // Only the 22-unit title bar drags a group.
                    dragGroup= my < groupY(box) + 22 * zoom() ? box.id : "";
                    dragRemainderX=dragRemainderY=0; init(); return true;
                }
            }
            // An empty-canvas click starts a marquee. With Ctrl, the current multi-selection is
            // kept as its base.
            if(b==0){selected=-1; selectedGroup=""; marqueeBase.clear();
                if(hasControlDown()) marqueeBase.addAll(multiSelected);
                else { multiSelected.clear(); multiSelectedGroups.clear(); }
                marquee=true;marqueeX=marqueeEndX=mx;marqueeY=marqueeEndY=my;
                linking=-1;
                linkingPin = ""; init();
                return true;}
            return false;
        }

        // Plots a 2px line by stepping along the longer axis, capped at 2000 steps.
        private void line(GuiGraphics g,int x,int y,int xx,int yy,int c){int steps=Math.min(2000,Math.max(Math.abs(xx-x),Math.abs(yy-y)));for(int i=0;i<=steps;i++){int px=x+(xx-x)*i/Math.max(1,steps),py=y+(yy-y)*i/Math.max(1,steps);g.fill(px,py,px+2,py+2,c);}}
        /**
         * Draws a node card in graph units under a zoom transform. The border is red for errors,
         * yellow for warnings, orange when selected and grey otherwise. Nodes with exec pins get a
         * darker header, and kinds are mapped to readable titles.
         */
        private void renderNode(GuiGraphics g,Program.Node n,int mx,int my){g.pose().pushPose();g.pose().translate(nodeX(n),nodeY(n),0);g.pose().scale((float)zoom(),(float)zoom(),1f);int h=nodeHeight(n); List<Problem> issues = nodeProblems.getOrDefault(n.id, List.of()); int edge = issues.stream().anyMatch(p -> !p.warning()) ? 0xFFEF6269 : issues.isEmpty() ? (n.id == selected || multiSelected.contains(n.id) ? 0xFFF29B38 : 0xFF50565E) : 0xFFFFC46B; g.fill(-2,-2,162,h+2,edge); g.fill(0,0,160,h,0xFF292D33);boolean exec=allPins(n).stream().anyMatch(p->p.type()==Program.PinType.EXEC);g.fill(0,0,160,14,exec?0xFF54371D:0xFF25282E);String title=n.kind==null? NodeWorksRegistry.providerFor(n).map(NodeDefinition::displayName).orElse("MISSING PROVIDER"):n.kind==Program.Kind.NUMBER?"INTEGER":n.kind==Program.Kind.MOVE?"MOVE ITEMS":n.kind==Program.Kind.MOVE_RESOURCE?"MOVE "+n.resourceFamily:n.kind==Program.Kind.INVENTORY_INPUT?"INVENTORY INPUT":n.kind==Program.Kind.INVENTORY_OUTPUT?"INVENTORY OUTPUT":n.kind==Program.Kind.RESOURCE_INPUT?n.resourceFamily+" INPUT":n.kind==Program.Kind.RESOURCE_OUTPUT?n.resourceFamily+" OUTPUT":n.kind==Program.Kind.RESOURCE_FILTER?n.resourceFamily+" FILTER":n.kind==Program.Kind.RESOURCE_RESERVE?"RESERVE "+n.resourceFamily:n.kind==Program.Kind.RESOURCE_STOCK?"STOCK "+n.resourceFamily:n.kind==Program.Kind.RESOURCE_QUERY?n.resourceFamily+" QUERY":n.kind.toString();g.drawString(font,font.plainSubstrByWidth(title+" #"+n.id,150),5,3,0xFFF2F3F5,false);
            // The detail line is replaced by the first problem's reason when there is one.
            g.drawString(font, font.plainSubstrByWidth(issues.isEmpty() ? nodeDetail(n)
                            : issues.getFirst().reason(), 150), 5, 21,
                    issues.isEmpty() ? 0xFFB2B8C0 : issues
                            .getFirst().warning() ? 0xFFFFC46B : 0xFFEF6269, false);
            // Pins are drawn by type: exec as a diamond, boolean and device as a hexagon with a
            // hole, others as a square ring. While a wire is held, opposite-direction pins get a
            // ring showing compatibility: orange compatible, red hovered but incompatible, grey
            // otherwise. Device outputs show a stub that animates on recent moves.
            if(n.kind==Program.Kind.MOVE&&n.pipeline||n.kind==Program.Kind.MOVE_RESOURCE){Program.Node c=n.kind==Program.Kind.MOVE_RESOURCE?null:routingController(n);String r=c==null?("Routing: "+routingName(n.routingPolicy)+" v"):"Routing: "+routingName(c.kind)+" #"+c.id;g.drawString(font,font.plainSubstrByWidth(r,150),5,32,c==null?0xFFF1DF91:0xFFBBA9EA,false);}Program.Node source=graph.node(linking);EditorPin from=source==null?null:pin(source,linkingPin,linkingDirection);for(EditorPin p:allPins(n)){int px=p.direction()==Program.PinDirection.OUT?160:0,py=45+pins(n,p.direction()).indexOf(p)*16,col=pinColor(p);if(n.id==linking&&p.id().equals(linkingPin))col=0xFFFFD36B;boolean hovered=pinHit(mx,my,n,p),compat=from!=null&&p.direction()!=from.direction();if(compat){int outer=targetCompatible(n,p)?0xFFFFB85F:hovered?0xFFEF6269:0xFF50565E;g.fill(px-6,py-6,px+7,py+7,outer);g.fill(px-4,py-4,px+5,py+5,0xFF292D33);}if(p.type()==Program.PinType.EXEC)for(int row=-4;row<=4;row++){int e=4-Math.abs(row);g.fill(px-e,py+row,px+e+1,py+row+1,col);}else if(p.type()==Program.PinType.BOOLEAN||p.type()==Program.PinType.DEVICE){for(int row=-3;row<=3;row++){int e=row==0?4:Math.abs(row)==3?2:3;g.fill(px-e,py+row,px+e+1,py+row+1,col);}g.fill(px-1,py-1,px+2,py+2,0xFF292D33);}else{g.fill(px-3,py-3,px+4,py+4,col);g.fill(px-1,py-1,px+2,py+2,0xFF292D33);}if(p.type()==Program.PinType.DEVICE){TracePulse pulse=recentTrace(LiveTrace.Kind.MOVE,n.id,p.id(),-1,null);if(fresh(pulse)){g.fill(px+4,py-1,px+23,py+1,0xFF9BF3C2);movingDot(g,px+4,py,px+23,py,pulse,0xFFFFFFB5);}}String label=font.plainSubstrByWidth(p.label(),68);g.drawString(font,label,p.direction()==Program.PinDirection.IN?8:152-font.width(label),py-3,col,false);}g.pose().popPose();}

        /**
         * Drag handling in priority order: cut line, pan, wire-drag threshold, marquee, then
         * moving or resizing the dragged node or group. Motion is converted to graph units, and
         * fractional remainders carry over so slow drags still move when zoomed in.
         */
        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            if (!security.editable() || security.modal()) return true;
            lastMouseX = mouseX; lastMouseY = mouseY;
            if (cutting && button == 0) { updateCut(mouseX, mouseY); return true; }
            if (panning) { if (menuOpen) closeMenu(); panX += (int) deltaX; panY += (int) deltaY; return true; }
            // A wire counts as dragged once the cursor leaves a 4 px box around its start; smaller
            // motions are treated as a click.
            if (wireDragging && button == 0) { if (Math.abs(mouseX - wireStartX) > 4 || Math.abs(mouseY - wireStartY) > 4) wireMoved = true; return true; }
            // Each step rebuilds the selection from the base plus every visible node whose screen
            // box overlaps the marquee.
            if (marquee && button == 0) { marqueeEndX = mouseX; marqueeEndY = mouseY; multiSelected.clear(); multiSelected.addAll(marqueeBase); for (Program.Node candidate : graph.nodes) { if (visibleNode(candidate) && nodeX(candidate) + nodeWidth() >= Math.min(marqueeX, mouseX) && nodeX(candidate) <= Math.max(marqueeX, mouseX) && nodeY(candidate) + nodeScreenHeight(candidate) >= Math.min(marqueeY, mouseY) && nodeY(candidate) <= Math.max(marqueeY, mouseY)) multiSelected.add(candidate.id); } return true; }
            Program.Group box = group(dragGroup); Program.Node n = graph.node(drag);
            if (button == 0 && (box != null || n != null)) {
                double preciseX = deltaX / zoom() + dragRemainderX; double preciseY = deltaY / zoom() + dragRemainderY;
                // At 150% zoom a 1 px move is 0.667 units: the first step moves 0 and keeps 0.667,
                // the next reaches 1.333, moves 1 and keeps 0.333.
                int dx = (int) preciseX; int dy = (int) preciseY; dragRemainderX = preciseX - dx; dragRemainderY = preciseY - dy;
                // Group drags in the Controller's own view mark the group as manually placed, so
                // layout code leaves its position alone.
                if (dx != 0 || dy != 0) { dragMoved = true; if (box != null && snapshot.localContext == null) GroupLayout.markManual(graph, box); if (box != null && resizeEdges != 0) NodeGroups.resize(box, resizeEdges, dx, dy); else if (box != null) moveGroup(box, dx, dy); else { n.x = Math.clamp(n.x + dx, -100_000, 100_000); n.y = Math.clamp(n.y + dy, -100_000, 100_000); } markDirty(); }
                return true;
            }
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }

        /**
         * Release finishes cuts and wire drags. A moved group is reparented to the deepest shown
         * group under its title, or to the local root. A dragged node is snapped and moves to the
         * group under its reference point, with later groups in the list winning. Gesture state is
         * cleared last.
         */
        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            if (!security.editable() || security.modal()) { drag = -1; dragGroup = ""; return true; }
            if (cutting && button == 0) { finishCut(mouseX, mouseY); return true; }
            // While the add menu is open for a held wire, the release only ends the drag; the wire
            // stays held for picking a node.
            if (menuOpen && menuWireOrigin != null && button == 0) { wireDragging = false; wireMoved = false; return true; }
            if (button == 0 && wireDragging) { wireDragging = false; if (wireMoved) { wireMoved = false; boolean attempted = dropWire(mouseX, mouseY); linking = -1; linkingPin = ""; if (!attempted) message = "Connection canceled"; } return true; }
            Program.Group movedGroup = group(dragGroup);
            if (movedGroup != null && dragMoved && resizeEdges == 0) {
                Program.Group target = null;
                ArrayList<Program.Group> candidates = new ArrayList<>(graph.groups);
                candidates.sort(Comparator.comparingInt(this::groupDepth).reversed());
                // The group's top-centre, 12 units into its title bar, decides which group it was
                // dropped into.
                int cx = movedGroup.x + movedGroup.width / 2; int cy = movedGroup.y + 12;
                for (Program.Group candidate : candidates) {
                    if (localGroup(candidate) && candidate != movedGroup && !candidate.collapsed && (!candidate.systemDevice || !movedGroup.systemDevice)
                            && cx >= candidate.x && cx < candidate.x + candidate.width && cy >= candidate.y && cy < candidate.y + candidate.height) { target = candidate; break; }
                }
                if (target == null && snapshot.localContext != null) target = localRootGroup();
                try { if (target == null || !target.id.equals(movedGroup.parentId)) NodeGroups.setParent(graph, movedGroup, target); } catch (IllegalArgumentException error) { message = error.getMessage(); }
            }
            Program.Node n = graph.node(drag);
            if (n != null && button == 0) {
                if (graph.snapToGrid) { int sx = snap(n.x), sy = snap(n.y); if (n.x != sx || n.y != sy) { n.x = sx; n.y = sy; markDirty(); } }
                if (dragMoved && n.systemDeviceKey.isEmpty()) {
                    Program.Group owner = graph.groups.stream().filter(g -> g.members.contains(n.id)).findFirst().orElse(null);
                    Program.Group target = null;
                    // A node's drop point is 80 units right, its horizontal centre, and 20 units
                    // down. Every matching group is checked and the last one found wins.
                    for (Program.Group box : graph.groups) if (localGroup(box) && !box.collapsed && n.x + 80 >= box.x && n.x + 80 < box.x + box.width && n.y + 20 >= box.y && n.y + 20 < box.y + box.height) target = box;
                    if (target == null && snapshot.localContext != null) target = localRootGroup();
                    if (owner != target) { if (owner != null) NodeGroups.setMember(graph, owner, n.id, false); if (target != null) NodeGroups.setMember(graph, target, n.id, true); markDirty(); message = target == null ? "Node removed from Group" : "Node added to " + target.name; }
                }
            }
            if (marquee) { marquee = false; message = multiSelected.size() + " nodes selected"; init(); }
            if (dragMoved) { fitEditorGroups(); markDirty(); } drag = -1; dragGroup = ""; resizeEdges = 0; dragMoved = false; panning = false;
            return super.mouseReleased(mouseX, mouseY, button);
        }

        @Override
        public boolean charTyped(char typedChar, int modifiers) {
            // While the lock dialog is open or the user is read-only, typed characters are
            // swallowed.
            return security.modal() || !security.editable() || super.charTyped(typedChar, modifiers);
        }

        /**
         * The lock UI gets keys first. Read-only users can only leave with Escape. Escape cancels
         * a cut, then a menu, then a held wire, and Space opens the wire search. Focused text
         * fields receive keys before Delete, Ctrl+Z, Ctrl+Shift+Z and Ctrl+Y.
         */
        @Override public boolean keyPressed(int key, int scan, int modifiers) {
            if (security.key(key)) return true;
            if (!security.editable()) { if (key == GLFW.GLFW_KEY_ESCAPE) onClose(); return true; }
            if (key == GLFW.GLFW_KEY_ESCAPE && cutting) { cancelCut(); message = "Wire cut canceled"; return true; }
            if (key == GLFW.GLFW_KEY_ESCAPE && menuOpen) { closeMenu(); message = linking >= 0 ? "Wire active · click a target or press SPACE" : "Catalog closed"; return true; }
            if (key == GLFW.GLFW_KEY_ESCAPE && linking >= 0) { cancelWire(); message = "Connection canceled"; return true; }
            if (key == GLFW.GLFW_KEY_SPACE && linking >= 0 && !menuOpen) { wireDragging = false; wireMoved = false; openMenu(lastMouseX, lastMouseY, wireOrigin()); return true; }
            if (getFocused() != null && !(getFocused() instanceof Button)) return super.keyPressed(key, scan, modifiers);
            if (key == GLFW.GLFW_KEY_DELETE) { deleteSelection(); return true; }
            if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_Z) { deleteHistory((modifiers & GLFW.GLFW_MOD_SHIFT) != 0); return true; }
            if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_Y) { deleteHistory(true); return true; }
            return super.keyPressed(key, scan, modifiers);
        }
    }

    /**
     * Label gun screen with three tabs: labels assigned to the target, a searchable network label
     * library, and numbering sequence settings. Every change is sent to the server as an action,
     * and the screen redraws from the snapshot the server sends back.
     */
    private static final class LabelScreen extends Screen {
        final BlockPos pos; private final SecurityAccessUi security; private int securityTicks; Net.LabelSnapshot state;
        EditBox newLabel; EditBox librarySearch; EditBox base;
        EditBox next; EditBox step; private int tab, scroll; private String filter = "";

        LabelScreen(BlockPos pos, String json) { super(Component.literal("Omni Label Gun")); this.pos = pos; security = new SecurityAccessUi(pos); state = Program.JSON.fromJson(json, Net.LabelSnapshot.class); }
        /**
         * A new snapshot rebuilds the widgets, so the sequence fields show the server's values
         * again.
         */
        void accept(String json) { state = Program.JSON.fromJson(json, Net.LabelSnapshot.class); init(); }
        /**
         * The panel is 348 by 211 px and centred on the screen.
         */
        private int left() { return width / 2 - 174; }
        private int top() { return height / 2 - 105; }
        @Override
        public boolean isPauseScreen() { return false; }

        @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

        /**
         * Rebuilds the tab buttons and the current tab's widgets. The list tabs draw their rows in
         * render rather than as widgets.
         */
        @Override protected void init() {
            clearWidgets(); int x = left(), y = top();
            addRenderableWidget(button("Assigned", x + 8, y + 36, 102, () -> { tab = 0; scroll = 0; init(); }));
            addRenderableWidget(button("Label Library", x + 116, y + 36, 108, () -> { tab = 1; scroll = 0; init(); }));
            addRenderableWidget(button("Sequence", x + 230, y + 36, 110, () -> { tab = 2; scroll = 0; init(); }));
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
                // Base name is limited to 28 characters, next number to nine digits and step to
                // seven.
                base = new EditBox(font, x + 90, y + 66, 142, 18, Component.literal("Base name")); base.setMaxLength(28); base.setValue(gun.base); addRenderableWidget(base);
                next = new EditBox(font, x + 90, y + 90, 142, 18, Component.literal("Next number")); next.setMaxLength(9); next.setValue(Long.toString(gun.next)); addRenderableWidget(next);
                step = new EditBox(font, x + 90, y + 114, 142, 18, Component.literal("Step")); step.setMaxLength(7); step.setValue(Integer.toString(gun.step)); addRenderableWidget(step);
                addRenderableWidget(button(gun.armed ? "Armed: ON" : "Armed: OFF", x + 8, y + 143, 105, () -> config(!state.gun().armed, state.gun().quick)));
                addRenderableWidget(button(gun.quick ? "Quick Apply: ON" : "Quick Apply: OFF", x + 119, y + 143, 122, () -> config(state.gun().armed, !state.gun().quick)));
                addRenderableWidget(button("Save settings", x + 247, y + 66, 93, () -> config(state.gun().armed, state.gun().quick)));
                addRenderableWidget(button("Apply next", x + 247, y + 90, 93, () -> { config(state.gun().armed, state.gun().quick); send(pos, "gun_apply", ""); }));
            }
        }
        /**
         * Builds a GunState from the sequence fields and the current active labels and validates
         * it before sending. A parse or validation failure sends nothing; it keeps the snapshot
         * and replaces only its status with the error text.
         */
        private void config(boolean armed, boolean quick) {
            try {
                GunState gun = new GunState(); gun.base = base.getValue(); gun.next = Long.parseLong(next.getValue()); gun.step = Integer.parseInt(step.getValue());
                gun.armed = armed; gun.quick = quick; gun.activeLabels = new ArrayList<>(state.gun().activeLabels); gun.validate();
                send(pos, "gun_config", Program.JSON.toJson(gun));
            } catch (RuntimeException error) { state = new Net.LabelSnapshot(state.assigned(), state.library(), state.target(), error.getMessage(), state.gun(), state.accessibleSides()); }
        }
        /**
         * Case-insensitive substring match of the library against the search text.
         */
        private List<String> library() { return state.library().stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))).toList(); }
        private List<String> rows() { return tab == 0 ? state.assigned() : library(); }

        /**
         * Library deletions need confirmation; cancelling returns to this screen without sending
         * anything.
         */
        private void confirmLibraryDelete(String label) {
            Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
                Minecraft.getInstance().setScreen(this);
                if (confirmed) send(pos, "label_delete_library", label);
            }, Component.literal("Delete label '" + label + "' from this network?"), Component.literal("Removes block assignments. NodeWorks references stay saved but become missing until reassigned.")));
        }
        @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
            // The list tabs scroll by one row, stopping when the last five rows are in view.
            if (tab < 2) { scroll = Math.clamp(scroll - (int) Math.signum(vertical), 0, Math.max(0, rows().size() - 5)); return true; }
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }

        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
            security.position(left() + 348, top());
            if (security.click(mouseX, mouseY, button) || !security.editable()) return true;
            if (super.mouseClicked(mouseX, mouseY, button)) return true;
            if (button == 0 && tab < 2) {
                int x = left(), y = top();
                // Rows are 18 px tall from y + 88, five of them. On the library tab a click right
                // of x + 298 asks to delete and elsewhere assigns; on the assigned tab any click
                // removes.
                if (mouseX >= x + 8 && mouseX < x + 340 && mouseY >= y + 88 && mouseY < y + 178) {
                    int row = ((int) mouseY - y - 88) / 18; List<String> names = rows(); int i = row + scroll;
                    if (i >= 0 && i < names.size()) { if (tab == 1 && mouseX >= x + 298) confirmLibraryDelete(names.get(i)); else send(pos, tab == 0 ? "label_remove" : "label_add", names.get(i)); return true; }
                }
            }
            return false;
        }

        @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            security.maskControls(children());
            graphics.fill(0, 0, width, height, -284156889); int x = left(), y = top();
            graphics.fill(x, y, x + 348, y + 211, -14403772); graphics.fill(x, y, x + 348, y + 25, -13278870);
            graphics.drawString(font, "OMNI LABEL GUN", x + 8, y + 8, -2686990, false);
            // The target line is cut to 25 characters and hovering it shows the full binding,
            // faces and labels tooltip.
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
            // The tooltip area matches the target line between the header and the tab buttons.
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

        /**
         * The lock UI gets keys first; read-only users can only close with Escape.
         */
        @Override public boolean keyPressed(int key, int scan, int modifiers) {
            if (security.key(key)) return true; if (!security.editable()) { if (key == GLFW.GLFW_KEY_ESCAPE) onClose(); return true; }
            return super.keyPressed(key, scan, modifiers);
        }

        /**
         * Drag and release events are swallowed under the same lock conditions as typing.
         */
        @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return security.modal() || !security.editable() || super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY); }
        @Override public boolean mouseReleased(double mouseX, double mouseY, int button) { return security.modal() || !security.editable() || super.mouseReleased(mouseX, mouseY, button); }
        @Override
        public void tick() { super.tick(); if (++securityTicks % 20 == 0) security.request(); }
    }
}

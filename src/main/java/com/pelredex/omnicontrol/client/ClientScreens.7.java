package com.pelredex.omnicontrol.client;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.graph.GraphCoordinates;
import com.pelredex.omnicontrol.graph.GraphDeletion;
import com.pelredex.omnicontrol.graph.LocalGraphIndex;
import com.pelredex.omnicontrol.graph.NodeCatalog;
import com.pelredex.omnicontrol.graph.NodeGroups;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.graph.WireAuthoring;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ClientScreens {

private static final class GraphScreen extends Screen {
    private Program graph;
    private Snapshot snapshot;
    private int selected = -1, linking = -1, drag = -1, panX = 12, panY = 12, sidebar, zoomPercent = 100; private String selectedGroup = "", dragGroup = ""; private final Set<Integer> multiSelected = new LinkedHashSet<>(); private final Set<String> multiSelectedGroups = new LinkedHashSet<>(); private final Deque<Program> deleteUndo = new ArrayDeque<>(), deleteRedo = new ArrayDeque<>(); private boolean historyAction, marquee, validationDirty = true; private int resizeEdges; private boolean saving, openingInspector, menuOpen; private EditBox menuSearch; private int menuX, menuY, menuGraphX, menuGraphY, menuScroll, submenuScroll; private String menuCategory = ""; private String message = "Select a node to edit";
    private int inspectorScroll, contextNode = -1, destinationIndex; private String registryQuery = "", linkingPin = ""; private WireAuthoring.Origin menuWireOrigin; private List<MenuEntry> compatibleMenu; private long menuRegistryRevision = -1L; private LocalGraphIndex localIndex;
    private EditBox inspectorEdit(String value, String title, Consumer<String> responder) {
     int y = inspectorY(); if (!inspectorVisible(y)) return null;
     var field = new EditBox(font, sidebar + 7, y, width - sidebar - 14, 18, Component.literal(title));
     field.setMaxLength(128); field.setValue(value); field.setResponder(responder); addRenderableWidget(field); return field;
    }
    /**
     * The encode and decode round trip gives a deep copy, so history entries share no objects with
     * the live graph.
     */
    private Program deleteSnapshot() { return Program.JSON.fromJson(graph.encode(), Program.class); }
    /**
     * The snapshot is taken before the action. If the action throws IllegalArgumentException, no
     * undo entry is pushed and the selection is left as it was. historyAction is reset in finally,
     * even on failure.
     */
    private void deletion(Runnable action) {
        Program before = deleteSnapshot(); historyAction = true;
        try {
            action.run(); selected = -1; selectedGroup = ""; multiSelected.clear(); multiSelectedGroups.clear();
            linking = -1; linkingPin = ""; drag = -1; dragGroup = ""; resizeEdges = 0; marquee = false;
            inspectorScroll = 0; closeMenu(); changed();
            // Undo keeps at most 20 entries, oldest dropped first; any new deletion empties redo.
            deleteUndo.addLast(before); if (deleteUndo.size() > 20) deleteUndo.removeFirst();
            deleteRedo.clear(); message = "Deleted / ungrouped; Ctrl+Z to undo";
        } catch (IllegalArgumentException error) { message = error.getMessage(); }
        finally { historyAction = false; }
    }
    private void confirmDeviceDeletion(Program.Group group) {
        if (saving) { message = "Wait for current save"; return; }
        openingInspector = true;
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
         // The confirm dialog replaced this screen, so it is reopened before the delete runs.
         // Cancelling calls init() to rebuild the widgets.
         Minecraft.getInstance().setScreen(this); openingInspector = false;
         if (confirmed) deleteGroup(group, true); else init();
        }, Component.literal("Force delete this machine Device Group?"), Component.literal("Deletes its nodes, nested Groups, configuration and wires. Ctrl+Z restores this editor session.")));
    }
    private void confirmNodeDeletion(Set<Integer> ids) {
        // Only nodes with a non-empty systemDeviceKey need confirmation; a plain selection is
        // deleted at once, even while saving.
        if (ids.stream().noneMatch(id -> { var n = graph.node(id); return n != null && !n.systemDeviceKey.isEmpty(); })) { deletion(() -> GraphDeletion.nodes(graph, ids)); return; }
        if (saving) { message = "Wait for current save"; return; }
        openingInspector = true;
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> { Minecraft.getInstance().setScreen(this); openingInspector = false; if (confirmed) deletion(() -> GraphDeletion.nodes(graph, ids)); else init(); }, Component.literal("Force delete machine node?"), Component.literal("Removes this node and its wires; auto-provision stays off. Ctrl+Z restores it this session.")));
    }
    private void deleteNode(Program.Node n) { confirmNodeDeletion(Set.of(n.id)); }
    private void deleteGroup(Program.Group box, boolean contents) { deletion(() -> GraphDeletion.group(graph, box, contents)); }
    private void deleteSelection() {
        var box = group(selectedGroup);
        if (box != null) { if (box.systemDevice) confirmDeviceDeletion(box); else deleteGroup(box, true); return; }
        // A multi-selection wins over the single selection; the copy keeps the ids stable after
        // deletion() clears multiSelected.
        var ids = multiSelected.isEmpty() ? selected < 0 ? Set.<Integer>of() : Set.of(selected) : Set.copyOf(multiSelected);
        if (!ids.isEmpty()) confirmNodeDeletion(ids);
    }
    private void restoreMachineDefaults() {
        if (graph.suppressedDeviceGroups.isEmpty() && graph.suppressedMachineNodes.isEmpty()) { message = "No deleted defaults"; return; }
        deletion(() -> { graph.suppressedDeviceGroups.clear(); graph.suppressedMachineNodes.clear(); });
        // Replaces the message that deletion() just set.
        message = "Recreate machine defaults on the next Controller refresh; Ctrl+Z to undo";
    }
    private void deleteHistory(boolean redo) {
        var source = redo ? deleteRedo : deleteUndo; var target = redo ? deleteUndo : deleteRedo;
        if (source.isEmpty()) return;
        // The current graph moves to the opposite stack before being replaced, so undo and redo
        // can alternate.
        target.addLast(deleteSnapshot()); graph = source.removeLast();
        selected = -1; selectedGroup = ""; multiSelected.clear(); linking = -1; linkingPin = ""; drag = -1; dragGroup = "";
        closeMenu(); inspectorScroll = 0; historyAction = true;
        try { changed(); message = redo ? "Edit redone" : "Edit undone"; } finally { historyAction = false; }
    }

    private void duplicateNode(Program.Node n) {
        if (!n.systemDeviceKey.isEmpty()) { message = "Required machine node cannot be duplicated"; closeMenu(); return; }
        if (graph.nodes.size() >= 64) { message = "Limit: 64 nodes"; closeMenu(); return; }
        Program.Node copy = Program.JSON.fromJson(Program.JSON.toJson(n), Program.Node.class);
        // max plus one, or 0 on an empty graph; ids 0, 3 and 7 give 8.
        copy.id = graph.nodes.stream().mapToInt(a -> a.id).max().orElse(-1) + 1;
        // The copy is offset 32 right and down, kept within ±100000.
        copy.x = Math.clamp(n.x + 32, -100000, 100000);
        copy.y = Math.clamp(n.y + 32, -100000, 100000);
        graph.nodes.add(copy); selected = copy.id; inspectorScroll = 0; changed();
    }

    private void addDestination(Program.Node n) {
        if (n.destinations.size() >= 16) { message = "Limit: 16 destinations"; closeMenu(); return; }
        // New ids are max plus one, so ids of removed entries below the max are not reused.
        n.destinations.add(new Program.Destination(n.destinations.stream().mapToInt(d -> d.id).max().orElse(-1) + 1, ""));
        destinationIndex = n.destinations.size() - 1; changed();
    }

    private void removeDestination(Program.Node n, int index) {
        if (n.destinations.size() <= 1) { message = "A Move needs at least one destination"; closeMenu(); return; }
        Program.Destination removed = n.destinations.remove(Math.clamp(index, 0, n.destinations.size() - 1));
        // Drops the removed destination's wires by pin name, e.g. id 2 gives dest_2_side,
        // dest_2_keep and dest_2_route.
        graph.connections.removeIf(c -> (c.to() == n.id && (c.input().equals("dest_" + removed.id + "_side") || c.input().equals("dest_" + removed.id + "_keep"))) || (c.from() == n.id && c.output().equals("dest_" + removed.id + "_route")));
        // The node's to label follows whatever destination is now first.
        n.to = n.destinations.getFirst().label;
        destinationIndex = Math.min(destinationIndex, n.destinations.size() - 1);
        inspectorScroll = 0; changed();
    }

    private void addSourcePort(Program.Node n) {
        if (n.sourcePorts.size() >= 16) { message = "Limit: 16 Move inputs"; closeMenu(); return; }
        n.sourcePorts.add(n.sourcePorts.stream().mapToInt(Integer::intValue).max().orElse(-1) + 1); changed();
    }

    private void removeSourcePort(Program.Node n, int port) {
        // Input 0 can never be removed.
        if (port == 0) { message = "Input 1 preserves the legacy source"; return; }
        n.sourcePorts.remove(Integer.valueOf(port)); graph.disconnect(n.id, "source_" + port); changed();
    }

    /**
     * Rounds to the nearest multiple of 16: 23 gives 16, 24 gives 32, -8 gives 0.
     */
    private static int snap(int n) { return Math.round(n / 16.0F) * 16; }
    private record MenuEntry(String id, String displayName, String category,
            List<String> keywords, NodeCatalog.Definition legacy, NodeDefinition provider) {}
    private List<MenuEntry> fullMenuEntries() {
        List<MenuEntry> entries = new ArrayList<>();
        for (var entry : NodeCatalog.ENTRIES) entries.add(new MenuEntry(entry.id(), entry.displayName(), entry.category(), entry.keywords(), entry, null));
        for (var provider : NodeWorksRegistry.allNodes()) entries.add(new MenuEntry(provider.id().toString(), provider.displayName(), provider.category(), List.of(), null, provider));
        return entries;
    }
    /**
     * Builds a throwaway node for compatibility tests; a legacy node is created at 0,0 and is not
     * added to the graph.
     */
    private Program.Node prototype(MenuEntry entry) { return entry.provider() != null ? WireAuthoring.prototype(graph, entry.provider()) : entry.legacy().create(graph.nodes.stream().mapToInt(n -> n.id).max().orElse(-1) + 1, 0, 0); }
    private List<MenuEntry> menuEntries() {
        // Without a wire origin the full list is rebuilt on every call.
        if (menuWireOrigin == null) return fullMenuEntries();
        // The compatible list is cached until closeMenu clears it or the registry revision
        // changes. Entries whose prototype throws are left out.
        if (compatibleMenu == null || menuRegistryRevision != NodeWorksRegistry.revision()) {
            menuRegistryRevision = NodeWorksRegistry.revision();
            compatibleMenu = fullMenuEntries().stream().filter(entry -> {
                try { var node = prototype(entry); if (snapshot.localContext != null) snapshot.localContext.bind(node); return WireAuthoring.candidate(graph, menuWireOrigin, node).isPresent(); } catch (RuntimeException unsupported) { return false; }
            }).toList();
        }
        return compatibleMenu;
    }
    /**
     * Capabilities are compared by string, and legacy entries never count as missing.
     */
    private boolean missingModule(MenuEntry entry) { return entry.provider() != null && entry.provider().requiredCapabilities().stream().anyMatch(c -> !snapshot.capabilities.contains(c.toString())); }
    private List<String> menuCategories() { return menuEntries().stream().map(MenuEntry::category).distinct().toList(); }
    private List<MenuEntry> menuIn(String c) { return menuEntries().stream().filter(e -> e.category().equals(c)).toList(); }
    private List<MenuEntry> menuMatches() {
        var query = menuSearch == null ? "" : menuSearch.getValue().trim().toLowerCase(Locale.ROOT);
        // An empty query keeps every entry. Otherwise it is a substring match over id, name,
        // category, keywords and provider id plus version, or "omnicontrol" for legacy entries.
        return menuEntries().stream().filter(e -> query.isEmpty() || (e.id() + " " + e.displayName() + " " + e.category() + " " + String.join(" ", e.keywords()) + " " + (e.provider() == null ? "omnicontrol" : e.provider().providerId() + " " + e.provider().providerVersion())).toLowerCase(Locale.ROOT).contains(query)).toList();
    }
    private void add(MenuEntry entry, int gx, int gy) {
        if (graph.nodes.size() >= 64) { message = "Limit: 64 nodes"; closeMenu(); return; }
        // A rollback snapshot is taken only when placing from a wire, since only that path can
        // fail after the node is already in the graph.
        var origin = menuWireOrigin; var before = origin == null ? null : deleteSnapshot();
        // The unshifted click position is kept so that a wire-placed node joins the Group under
        // the cursor, not the one at its shifted spot.
        int cursorX = gx, cursorY = gy;
        var source = origin == null ? null : graph.node(origin.node());
        // Keep a node placed from a dragged wire from overlapping the wire's source node
        if (source != null && gx + 160 + 40 > source.x && gx < source.x + 160 + 40 && gy + 100 > source.y - 30 && gy < source.y + nodeHeight(source) + 20) gx = origin.direction() == Program.PinDirection.OUT ? source.x + 160 + 48 : source.x - 160 - 48;
        int x = graph.snapToGrid ? snap(gx) : gx, y = graph.snapToGrid ? snap(gy) : gy;
        try {
            Program.Node n;
            if (entry.provider() != null) n = NodeWorksRegistry.place(graph, entry.provider().id(), x, y);
            else { int id = graph.nodes.stream().mapToInt(node -> node.id).max().orElse(-1) + 1; n = entry.legacy().create(id, x, y); graph.nodes.add(n); }
            if (snapshot.localContext != null) snapshot.localContext.bind(n); else if (snapshot.localEndpoint != null) { n.localDevice = snapshot.localEndpoint.toShortString(); if (n.addonPayload != null && n.addonPayload.has("pos")) n.addonPayload.addProperty("pos", snapshot.localEndpoint.toShortString()); if (n.inventoryLabel.isBlank() && snapshot.localLabels != null && !snapshot.localLabels.isEmpty()) n.inventoryLabel = snapshot.localLabels.getFirst(); }
            // The first matching expanded local Group takes the node; bounds are half-open, and
            // the loop stops so a node never joins two overlapping Groups.
            for (var group : graph.groups) if (localGroup(group) && !group.collapsed && (origin == null ? x : cursorX) >= group.x && (origin == null ? x : cursorX) < group.x + group.width && (origin == null ? y : cursorY) >= group.y && (origin == null ? y : cursorY) < group.y + group.height) { NodeGroups.setMember(graph, group, n.id, true); break; }
            // With a local context, a node left outside every Group goes into the local root
            // Group, if there is one.
            if (snapshot.localContext != null && graph.groups.stream().noneMatch(g -> g.members.contains(n.id))) { var root = localRootGroup(); if (root != null) root.members.add(n.id); }
            if (origin != null) {
                // Throwing here sends control to the catch below, which restores the pre-placement
                // graph.
                PortDefinition port = WireAuthoring.best(graph, origin, n).orElseThrow(() -> new IllegalArgumentException("No compatible port after placement"));
                var connection = WireAuthoring.link(origin, n.id, port);
                WireAuthoring.connect(graph, origin, n.id, port);
                syncMoveInput(graph.node(connection.to()), connection.input(), connection.from()); cancelWire();
            }
            selected = n.id; selectedGroup = ""; inspectorScroll = 0; registryQuery = ""; destinationIndex = 0; markDirty(); message = entry.displayName() + " added" + (origin == null ? "" : " and connected") + "; Save to apply"; init();
        } catch (IllegalArgumentException error) {
            // Restoring the whole graph drops the placed node and any partial wire, so the cached
            // index and validation state must be rebuilt.
            if (before != null) { graph = before; localIndex = null; validationDirty = true; }
            message = "Cannot add node: " + error.getMessage(); closeMenu();
        }
    }

    private boolean onCanvas(double x, double y) { return x >= 6 && x < sidebar - 5 && y >= 69 && y < height - 37; }
    private boolean onNode(double mx, double my) { for (var n : graph.nodes) if (GraphCoordinates.nodeHit(mx, my, nodeX(n), nodeY(n), nodeWidth(), nodeScreenHeight(n), 5)) return true; return false; }
    private void openMenu(double x, double y) { openMenu(x, y, null); }
    /**
     * The lowest top edge leaves a 27 header plus 20 per row for the larger of category count and
     * tallest category. With height 400, 5 categories and 8 entries, that is 400-37-27-160 = 176.
     * A wire menu starts no higher than 89.
     */
    private void openMenu(double x, double y, WireAuthoring.Origin origin) { closeMenu(); menuWireOrigin = origin; menuOpen = true; menuCategory = ""; menuScroll = 0; submenuScroll = 0; menuGraphX = GraphCoordinates.graph(x, 7, panX, zoomPercent); menuGraphY = GraphCoordinates.graph(y, 70, panY, zoomPercent); menuX = Math.clamp((int) x, 7, Math.max(7, width - 241)); int tallest = menuCategories().stream().mapToInt(c -> menuIn(c).size()).max().orElse(0); int minimumY = origin == null ? 69 : 89; menuY = Math.clamp((int) y, minimumY, Math.max(minimumY, height - 37 - 27 - 20 * Math.max(menuCategories().size(), tallest))); menuSearch = new EditBox(font, menuX + 5, menuY + 5, 145, 17, Component.literal("Search nodes")); menuSearch.setMaxLength(64); menuSearch.setHint(Component.literal("Search nodes...")); menuSearch.setResponder(q -> { menuCategory = ""; menuScroll = 0; submenuScroll = 0; }); addRenderableWidget(menuSearch); setFocused(menuSearch); menuSearch.setFocused(true); }
    /**
     * Clearing the wire origin also drops the compatible-menu cache.
     */
    private void closeMenu() { menuWireOrigin = null; compatibleMenu = null; menuOpen = false; contextNode = -1; menuCategory = ""; if (menuSearch != null) { removeWidget(menuSearch); menuSearch = null; setFocused(null); } }
    private List<String> contextActions() { var n = graph.node(contextNode); return n != null && n.kind == Program.Kind.MOVE ? (n.pipeline ? List.of("Add Output", "Remove Output", "Add Input", "Remove Input", "Duplicate", "Delete") : List.of("Add Destination", "Remove Destination", "Add Input", "Remove Input", "Duplicate", "Delete")) : n != null && n.kind == Program.Kind.SEQUENCE ? List.of("Add Exec Output", "Remove Exec Output", "Duplicate", "Delete") : List.of("Duplicate", "Delete"); }
    /**
     * The query is prefilled from the node's value, except for LIST nodes. menuY is clamped to fit
     * 20 per context action.
     */
    private void openNodeMenu(Program.Node n, double x, double y) { closeMenu(); selected = n.id; inspectorScroll = 0; registryQuery = n.kind == Program.Kind.LIST ? "" : n.value; init(); contextNode = n.id; menuOpen = true; menuX = Math.clamp((int) x, 7, Math.max(7, width - 170)); menuY = Math.clamp((int) y, 69, Math.max(69, height - 40 - contextActions().size() * 20)); }
    /**
     * The submenu opens right only if both 155-wide panels fit inside width - 6, otherwise left.
     */
    private int submenuX() { return menuX + 310 <= width - 6 ? menuX + 155 : menuX - 155; }
    /**
     * At least one row is always shown, even when the menu sits near the bottom.
     */
    private int menuVisibleRows() { return Math.max(1, (height - 39 - menuY - 27) / 20); }

}
}

/*
 * Checks the graph editing rules directly on Program and the helpers around it, with no controller
 * or world involved: connection refusals and their messages, connection rules registered by
 * addons, cleanup after deleting nodes and groups, group frame and workspace layout, group
 * duplication, filter compilation, wire cutting, zoom coordinates and the local device view. Most
 * tests build a graph through add, which places a catalog node at the origin. They then assert on
 * the exact reason text that refused pulls out of the expected IllegalArgumentException. The
 * static vetoed field is shared between the test and the connection rule that addonLinks
 * registers, and that test resets it in a finally block.
 */
package com.pelredex.omnicontrol.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The graph editing rules under the editor, checked on Program directly. */
class GraphEditingRulesTest {
    /** The only graph the test connection rule below vetoes; null leaves every graph alone. */
    private static volatile Program vetoed;

    @BeforeAll
    static void boot() {
        // Runs once before any test in this class, ahead of the catalog lookups in add and the
        // item and tag checks in Filters.
        GameLauncher.start();
    }

    @Test
    void connectRefusesMismatchedPinsAndAmountLoopsWithTheirReasonAndKeepsOneSourcePerDataPin() {
        Program graph = new Program();
        Program.Node number = add(graph, "number");
        Program.Node all = add(graph, "all");
        Program.Node in = add(graph, "inventory_input");
        Program.Node out = add(graph, "inventory_output");
        Program.Node move = add(graph, "move");
        Program.Node sum = add(graph, "add");

        // A number value cannot feed an Exec flow pin, and "c" is not a pin on the add node, so
        // both fail with the same generic reason.
        assertEquals("Incompatible pin types or missing pin", refused(() -> graph.connect(number.id, "value", all.id, "flow")));
        assertEquals("Incompatible pin types or missing pin", refused(() -> graph.connect(number.id, "value", sum.id, "c")));
        assertEquals("Incompatible pin types or missing pin", refused(() -> graph.connect(in.id, "device", out.id, "device")),
                "a device link only runs Inventory Input -> Move source or Move route -> Inventory Output");
        // A direct self-loop on Amount and the indirect loop through the add node below are told
        // apart by their messages.
        assertEquals("Move #" + move.id + " Amount cannot use its own result. Choose All or a separate Number node.",
                refused(() -> graph.connect(move.id, "moved", move.id, "amount")));
        graph.connect(move.id, "moved", sum.id, "a");
        assertEquals("Move #" + move.id + " Amount depends on its own result. Disconnect Amount and use All or a separate Number node.",
                refused(() -> graph.connect(sum.id, "value", move.id, "amount")));
        // Only the one accepted connection is left, so none of the refused connect calls added a
        // partial wire.
        assertEquals(List.of(new Program.Connection(move.id, "moved", sum.id, "a")), graph.connections, "refusals change nothing");

        graph.validateConnect(number.id, "value", sum.id, "b");
        assertEquals(1, graph.connections.size(), "a dry run changes nothing");
        // sum's "a" input already had Move's "moved" as its source, so the new source replaces it
        // and the list still holds one connection rather than two.
        graph.connect(number.id, "value", sum.id, "a");
        assertEquals(List.of(new Program.Connection(number.id, "value", sum.id, "a")), graph.connections, "a data pin keeps its newest source");

        Program.Node tick = add(graph, "program_tick");
        Program.Node other = add(graph, "every_interval");
        graph.connect(tick.id, "then", move.id, "exec");
        graph.connect(other.id, "then", move.id, "exec");
        // Counting the outputs of both tick nodes shows that the second Exec link into move kept
        // the first one, unlike the data pin above.
        assertEquals(2, graph.outputs(tick.id, "then").size() + graph.outputs(other.id, "then").size(), "an Exec input gathers several sources");
        graph.validate();

        // Adding straight to the list skips connect's checks, so only validate catches that node
        // 99 does not exist.
        graph.connections.add(new Program.Connection(99, "value", sum.id, "b"));
        assertEquals("Connection references missing node", refused(graph::validate));
    }

    @Test
    void addonLinksAreTypeCheckedThenPassedToEveryRegisteredConnectionRule() {
        // The rule vetoes only when the graph being edited is the one in vetoed, so with vetoed
        // null it lets every link through.
        NodeWorksRegistry.registerConnectionRule((graph, from, fromPort, to, toPort) -> {
            if (graph == vetoed) throw new IllegalArgumentException("Vetoed by rule");
        });
        Program graph = new Program();
        Program.Node tick = add(graph, "program_tick");
        Program.Node color = NodeWorksRegistry.place(graph, CoreNodeWorks.COLOR_PICKER_NODE, 0, 0);
        Program.Node save = NodeWorksRegistry.place(graph, CoreNodeWorks.SAVE_BLUEPRINT_NODE, 200, 0);

        // vetoed is still null here, so this refusal comes from the type check that runs before
        // any registered rule.
        assertEquals("Incompatible addon pin types or missing provider", refused(() -> graph.connect(color.id, "color", save.id, "exec")));
        vetoed = graph;
        try {
            assertEquals("Vetoed by rule", refused(() -> graph.connect(tick.id, "then", save.id, "exec")));
            assertTrue(graph.connections.isEmpty());
            vetoed = null;
            // This link goes in while no graph is vetoed, and the next lines check that validate
            // applies the rule again to an existing connection.
            graph.connect(tick.id, "then", save.id, "exec");
            vetoed = graph;
            assertEquals("Vetoed by rule", refused(graph::validate), "a saved graph is checked against the rules again");
        } finally {
            vetoed = null;
        }
    }

    @Test
    void deletingNodesLeavesNoDanglingWiresMembersOrBindings() {
        Program graph = new Program();
        Program.Node exact = add(graph, "exact");
        Program.Node side = add(graph, "side");
        Program.Node keep = add(graph, "keep");
        // The Move is built by hand so a destination can be set on it before it joins the graph,
        // and its id is the next free index, 3.
        Program.Node move = new Program.Node(graph.nodes.size(), Program.Kind.MOVE, 0, 0);
        move.destinations.add(new Program.Destination(0, "OUT"));
        graph.nodes.add(move);
        graph.connect(exact.id, "filter", move.id, "filter");
        // The legacy Edge sits beside the typed connection so the test can show that deletion
        // removes both kinds of wire.
        graph.edges.add(new Program.Edge(exact.id, move.id));
        graph.connect(side.id, "side", move.id, "source_side");
        move.sourceSideNode = side.id;
        // sourceSideNode and keepNode hold node ids outside the connection list, so deletion has
        // to clear them separately.
        move.destinations.getFirst().keepNode = keep.id;
        Program.Node machine = NodeWorksRegistry.place(graph, CoreNodeWorks.COLOR_PICKER_NODE, 0, 300);
        // Giving the addon node a systemDeviceKey makes it a machine node, which is the case that
        // gets recorded as suppressed when deleted.
        machine.systemDeviceKey = "omnicontrol:machine:1";
        Program.Group group = NodeGroups.create(graph, List.of(exact.id, move.id), 0, 0);
        Program.Binding binding = new Program.Binding();
        binding.name = "Item";
        binding.field = "from";
        binding.nodeId = exact.id;
        group.bindings.add(binding);

        GraphDeletion.nodes(graph, Set.of(exact.id, side.id, keep.id, machine.id));

        assertEquals(List.of(move.id), graph.nodes.stream().map(n -> n.id).toList());
        assertTrue(graph.connections.isEmpty() && graph.edges.isEmpty());
        assertEquals(List.of(move.id), group.members);
        assertTrue(group.bindings.isEmpty());
        // -1 is the value a cleared node reference takes.
        assertEquals(-1, move.sourceSideNode);
        assertEquals(-1, move.destinations.getFirst().keepNode);
        // The suppressed entry is the device key and the node type joined by "|".
        assertEquals(List.of("omnicontrol:machine:1|" + CoreNodeWorks.COLOR_PICKER_NODE), graph.suppressedMachineNodes,
                "a deleted machine node is not provisioned again");
        graph.validate();
    }

    @Test
    void groupDeletionKeepsDeviceGroupsWholeAndUngroupingLiftsChildGroups() {
        Program graph = new Program();
        Program.Node a = add(graph, "all");
        Program.Node b = add(graph, "number");
        // outer holds a, and inner holds b and is nested under outer.
        Program.Group outer = NodeGroups.create(graph, List.of(a.id), 0, 0);
        Program.Group inner = NodeGroups.create(graph, List.of(b.id), 0, 0);
        NodeGroups.setParent(graph, inner, outer);
        Program.Group device = NodeGroups.create(graph, List.of(), 900, 0);
        device.systemDevice = true;
        device.deviceKey = device.localContext = "omnicontrol:machine:2";

        // A device group can only be removed together with its contents.
        assertEquals("Use Delete Group + Contents for a Device Group", refused(() -> GraphDeletion.group(graph, device, false)));
        // Deleting outer with its contents is refused while inner is still nested under it.
        assertEquals("Ungroup nested machines before deleting contents", refused(() -> GraphDeletion.group(graph, outer, true)));

        GraphDeletion.group(graph, outer, false);
        assertEquals(2, graph.nodes.size(), "ungrouping keeps the nodes");
        // outer was top level, so inner takes its empty parent id and becomes top level.
        assertEquals("", inner.parentId, "the child group moves up to the removed group's parent");
        GraphDeletion.group(graph, inner, true);
        assertEquals(List.of(a.id), graph.nodes.stream().map(n -> n.id).toList());
        GraphDeletion.group(graph, device, true);
        // Deleting a device group records its deviceKey so that group is not made again.
        assertEquals(List.of("omnicontrol:machine:2"), graph.suppressedDeviceGroups);
        assertFalse(graph.groups.contains(device));
        graph.validate();
    }

    @Test
    void groupFramesEncloseTheirMembersAndChildGroupsAndDeviceWorkspacesDoNotOverlap() {
        Program graph = new Program();
        Program.Node a = add(graph, "all");
        Program.Node b = add(graph, "inventory_input");
        b.x = 300;
        b.y = 50;
        Program.Group group = NodeGroups.create(graph, List.of(a.id, b.id), 0, 0);
        // a at (0,0) is the top-left member, so the frame starts 20 to its left and 35 above it.
        assertEquals(List.of(-20, -35, 500, 205), List.of(group.x, group.y, group.width, group.height));
        // Each node belongs to at most one group.
        assertEquals("Node is missing or already grouped: " + a.id, refused(() -> NodeGroups.create(graph, List.of(a.id), 0, 0)));

        Program.Node c = add(graph, "number");
        c.x = 1000;
        c.y = 400;
        Program.Group child = NodeGroups.create(graph, List.of(c.id), 0, 0);
        Program.Group stray = NodeGroups.create(graph, List.of(), 0, 0);
        NodeGroups.setParent(graph, stray, group);
        // child is top level while stray sits under group, so a group cannot be wrapped around
        // both.
        assertEquals("Selected Groups must share the same parent", refused(() -> NodeGroups.createAroundGroups(graph, List.of(child.id, stray.id))));
        NodeGroups.setParent(graph, child, group);
        // The true result shows the pass changed at least one frame. Every group is included
        // through the always-true filter.
        assertTrue(GroupLayout.expand(graph, GroupLayout::nodeHeight, g -> true));
        assertTrue(group.x + group.width >= child.x + child.width + 20 && group.y + group.height >= child.y + child.height + 20,
                "a parent grows around its child group");
        child.collapsed = true;
        GroupLayout.Bounds folded = GroupLayout.bounds(graph, group, GroupLayout::nodeHeight);
        // Folded, the child adds only its 160 wide title bar plus the 20 margin to the parent's
        // right edge.
        assertEquals(child.x + 160 + 20, folded.x() + folded.width(), "a collapsed child counts as its 160 wide title bar");

        Program layout = new Program();
        Program.Node loose = add(layout, "number");
        loose.x = 40;
        loose.y = 100;
        Program.Group first = deviceGroup(layout, "omnicontrol:machine:a");
        // loose reaches y 100 plus its height, and the first slot starts at least GAP below that.
        assertTrue(first.reserveY >= loose.y + GroupLayout.nodeHeight(loose) + WorkspaceLayout.GAP, "a new workspace clears loose nodes");
        Program.Group second = deviceGroup(layout, "omnicontrol:machine:b");
        assertTrue(second.reserveY >= first.reserveY + first.reserveHeight + WorkspaceLayout.GAP,
                "the next slot in a column starts below the previous workspace");
        assertTrue(WorkspaceLayout.problems(layout).isEmpty());
        // Moving second onto first's row makes the two reserved areas overlap. distinct() is
        // applied because the same reason can be reported more than once.
        second.y = second.reserveY = first.y;
        assertEquals(List.of("Reserved workspace overlaps other content; move the conflicting group manually"),
                WorkspaceLayout.problems(layout).stream().distinct().toList());
    }

    @Test
    void duplicatingAGroupCopiesItsNodesInnerWiresAndBindingsButNotOutsideWires() {
        Program graph = new Program();
        Program.Node in = add(graph, "inventory_input");
        Program.Node all = add(graph, "all");
        Program.Node outside = add(graph, "move");
        graph.connect(in.id, "flow", all.id, "flow");
        graph.connect(all.id, "flow", outside.id, "source_0");
        in.inventoryLabel = "CHEST";
        Program.Group group = NodeGroups.create(graph, List.of(in.id, all.id), 0, 0);
        Program.Binding binding = new Program.Binding();
        binding.name = "Source";
        binding.field = "inventoryLabel";
        binding.nodeId = in.id;
        group.bindings.add(binding);

        Program.Group copy = NodeGroups.duplicate(graph, group);

        // The copies take the next free ids after 0, 1 and 2, in member order.
        assertEquals(List.of(3, 4), copy.members);
        // Copies are placed 32 right and 32 below their originals.
        assertEquals(List.of(in.x + 32, in.y + 32), List.of(graph.node(3).x, graph.node(3).y));
        assertTrue(graph.connections.contains(new Program.Connection(3, "flow", 4, "flow")));
        // Two original wires plus the copied in->all wire make three, and all->outside has no
        // copy.
        assertEquals(3, graph.connections.size(), "the wire leaving the group is not copied");
        // The copied binding is moved to the copy of its node, and the original group keeps its
        // own binding.
        assertEquals(3, copy.bindings.getFirst().nodeId);
        assertEquals(1, group.bindings.size());
        assertEquals("New Group Copy", copy.name);
    }

    @Test
    void filtersRefuseWhatCannotMatchWithTheirReason() {
        Program.Node tag = new Program.Node(0, Program.Kind.TAG, 0, 0);
        tag.value = "#minecraft:no_such_tag";
        // The tag value's leading # is not part of the name in the reason.
        assertEquals("Unknown item tag: minecraft:no_such_tag", refused(() -> Filters.compile(tag)));
        Program.Node list = new Program.Node(1, Program.Kind.LIST, 0, 0);
        assertEquals("List filter has no items", refused(() -> Filters.compile(list)));
        list.items.add("minecraft:no_such_item");
        assertEquals("Invalid List item: minecraft:no_such_item", refused(() -> Filters.compile(list)));
        Program.Node mod = new Program.Node(2, Program.Kind.MOD, 0, 0);
        mod.value = "nosuchmod";
        assertEquals("Invalid mod namespace: nosuchmod", refused(() -> Filters.compile(mod)));
        // A node of a non-filter kind and a null node are both refused, each with its own reason.
        assertEquals("Expected a filter node", refused(() -> Filters.compile(new Program.Node(3, Program.Kind.NUMBER, 0, 0))));
        assertEquals("Missing filter connection", refused(() -> Filters.compile(null)));
    }

    @Test
    void cutStrokesHitOnlyTheWiresTheyCrossAndCoordinatesRoundTripAtAnyZoom() {
        // The arguments are the stroke's two end points, then the wire's two end points, then the
        // tolerance. The two diagonals here cross at (5,5).
        assertTrue(WireCut.intersects(0, 0, 10, 10, 0, 10, 10, 0, 3));
        // The stroke stops at y 8, 2 short of the wire at y 10, which is inside the tolerance of
        // 3. The next stroke stops 4 short and misses.
        assertTrue(WireCut.intersects(5, 0, 5, 8, 0, 10, 20, 10, 3), "a stroke ending within the tolerance hits");
        assertFalse(WireCut.intersects(5, 0, 5, 6, 0, 10, 20, 10, 3));
        // This stroke reaches the wire but is only about 1.4 long, too short to count as a cut.
        assertFalse(WireCut.intersects(5, 9, 6, 10, 0, 10, 20, 10, 3), "a click is not a cut");
        // The horizontal line at y 5 is cut to the box's x range 0..10, while the line at y 20
        // lies wholly outside the box.
        assertEquals(new WireCut.Segment(0, 5, 10, 5), WireCut.clip(new WireCut.Segment(-10, 5, 20, 5), 0, 0, 10, 10).orElseThrow());
        assertTrue(WireCut.clip(new WireCut.Segment(-10, 20, 20, 20), 0, 0, 10, 10).isEmpty());

        Program graph = new Program();
        Program.Node exact = add(graph, "exact");
        Program.Node move = new Program.Node(1, Program.Kind.MOVE, 0, 0);
        graph.nodes.add(move);
        graph.connect(exact.id, "filter", move.id, "filter");
        graph.edges.add(new Program.Edge(exact.id, move.id));
        // The connection list is copied first because disconnect changes graph.connections while
        // handling it.
        WireCut.disconnect(graph, List.copyOf(graph.connections));
        assertTrue(graph.edges.isEmpty() && graph.connections.isEmpty());
        // The exact filter was linked both ways, and with the legacy Edge also gone, filterFor
        // finds no filter.
        assertEquals(null, graph.filterFor(move.id), "no legacy edge brings the cut filter back");

        for (int zoom : new int[] {100, 135, GraphCoordinates.MAX_ZOOM})
            assertEquals(-73, GraphCoordinates.graph(GraphCoordinates.screen(-73, 7, 12, zoom), 7, 12, zoom));
        int pan = GraphCoordinates.anchoredPan(300, 7, 12, 100, 150);
        // anchoredPan gives the pan that maps mouse x 300 to the same graph point at 150% as pan
        // 12 did at 100%.
        assertEquals(GraphCoordinates.graph(300, 7, 12, 100), GraphCoordinates.graph(300, 7, pan, 150), "zoom keeps the point under the mouse");
    }

    @Test
    void aLocalViewEditsLocalPositionsWithoutMovingTheSharedLayout() {
        LocalNodeContext.View view = new LocalNodeContext.View("omnicontrol:machine", "deviceId", "7", "Press", "Valid");
        Program canonical = new Program();
        Program.Group root = NodeGroups.create(canonical, List.of(), 500, 300);
        root.systemDevice = true;
        root.deviceKey = root.localContext = view.key();
        Program.Node local = add(canonical, "number");
        local.x = 540;
        local.y = 360;
        local.localDevice = view.key();
        Program.Node foreign = add(canonical, "all");
        NodeGroups.setMember(canonical, root, local.id, true);
        // The frame is set back to (500,300) after setMember, so the local offsets below are
        // measured from that origin.
        root.x = 500;
        root.y = 300;

        Program edited = LocalEditorLayout.open(canonical, view);
        // Local positions are taken from the device group's origin: 540-500 = 40 and 360-300 = 60.
        // The node outside the view keeps its shared x.
        assertEquals(List.of(40, 60), List.of(edited.node(local.id).x, edited.node(local.id).y));
        assertEquals(foreign.x, edited.node(foreign.id).x);
        edited.node(local.id).x = 100;
        Program.Node added = add(edited, "number");
        added.localDevice = view.key();
        added.x = 40;
        added.y = 60;

        Program saved = LocalEditorLayout.canonical(edited, canonical, view);
        Program.Node back = saved.node(local.id);
        // Writing back keeps the shared position 540,360 and stores the edit only as localX 100
        // and localY 60.
        assertEquals(List.of(540, 360, 100, 60), List.of(back.x, back.y, back.localX, back.localY));
        Program.Node placed = saved.node(added.id);
        assertEquals(List.of(40, 60), List.of(placed.localX, placed.localY));
        assertTrue(placed.x >= 500 && placed.y >= 300, "a new local node goes near its device group");
        // Nodes are treated as 180 wide here, and the new node must sit fully to either side of
        // back or at least 20 below it.
        assertTrue(placed.x >= back.x + 180 || placed.x + 180 <= back.x || placed.y >= back.y + GroupLayout.nodeHeight(back) + 20,
                "in a slot clear of the existing nodes");
    }

    /** A device's group as the controller's device refresh makes it: a slot is allocated, then the group is added. */
    private static Program.Group deviceGroup(Program graph, String key) {
        Program.Group group = new Program.Group();
        group.systemDevice = true;
        group.deviceKey = group.localContext = key;
        // The slot is chosen while the group is not yet in graph.groups, and only then is it
        // added.
        WorkspaceLayout.allocate(graph, group);
        graph.groups.add(group);
        return group;
    }

    private static Program.Node add(Program graph, String catalogId) {
        return node(graph, catalogId, 0, 0);
    }

    private static String refused(Runnable edit) {
        // Fails the test if the edit throws nothing or throws another type, and otherwise returns
        // the reason text for comparison.
        return assertThrows(IllegalArgumentException.class, edit::run).getMessage();
    }
}

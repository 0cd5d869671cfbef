package com.pelredex.omnicontrol.client;
import com.pelredex.omnicontrol.graph.ItemFlows;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.MoveAmountBindings;
import com.pelredex.omnicontrol.graph.Program;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public final class ClientScreens {

    /**
     * Node graph editor screen; the inspector widgets for the selected node are rebuilt by init()
     * after selection changes.
     */
    private static final class GraphScreen extends Screen {
        private Program graph; private int selected = -1;
        private int sidebar;
        private net.minecraft.client.gui.components.EditBox amount;
        private String message = "Select a node to edit";

        private int inspectorScroll;
        private int inspectorRows;
        private String numericError = "";
        private LiveData.Snapshot live;
        private record FaceControl(Button button, String role, int destinationId,
                Program.AccessSide configured, Program.AccessSide face) {}
        private final List<FaceControl> faceControls = new ArrayList<>();
        private record NetControl(BlockFaceNet net, String role, int destinationId,
                Program.AccessSide configured, List<Program.AccessSide> selected,
                boolean readOnly, String reason) {}
        private final List<NetControl> netControls = new ArrayList<>();
        /**
         * Inspector for a move whose sources and destinations are plain connections, without
         * resolved pipeline chains.
         */
        private void initResourceInspector(Program.Node move) {
            inspectorLabel("━━━━ INPUTS ━━━━");
            for (int i = 0; i < move.sourcePorts.size(); i++) {
                int port = move.sourcePorts.get(i);
                Program.Connection link = graph.input(move.id, "source_" + port);
                inspectorLabel("INPUT " + (i + 1) + ": " + (link == null ? "None" : "Node #" + link.from()));
                // The first input has no remove button, so a move keeps at least one source port.
                if (i > 0) inspectorButton("Remove Input " + (i + 1), () -> removeSourcePort(move, port));
            }
            inspectorButton("Add Input", () -> addSourcePort(move));
            inspectorLabel("━━━━ MOVE SETTINGS ━━━━");
            Program.Connection amountLink = graph.input(move.id, "amount");
            if (amountLink != null) inspectorLabel("Amount: Controlled by " + MoveAmountBindings.sourceLabel(graph, move));
            amount = inspectorEdit(move.amount < 0 ? "All" : Integer.toString(move.amount), "Move amount", v -> {
                // "All" is accepted case-insensitively and stored as -1; other values must be
                // 1..1000000. A rejected entry leaves move.amount unchanged and sets the error
                // text.
                try { int a = v.equalsIgnoreCase("all") ? -1 : Integer.parseInt(v); if (a != -1 && (a < 1 || a > 1_000_000)) throw new NumberFormatException(); move.amount = a; numericError = ""; markDirty(); }
                catch (NumberFormatException e) { numericError = "Amount must be All or 1..1000000"; message = numericError; }
            });
            // When the amount pin is connected, the edit box is read-only because the linked node
            // controls the amount.
            if (amount != null && amountLink != null) amount.setEditable(false);
            inspectorButton("Routing: " + routingName(move.routingPolicy), () -> { move.routingPolicy = nextRouting(move.routingPolicy); changed(); });


            inspectorLabel("━━━━ OUTPUTS ━━━━");
            for (int i = 0; i < move.destinations.size(); i++) {
                int index = i; Program.Destination d = move.destinations.get(i);
                inspectorLabel("OUTPUT " + (i + 1));
                inspectorButton("Remove Output " + (i + 1), () -> removeDestination(move, index));
            }
            inspectorButton("Add Output", () -> addDestination(move));
        }

        private void initPipelineMoveInspector(Program.Node move) {
            ItemFlows.Plan plan;
            // A graph that cannot be resolved shows the error and skips the rest of the inspector.
            try { plan = ItemFlows.resolve(graph, move); }
            catch (IllegalArgumentException error) { inspectorLabel("Pipeline: " + error.getMessage()); return; }
            inspectorLabel("━━━━ INPUTS ━━━━");
            for (int i = 0; i < move.sourcePorts.size(); i++) {
                int port = move.sourcePorts.get(i); int number = i + 1;
                // Input chains are matched by port number. The chain is null when nothing is wired
                // to that port.
                ItemFlows.Source chain = plan.sources().stream().filter(source -> source.port() == port).findFirst().orElse(null);
                inspectorLabel("INPUT " + number);
                Program.Node endpoint = chain == null ? null : graph.node(chain.endpoint().providerNode());
                inspectorButton("Source: " + (endpoint == null ? "None" : endpointLabel(endpoint.inventoryLabel)), () -> {
                    Program.Node input = ensureInputEndpoint(move, port); input.inventoryLabel = nextEndpointLabel(input.inventoryLabel); changed();
                });
                if (endpoint != null) {
                    inspectorButton("Sides: " + Program.selectedSides(endpoint.side, endpoint.sides),
                            () -> { endpoint.sides = List.of(cycle(endpoint.side, Program.AccessSide.values())); endpoint.side = endpoint.sides.getFirst(); changed(); });
                    pipelineFaceControl(endpoint, "SOURCE");
                    // Selecting another node resets scroll and rebuilds the widgets for it.
                    inspectorButton("Edit Inventory Input #" + endpoint.id, () -> { selected = endpoint.id; inspectorScroll = 0; init(); });
                }
                inspectorLabel("Path: " + (chain == null ? "not connected" : pathSummary(chain.path())));
                Program.Node filter = chain != null && !chain.filters().isEmpty() ? chain.filters().getFirst() : null;
                inspectorButton(filter == null ? "Filter: None (add All)" : "Filter: " + filter.kind + " #" + filter.id, () -> {
                    if (filter == null) insertInputModifier(move, port, Program.Kind.ALL);
                    else {
                        Program.Kind[] kinds = {Program.Kind.ALL, Program.Kind.EXACT, Program.Kind.TAG, Program.Kind.MOD, Program.Kind.LIST};
                        // Each step clears value and items, so no filter text or item list from
                        // the previous kind carries over.
                        filter.kind = kinds[(java.util.Arrays.asList(kinds).indexOf(filter.kind)+1)%kinds.length]; filter.value = ""; filter.items.clear(); changed();
                    }
                });
                if (filter != null) inspectorButton("Edit Filter #" + filter.id, () -> { selected = filter.id; inspectorScroll = 0; init(); });
                Program.Node reserve = chain != null && !chain.reserves().isEmpty() ? chain.reserves().getFirst() : null;
                if (reserve == null) inspectorButton("Add Reserve", () -> insertInputModifier(move, port, Program.Kind.RESERVE));
                else {
                    inspectorLabel("Reserve #" + reserve.id + " in source");
                    inspectorEdit(Integer.toString(reserve.keep), "Reserve Input " + number, v -> { try { reserve.keep = Integer.parseInt(v); if (reserve.keep < 0 || reserve.keep > 1_000_000) throw new NumberFormatException(); numericError = ""; markDirty(); } catch (NumberFormatException e) { numericError = "Reserve must be 0..1000000"; message = numericError; } });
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
                // One destination can resolve to several target paths, and each gets its own block
                // of rows.
                List<ItemFlows.Target> paths = plan.targets().stream().filter(target -> target.output() == output.id).toList();
                inspectorLabel("OUTPUT " + (i + 1));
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
                        inspectorEdit(Integer.toString(stock.keep), "Stock Output " + (index + 1), v -> { try { stock.keep = Integer.parseInt(v); if (stock.keep < 0 || stock.keep > 1_000_000) throw new NumberFormatException(); numericError = ""; markDirty(); } catch (NumberFormatException e) { numericError = "Stock Target must be 0..1000000"; message = numericError; } });
                        inspectorButton("Stock mode: " + stock.keepMode, () -> { stock.keepMode = cycle(stock.keepMode, Program.KeepMode.values()); changed(); });
                    }
                }
                // Uses the first path that reports routing, and on it the first node whose kind is
                // a routing kind.
                Program.Node route = paths.stream().filter(path -> path.routing() != null)
                        .map(path -> path.path().stream().map(graph::node).filter(node -> node != null && Program.isRouting(node.kind)).findFirst().orElse(null))
                        .filter(Objects::nonNull).findFirst().orElse(null);
                if (route == null) inspectorButton("Add Routing", () -> insertRouting(move, output.id));
                else { inspectorButton("Routing: " + route.kind + " #" + route.id, () -> { Program.Kind[] policies = {Program.Kind.ROUND_ROBIN, Program.Kind.PRIORITY, Program.Kind.SPLIT_EVENLY}; route.kind = policies[(java.util.Arrays.asList(policies).indexOf(route.kind)+1)%policies.length]; changed(); }); inspectorButton("Edit Routing #" + route.id, () -> { selected = route.id; inspectorScroll = 0; init(); }); }
                inspectorButton("Remove Output " + (i + 1), () -> removeDestination(move, index));
            }
            inspectorButton("Add Output", () -> addDestination(move));
        }
        private String pathSummary(List<Integer> path) { return path.stream().map(graph::node).filter(Objects::nonNull).map(node -> node.kind.name().replace('_', ' ') + " #" + node.id).collect(java.util.stream.Collectors.joining(" → ")); }
        /**
         * An unknown or null kind has index -1, so (-1 + 1) % 5 = 0 and the cycle restarts at
         * FIRST_OUTPUT.
         */
        private Program.Kind nextRouting(Program.Kind current) { Program.Kind[] choices = {Program.Kind.FIRST_OUTPUT, Program.Kind.PRIORITY, Program.Kind.ROUND_ROBIN, Program.Kind.SPLIT_EVENLY, Program.Kind.FIRST_AVAILABLE}; return choices[(java.util.Arrays.asList(choices).indexOf(current)+1)%choices.length]; }
        /**
         * Null and any kind not listed here display as "Priority".
         */
        private String routingName(Program.Kind kind) { if (kind == null) return "Priority"; return switch (kind) { case FIRST_OUTPUT -> "First Output"; case FIRST_AVAILABLE -> "First Available"; case ROUND_ROBIN -> "Round Robin"; case SPLIT_EVENLY -> "Split Evenly"; default -> "Priority"; }; }
        private Program.Node routingController(Program.Node move) {
            // For a non-pipeline move, a connected "routing" pin takes precedence over
            // move.routingNode.
            if (!move.pipeline) { Program.Connection link = graph.input(move.id, "routing"); return graph.node(link == null ? move.routingNode : link.from()); }
            try {
                // For a pipeline move, the first routing-kind node on any target path is the
                // controller. An unresolvable pipeline gives null.
                for (ItemFlows.Target target : ItemFlows.resolve(graph, move).targets()) for (int id : target.path()) {
                    Program.Node node = graph.node(id); if (node != null && Program.isRouting(node.kind)) return node;
                }
            } catch (IllegalArgumentException ignored) {}
            return null;
        }

        private void pipelineFaceControl(Program.Node endpoint, String role) {
            // Rows start at y 104 and take 21 px each, and the net reserves 6 rows. With 10 rows
            // used and scroll 2, y = 104 + 8 * 21 = 272.
            int y = 104 + (inspectorRows - inspectorScroll) * 21; inspectorRows += 6;
            BlockFaceNet net = new BlockFaceNet(sidebar + 7, y, 36, role,
                    face -> { select(endpoint, face); changed(); });
            NetControl control = new NetControl(net, role, endpoint.id, endpoint.side,
                    Program.selectedSides(endpoint.side, endpoint.sides), false, "");
            netControls.add(control); updateNetControl(control);
            for (BlockFaceNet.FaceButton button : net.buttons()) {
                // Only face buttons inside the scrolled inspector and above the bottom 39 px are
                // added. faceControls tracks just those buttons.
                if (inspectorVisible(button.getY()) && button.getY() + button.getHeight() < height - 39) {
                    addRenderableWidget(button);
                    faceControls.add(new FaceControl(button, role, endpoint.id, endpoint.side, button.face()));
                }
            }
        }

        private Program.Node newFlowNode(Program.Kind kind, int x, int y) {
            // The graph is capped at 64 nodes. The thrown IllegalArgumentException is caught by
            // the insert helpers, which show its text as the screen message.
            if (graph.nodes.size() >= 64) throw new IllegalArgumentException("Limit: 64 nodes");
            // New ids are one past the highest existing id, so gaps are never reused; an empty
            // graph starts at 0, and ids 0, 3 and 7 give 8.
            int id = graph.nodes.stream().mapToInt(node -> node.id).max().orElse(-1) + 1;
            // Node coordinates are clamped to ±100000, the same bound used wherever nodes are
            // shifted below.
            Program.Node result = new Program.Node(id, kind, Math.clamp(x, -100_000, 100_000), Math.clamp(y, -100_000, 100_000));
            graph.nodes.add(result); return result;
        }

        private Program.Node ensureInputEndpoint(Program.Node move, int port) {
            Program.Connection link = graph.input(move.id, "source_" + port);
            Program.Node upstream = link == null ? null : graph.node(link.from());
            // Walks upstream through "flow" inputs until it finds an INVENTORY_INPUT, stopping at
            // the first node with no flow input.
            while (upstream != null && upstream.kind != Program.Kind.INVENTORY_INPUT) {
                Program.Connection earlier = graph.input(upstream.id, "flow");
                if (earlier == null) break;
                upstream = graph.node(earlier.from());
            }
            if (upstream != null && upstream.kind == Program.Kind.INVENTORY_INPUT) return upstream;
            // Endpoints sit 180 left of the move, offset 72 per port; port 2 lands at move.y +
            // 144.
            Program.Node endpoint = newFlowNode(Program.Kind.INVENTORY_INPUT, move.x - 180, move.y + port * 72);
            // With nothing connected, the new endpoint feeds the port directly. Otherwise it is
            // attached to the flow input of the head of the existing chain, so modifiers already
            // in place stay between it and the move.
            if (upstream == null) graph.connect(endpoint.id, "flow", move.id, "source_" + port);
            else graph.connect(endpoint.id, "flow", upstream.id, "flow");
            return endpoint;
        }

        private void insertInputModifier(Program.Node move, int port, Program.Kind kind) {
            try {
                // The endpoint is ensured first so the source port always has a link and
                // old.from() can be read.
                ensureInputEndpoint(move, port); Program.Connection old = graph.input(move.id, "source_" + port);
                // Every node already on the input chain moves 180 further left, freeing the slot
                // beside the move for the new modifier.
                for (Program.Node upstream = graph.node(old.from()); upstream != null;) {
                    upstream.x = Math.clamp(upstream.x - 180, -100_000, 100_000);
                    Program.Connection previous = graph.input(upstream.id, "flow"); upstream = previous == null ? null : graph.node(previous.from());
                }
                Program.Node modifier = newFlowNode(kind, move.x - 180, move.y + port * 72);
                // The modifier is spliced between the previous direct source of the port and the
                // move.
                graph.connect(old.from(), old.output(), modifier.id, "flow");
                graph.connect(modifier.id, "flow", move.id, "source_" + port); changed();
            } catch (IllegalArgumentException error) { message = error.getMessage(); }
        }

        private Program.Node ensureOutputEndpoint(Program.Node move, int output) {
            // Output endpoints hang off the move pin named "dest_<output id>_route".
            String pin = "dest_" + output + "_route"; List<Program.Connection> links = graph.outputs(move.id, pin);
            if (!links.isEmpty()) {
                Program.Node downstream = graph.node(links.getFirst().to());
                // Only the first outgoing flow link is followed at each step, so a branching chain
                // is searched along one branch.
                while (downstream != null && downstream.kind != Program.Kind.INVENTORY_OUTPUT) { List<Program.Connection> next = graph.outputs(downstream.id, "flow"); if (next.isEmpty()) break; downstream = graph.node(next.getFirst().to()); }
                if (downstream != null && downstream.kind == Program.Kind.INVENTORY_OUTPUT) return downstream;
            }
            Program.Node endpoint = newFlowNode(Program.Kind.INVENTORY_OUTPUT, move.x + 180, move.y + output * 72);
            graph.connect(move.id, pin, endpoint.id, "flow"); return endpoint;
        }

        private void insertStock(ItemFlows.Target path, Program.Node endpoint) {
            try {
                Program.Connection before = graph.input(endpoint.id, "flow"); if (before == null) throw new IllegalArgumentException("Connect this output first");
                // The endpoint shifts 180 right and the stock node takes its old x, keeping the
                // stock node directly in front of it.
                endpoint.x = Math.clamp(endpoint.x + 180, -100_000, 100_000);
                Program.Node stock = newFlowNode(Program.Kind.KEEP, endpoint.x - 180, endpoint.y);
                graph.connect(before.from(), before.output(), stock.id, "flow"); graph.connect(stock.id, "flow", endpoint.id, "flow"); changed();
            } catch (IllegalArgumentException error){message=error.getMessage();}
        }

        private void insertRouting(Program.Node move, int output) {
            try {
                Program.Node endpoint = ensureOutputEndpoint(move, output); Program.Connection before = graph.input(endpoint.id, "flow");
                // Routing is inserted only when the endpoint is fed directly by the move; any node
                // already between them stops it with a message.
                if (before == null || before.from() != move.id) throw new IllegalArgumentException("Edit existing output path before routing");
                endpoint.x = Math.clamp(endpoint.x + 180, -100_000, 100_000);
                Program.Node route = newFlowNode(Program.Kind.ROUND_ROBIN, move.x + 180, endpoint.y);
                // out_0 keeps the existing endpoint, and out_1 gets a new spare output placed 96
                // below it.
                graph.connect(move.id, "dest_" + output + "_route", route.id, "flow"); graph.connect(route.id, "out_0", endpoint.id, "flow");
                Program.Node spare = newFlowNode(Program.Kind.INVENTORY_OUTPUT, endpoint.x, endpoint.y + 96); graph.connect(route.id, "out_1", spare.id, "flow"); changed();
            } catch (IllegalArgumentException error){message=error.getMessage();}
        }
    }
}

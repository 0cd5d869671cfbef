/*
 * Reads the Item Flow wiring around a pipeline Move into a Plan and converts older filter-driven
 * Moves into that wiring. resolve walks upstream from each source port through filter and reserve
 * nodes to an inventory input. It also walks downstream from each destination's route output,
 * through at most one stock node and one routing node, to inventory outputs, and throws
 * IllegalArgumentException on cycles, missing nodes or unexpected kinds. migrateLegacy checks the
 * node budget for all legacy Moves first, then rewrites each one and validates the graph.
 */
package com.pelredex.omnicontrol.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Résout les chaînes Item Flow d'un Move pipeline et migre les anciens Move
 * vers cette forme.
 */
public final class ItemFlows {
    private ItemFlows() {}

    /**
     * Holds one source per inventory input reached, with filters and reserves in the order met
     * while walking upstream and the path running from the inventory toward the Move.
     */
    public record Source(
            int port, Program.InventoryEndpoint endpoint, List<Program.Node> filters,
            List<Program.Node> reserves, List<Integer> path) {}

    /**
     * Holds one target per inventory output reached; stock is the KEEP node on the path or null,
     * routing and branch are null and -1 when no routing node was crossed, and path starts with
     * the Move id.
     */
    public record Target(
            int output, Program.InventoryEndpoint endpoint, Program.Node stock,
            Program.Kind routing, int branch, List<Integer> path) {}

    public record Plan(List<Source> sources, List<Target> targets, Program.Kind routing) {}

    public static Plan resolve(Program graph, Program.Node move) {
        if (move == null || move.kind != Program.Kind.MOVE || !move.pipeline) {
            throw new IllegalArgumentException("Expected a pipeline Move");
        }
        var sources = new ArrayList<Source>();
        // Each port gets fresh accumulators, so a node may appear under two ports but not twice in
        // one chain; an unlinked port produces no Source.
        for (int port : move.sourcePorts) {
            var input = graph.input(move.id, "source_" + port);
            if (input != null) {
                source(graph, port, input.from(), new ArrayList<>(), new ArrayList<>(),
                        new ArrayList<>(), new HashSet<>(), sources);
            }
        }
        var targets = new ArrayList<Target>();
        Program.Kind routing = null;
        for (var destination : move.destinations) {
            // Paths start with the Move id, so a flow that leads back to the Move is reported as a
            // cycle.
            for (var link : graph.outputs(move.id, "dest_" + destination.id + "_route")) {
                target(graph, destination.id, link.to(), null, null, -1,
                        new ArrayList<>(List.of(move.id)), new HashSet<>(), targets);
            }
        }
        // All targets that crossed a routing node must share one routing kind; targets without one
        // set no limit, and when there are none the Move's own routingPolicy applies.
        for (var target : targets) {
            if (target.routing() == null) continue;
            if (routing != null && routing != target.routing()) {
                throw new IllegalArgumentException("One Move cannot mix routing policies");
            }
            routing = target.routing();
        }
        return new Plan(List.copyOf(sources), List.copyOf(targets),
                routing == null ? move.routingPolicy : routing);
    }

    /**
     * Follows the single upstream flow link recursively; filters, reserves and path are shared
     * mutable lists along this one chain and are copied only when the Source is built.
     */
    private static void source(Program graph, int port, int nodeId,
            List<Program.Node> filters, List<Program.Node> reserves,
            List<Integer> path, Set<Integer> visited, List<Source> result) {
        if (!visited.add(nodeId)) {
            throw new IllegalArgumentException("Item Flow cycle at #" + nodeId);
        }
        var node = graph.node(nodeId);
        if (node == null) throw new IllegalArgumentException("Missing Item Flow node #" + nodeId);
        path.add(nodeId);
        if (node.kind == Program.Kind.INVENTORY_INPUT) {
            // The path was built from the Move outward, so it is reversed to run from the
            // inventory toward the Move.
            result.add(new Source(port, new Program.InventoryEndpoint(
                    node.inventoryLabel, node.side, node.id, node.sides),
                    List.copyOf(filters), List.copyOf(reserves), List.copyOf(path.reversed())));
            return;
        }
        // Only filter and reserve kinds may sit between the Move and its inventory input.
        if (Program.isFilter(node.kind)) filters.add(node);
        else if (node.kind == Program.Kind.RESERVE) reserves.add(node);
        else throw new IllegalArgumentException("Invalid source Item Flow node #" + nodeId);
        var upstream = graph.input(node.id, "flow");
        // A chain that ends without reaching an inventory input adds nothing and raises no error.
        if (upstream != null) {
            source(graph, port, upstream.from(), filters, reserves, path, visited, result);
        }
    }

    /**
     * Downstream flow can fan out, so each branch gets its own copy of path and visited: two
     * branches may reach the same node, while a node repeated within one branch is a cycle.
     */
    private static void target(Program graph, int output, int nodeId,
            Program.Node keep, Program.Kind route, int branch,
            List<Integer> path, Set<Integer> visited, List<Target> result) {
        if (!visited.add(nodeId)) {
            throw new IllegalArgumentException("Item Flow cycle at #" + nodeId);
        }
        var node = graph.node(nodeId);
        if (node == null) throw new IllegalArgumentException("Missing Item Flow node #" + nodeId);
        path.add(nodeId);
        if (node.kind == Program.Kind.INVENTORY_OUTPUT) {
            result.add(new Target(output, new Program.InventoryEndpoint(
                    node.inventoryLabel, node.side, node.id, node.sides), keep, route, branch,
                    List.copyOf(path)));
            return;
        }
        if (node.kind == Program.Kind.KEEP) {
            // A second KEEP on the same branch is rejected.
            if (keep != null) throw new IllegalArgumentException("Use one Stock Target per output path");
            keep = node;
            for (var link : graph.outputs(node.id, "flow")) {
                target(graph, output, link.to(), keep, route, branch,
                        new ArrayList<>(path), new HashSet<>(visited), result);
            }
            return;
        }
        if (Program.isRouting(node.kind)) {
            if (route != null) throw new IllegalArgumentException("Nested routing is not supported");
            // Branches are taken from routeOutputs in order; each is followed through its out_<id>
            // links and tagged with that branch id.
            for (int branchId : node.routeOutputs) {
                for (var link : graph.outputs(node.id, "out_" + branchId)) {
                    target(graph, output, link.to(), keep, node.kind, branchId,
                            new ArrayList<>(path), new HashSet<>(visited), result);
                }
            }
            return;
        }
        // An end that is neither an inventory output, a KEEP nor a routing node fails the whole
        // resolve.
        throw new IllegalArgumentException("Invalid destination Item Flow node #" + nodeId);
    }

    public static boolean isNone(String label) {
        // True for null, blank, or none in any letter case.
        return label == null || label.isBlank() || label.equalsIgnoreCase("none");
    }

    /** Migre les anciens Move filtrés en pipelines ; ne modifie rien si la limite de 64 nœuds serait dépassée. */
    public static boolean migrateLegacy(Program graph) {
        // Legacy Moves are those that are not yet pipelines and still have a filter linked.
        var legacy = graph.nodes.stream()
                .filter(node -> node.kind == Program.Kind.MOVE
                        && !node.pipeline && graph.filterFor(node.id) != null)
                .toList();
        if (legacy.isEmpty()) return false;
        // Counts the worst case of nodes created per Move: one routing copy, an output and a stock
        // copy per destination, and an input and a filter copy per source. Example: 2 sources and
        // 3 destinations need 1 + 6 + 4 = 11.
        int required = legacy.stream().mapToInt(move -> 1 + move.destinations.size() * 2
                + move.sourcePorts.size() * (graph.filterFor(move.id) == null ? 1 : 2)).sum();
        // The budget covers all legacy Moves before any is changed, so the graph is either fully
        // migrated or left as it was.
        if (graph.nodes.size() + required > Program.MAX_NODES) return false;
        for (var move : legacy) migrateMove(graph, move);
        graph.validate();
        return true;
    }

    private static void migrateMove(Program graph, Program.Node move) {
        // Endpoints, the routing node and the stock nodes are read before the old connections are
        // removed, since these lookups depend on those links; a linked input takes precedence over
        // the matching node-id field.
        var selector = graph.filterFor(move.id);
        Map<Integer, Program.InventoryEndpoint> sources = new LinkedHashMap<>();
        for (int port : move.sourcePorts) sources.put(port, graph.sourceEndpoint(move, port));
        var destinations = move.destinations.stream()
                .map(destination -> graph.destinationEndpoint(move, destination)).toList();
        var legacyRoute = graph.input(move.id, "routing");
        var route = graph.node(legacyRoute == null ? move.routingNode : legacyRoute.from());
        var stocks = move.destinations.stream().map(destination -> {
            var link = graph.input(move.id, "dest_" + destination.id + "_keep");
            return graph.node(link == null ? destination.keepNode : link.from());
        }).toList();
        // At least one destination is required, since getFirst throws on an empty list; the
        // pipeline keeps only this id and spreads the old destinations over routing branches.
        int firstDestination = move.destinations.getFirst().id;
        // Drops the Move's old filter, side, routing, stock and source inputs and all of its dest_
        // outputs; inputs ending in _route stay.
        graph.connections.removeIf(connection -> (connection.to() == move.id
                && (connection.input().equals("filter") || connection.input().equals("source_side")
                || connection.input().equals("routing")
                || (connection.input().startsWith("dest_") && !connection.input().endsWith("_route"))
                || connection.input().startsWith("source_")))
                || (connection.from() == move.id && connection.output().startsWith("dest_")));
        graph.edges.removeIf(edge -> edge.move() == move.id);
        move.pipeline = true;
        move.routingPolicy = route == null ? Program.Kind.PRIORITY : route.kind;
        move.from = ""; move.to = "";
        move.side = Program.AccessSide.AUTO; move.sourceSideNode = -1; move.routingNode = -1;
        move.destinations = new ArrayList<>(List.of(new Program.Destination(firstDestination, "")));

        // row spaces source chains 95 units apart to the left of the Move, with inputs at -320 and
        // filter copies at -165.
        int row = 0;
        for (var entry : sources.entrySet()) {
            var endpoint = entry.getValue();
            // A source with no endpoint is skipped and takes no row.
            if (endpoint == null) continue;
            // An existing provider node is reused as the inventory input; otherwise a new one
            // copies the endpoint's label, side and sides.
            var input = graph.node(endpoint.providerNode());
            if (input == null) {
                input = create(graph, Program.Kind.INVENTORY_INPUT, move.x - 320, move.y + row * 95);
                input.inventoryLabel = endpoint.label(); input.side = endpoint.side(); input.sides = endpoint.sides();
            }
            int tail = input.id;
            if (selector != null) {
                var copy = flowCopy(graph, selector, move.x - 165, move.y + row * 95);
                graph.connect(tail, "flow", copy.id, "flow"); tail = copy.id;
            }
            graph.connect(tail, "flow", move.id, "source_" + entry.getKey()); row++;
        }
        // With no old routing node, a placeholder PRIORITY node with id -1 is passed, which
        // flowCopy always replaces with a new node.
        var routeCopy = flowCopy(graph, route == null ? new Program.Node(-1, Program.Kind.PRIORITY, 0, 0) : route,
                move.x + 155, move.y);
        // Branch ids 0 to n-1 map one to one onto the old destinations and are wired as
        // out_<index>.
        routeCopy.routeOutputs = new ArrayList<>();
        for (int index = 0; index < destinations.size(); index++) routeCopy.routeOutputs.add(index);
        graph.connect(move.id, "dest_" + firstDestination + "_route", routeCopy.id, "flow");
        for (int index = 0; index < destinations.size(); index++) {
            var endpoint = destinations.get(index);
            var output = graph.node(endpoint.providerNode());
            if (output == null) {
                output = create(graph, Program.Kind.INVENTORY_OUTPUT, move.x + 340, move.y + index * 95);
                output.inventoryLabel = endpoint.label(); output.side = endpoint.side(); output.sides = endpoint.sides();
            }
            int tail = routeCopy.id; String pin = "out_" + index;
            var legacyStock = stocks.get(index);
            // An old stock node, when present, is copied between its branch and the output, and
            // the output link then leaves through the copy's flow pin.
            if (legacyStock != null) {
                var copy = flowCopy(graph, legacyStock, move.x + 245, move.y + index * 95);
                graph.connect(tail, pin, copy.id, "flow"); tail = copy.id; pin = "flow";
            }
            graph.connect(tail, pin, output.id, "flow");
        }
    }

    private static Program.Node create(Program graph, Program.Kind kind, int x, int y) {
        // A new id is one above the highest existing id, or 0 for an empty graph.
        int id = graph.nodes.stream().mapToInt(node -> node.id).max().orElse(-1) + 1;
        var node = new Program.Node(id, kind, Math.clamp(x, -100000, 100000), Math.clamp(y, -100000, 100000));
        graph.nodes.add(node); return node;
    }

    private static Program.Node flowCopy(Program graph, Program.Node source, int x, int y) {
        // A real node not yet wired into any flow chain is used in place; once it is wired, later
        // calls make a copy. Example: the selector serves the first source directly, and each
        // further source gets its own copy.
        if (source.id >= 0 && graph.input(source.id, "flow") == null
                && graph.outputs(source.id, "flow").isEmpty()
                && graph.outputs(source.id, "out_0").isEmpty()) {
            return source;
        }
        var copy = create(graph, source.kind, x, y);
        // Copies the settings that filter, stock and routing nodes carry, with new lists so the
        // copy can be edited on its own.
        copy.value = source.value; copy.items = new ArrayList<>(source.items);
        copy.keep = source.keep; copy.keepMode = source.keepMode;
        copy.routeOutputs = new ArrayList<>(source.routeOutputs);
        return copy;
    }
}

/*
 * Detects cycles where a Move or Move Resource node's Amount input is fed, directly or through
 * other nodes, by that node's own result, and builds a display label for whatever feeds Amount.
 * problem searches backwards from each Amount link with dependsOn. checkConnection reruns that
 * search on the connection list as it would be after a proposed link, and it throws only for
 * problems that the link introduces.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Checks and labels the Amount source of Move nodes. */
public final class MoveAmountBindings {
    private MoveAmountBindings() {}

    public static String problem(Program graph, Program.Node move) {
        return problem(graph, move, graph.connections);
    }

    private static String problem(Program graph, Program.Node move,
                                  List<Program.Connection> links) {
        // Non-movement nodes cannot have an Amount cycle; the empty string means no problem.
        if (move.kind != Program.Kind.MOVE && move.kind != Program.Kind.MOVE_RESOURCE) return "";
        // Each Amount link starts with a fresh seen set, so one search never suppresses another.
        for (Program.Connection link : links)
            if (link.to() == move.id && link.input().equals("amount")
                    && dependsOn(graph, links, link.from(), move.id,
                            new HashSet<>()))
                return "Move #" + move.id + " Amount depends on its own result. "
                        + "Disconnect Amount and use All or a separate Number node.";
        return "";
    }

    /**
     * Depth-first search from node id back through its inputs, returning true once it reaches
     * move. The shared seen set stops revisits and ends the walk on cycles that do not pass
     * through move.
     */
    private static boolean dependsOn(Program graph,
                                     List<Program.Connection> links,
                                     int id, int move,
                                     Set<Integer> seen) {
        if (id == move) return true;
        if (!seen.add(id)) return false;
        Program.Node node = graph.node(id); if (node == null) return false;
        if (node.kind != Program.Kind.MOVE && node.kind != Program.Kind.MOVE_RESOURCE) {
            // Follow the number, boolean and signal inputs of ordinary nodes.
            for (Program.Connection link : links) if (link.to() == id) {
                ResourceLocation type = Program.portType(
                        node, link.input(), Program.PinDirection.IN);
                // Only omnicontrol number, boolean and signal ports are followed; inputs of other
                // types, or with no type, are ignored.
                if (type != null && (type.getPath().equals("number")
                        || type.getPath().equals("boolean")
                        || type.getPath().equals("signal"))
                        && type.getNamespace().equals("omnicontrol")
                        && dependsOn(graph, links, link.from(), move, seen))
                    return true;
            }
            return false;
        }
        // Through another movement only its Amount input is followed.
        for (Program.Connection link : links) if (link.to() == id && link.input().equals("amount")
                && dependsOn(graph, links, link.from(), move, seen)) return true;
        return false;
    }

    /** Rejects a connection that would make a Move's Amount depend on its own result. */
    public static void checkConnection(Program graph, Program.Connection proposed) {
        Program.Node target = graph.node(proposed.to());
        // A link from a Move's result into its own Amount is refused at once, without a search.
        if (proposed.from() == proposed.to() && proposed.input().equals("amount")
                && target != null && (target.kind == Program.Kind.MOVE
                || target.kind == Program.Kind.MOVE_RESOURCE)) {
            throw new IllegalArgumentException("Move #" + target.id + " Amount cannot use its own result. Choose All or a separate Number node.");
        }
        ArrayList<Program.Connection> links = new ArrayList<>(graph.connections);
        // The proposed connection replaces any existing feed of the same input.
        links.removeIf(c -> c.to() == proposed.to()
                && c.input().equals(proposed.input()));
        links.add(proposed);
        // Every node is checked, since the new link can close a loop through a Move elsewhere in
        // the graph.
        for (Program.Node move : graph.nodes) {
            String issue = problem(graph, move, links);
            // Only reject a problem introduced by the proposed connection.
            if (!issue.isEmpty() && problem(graph, move).isEmpty())
                throw new IllegalArgumentException(issue);
        }
    }

    public static String sourceLabel(Program graph, Program.Node move) {
        Program.Connection link = graph.input(move.id, "amount");
        // With no Amount link the fixed amount is shown: a negative value such as -1 reads "All",
        // and 5 reads "5".
        if (link == null) return move.amount < 0 ? "All" : Integer.toString(move.amount);
        Program.Node source = graph.node(link.from());
        // A link whose source node no longer exists is labelled "Missing #" plus the id.
        if (source == null) return "Missing #" + link.from();
        // The name is chosen in this order: for typed nodes, the registered provider's display
        // name or else the raw typeId; then the resource family for Move Resource and Resource
        // Query nodes; then the first catalog entry of the same kind; and finally the enum name.
        String name = source.typeId != null
                ? NodeWorksRegistry.providerFor(source)
                        .map(NodeDefinition::displayName)
                        .orElse(source.typeId)
                : source.kind == Program.Kind.MOVE_RESOURCE
                ? "Move " + source.resourceFamily
                : source.kind == Program.Kind.RESOURCE_QUERY
                ? source.resourceFamily + " Query"
                : NodeCatalog.ENTRIES.stream()
                        .filter(d -> d.kind() == source.kind)
                        .map(NodeCatalog.Definition::displayName)
                        .findFirst().orElse(source.kind.name());
        // A source with id 7 whose name resolves to Number gives "Number #7".
        return name + " #" + source.id;
    }
}

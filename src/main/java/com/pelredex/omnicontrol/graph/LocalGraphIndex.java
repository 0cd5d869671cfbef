package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Membership of nodes and groups in a local node context. */
public final class LocalGraphIndex {
    private final Set<Integer> nodes = new HashSet<>();
    private final Set<String> groups = new HashSet<>();
    private final Map<Integer, Program.Group> owners = new HashMap<>();
    private final Map<String, Program.Group> byId = new HashMap<>();

    /**
     * Grows the local set to a fixed point. It starts from nodes the context references and adds
     * groups bound to the context key, groups under a local parent, and groups holding a local
     * node. Members of local groups and upstream sources of local nodes are added on each pass.
     */
    public LocalGraphIndex(Program graph, LocalNodeContext.View context) {
        Map<Integer, List<Integer>> upstream = new HashMap<>();
        for (Program.Connection c : graph.connections) upstream.computeIfAbsent(c.to(), k -> new ArrayList<>()).add(c.from());
        for (Program.Edge e : graph.edges) upstream.computeIfAbsent(e.move(), k -> new ArrayList<>()).add(e.filter());
        // Side, routing and destination nodes also count as upstream sources.
        for (Program.Node n : graph.nodes) {
            if (context.references(n)) nodes.add(n.id);
            List<Integer> sources = upstream.computeIfAbsent(n.id, k -> new ArrayList<>());
            // Ids here that do not resolve to a node are dropped by the null check below.
            sources.add(n.sourceSideNode); sources.add(n.routingNode);
            for (Program.Destination d : n.destinations) { sources.add(d.sideNode); sources.add(d.keepNode); }
        }
        for (Program.Group g : graph.groups) {
            byId.put(g.id, g);
            // A node listed in several groups keeps the last one as its owner.
            for (int id : g.members) owners.put(id, g);
        }
        boolean changed;
        do {
            changed = false;
            for (Program.Group g : graph.groups) {
                if (context.key().equals(g.localContext)
                        || !g.parentId.isEmpty() && groups.contains(g.parentId)
                        || g.members.stream().anyMatch(nodes::contains)) {
                    changed |= groups.add(g.id);
                    // New nodes and newly added groups set changed.
                    for (int id : g.members) if (graph.node(id) != null) changed |= nodes.add(id);
                }
            }
            // Pull in the upstream sources of local nodes, except unreferenced
            // nodes of the context's own type.
            for (int id : List.copyOf(nodes)) for (int from : upstream.getOrDefault(id, List.of())) {
                Program.Node n = graph.node(from);
                if (n != null && (!context.typeId().equals(n.typeId) || context.references(n))) changed |= nodes.add(from);
            }
        } while (changed);
    }

    public boolean group(Program.Group group) { return groups.contains(group.id); }
    public boolean includes(Program.Node node) { return nodes.contains(node.id); }

    /** A local node is visible only while none of its enclosing groups is collapsed. */
    public boolean visible(Program.Node node) {
        if (!nodes.contains(node.id)) return false;
        // Walks from the owning group up through parents. A local node in no group is always
        // visible.
        for (Program.Group g = owners.get(node.id); g != null; g = g.parentId.isEmpty() ? null : byId.get(g.parentId))
            if (g.collapsed) return false;
        return true;
    }
}

/*
 * Rewrites node graphs so that security and player-list nodes a viewer may not see are removed on
 * the way out and put back on the way in. filter builds the trimmed copy for a viewer.
 * remapHiddenCollisions renumbers submitted nodes that reuse a hidden node's ID. preserve merges
 * the hidden nodes, their connections, edges, group memberships and bindings from the stored graph
 * back into a submission. Each method works on a copy made by copy rather than editing its
 * arguments, and preserve calls filter on the stored graph to rebuild the view that submitted
 * group geometry is compared against.
 */
package com.pelredex.omnicontrol.security;

import com.pelredex.omnicontrol.graph.GroupLayout;
import com.pelredex.omnicontrol.graph.Program;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.Predicate;

/** Server-side graph visibility transformation for security and player-list nodes. */
public final class SecurityGraphs {
    private SecurityGraphs() {
    }

    /**
     * Builds an independent Program by encoding the graph and parsing the text back, so the
     * methods below can delete and rewrite nodes and groups on the result without touching the
     * argument.
     */
    public static Program copy(Program graph) {
        return Program.JSON.fromJson(graph.encode(), Program.class);
    }

    /**
     * Only security and player-list nodes that allowed rejects are hidden; every other node type
     * passes through whatever the predicate says.
     */
    public static Program filter(Program graph, Predicate<Program.Node> allowed) {
        Program output = copy(graph);
        var hidden = new HashSet<Integer>();
        for (var node : output.nodes) {
            if ((SecurityNodes.isSecurity(node) || PlayerAccessNodes.isList(node)) && !allowed.test(node)) {
                hidden.add(node.id);
            }
        }
        // A group is private when it directly contains a hidden node; its geometry is rebuilt
        // later so its size no longer reflects the hidden nodes.
        var privateGroups = new HashSet<String>();
        for (var group : output.groups) {
            if (group.members.stream().anyMatch(hidden::contains)) {
                privateGroups.add(group.id);
            }
        }
        boolean changed;
        // Marks every ancestor of a private group as private too, repeating until a pass adds
        // nothing, because a parent may be listed before its child: with a chain C inside B inside
        // A listed as A, B, C and C private, the first pass adds B, the second adds A and the
        // third adds nothing.
        do {
            changed = false;
            for (var group : output.groups) {
                if (privateGroups.contains(group.id) && !group.parentId.isEmpty()) {
                    changed |= privateGroups.add(group.parentId);
                }
            }
        } while (changed);
        output.nodes.removeIf(node -> hidden.contains(node.id));
        // Connections and edges lose any entry that touches a hidden node, so no remaining link
        // names a node the viewer cannot see.
        output.connections.removeIf(edge -> hidden.contains(edge.from()) || hidden.contains(edge.to()));
        output.edges.removeIf(edge -> hidden.contains(edge.filter()) || hidden.contains(edge.move()));
        // Groups named as another group's parent are kept even when all their own members are
        // hidden, so child groups keep their parent.
        var parents = new HashSet<String>();
        for (var group : output.groups) {
            if (!group.parentId.isEmpty()) {
                parents.add(group.parentId);
            }
        }
        // A group is dropped only when it has members, every member is hidden, it is not a system
        // device and no group names it as parent; an empty group stays.
        output.groups.removeIf(group -> !group.systemDevice && !parents.contains(group.id)
                && !group.members.isEmpty() && group.members.stream().allMatch(hidden::contains));
        for (var group : output.groups) {
            group.members.removeIf(hidden::contains);
            group.bindings.removeIf(binding -> hidden.contains(binding.nodeId));
        }
        // When nothing was hidden, the stored geometry is returned unchanged.
        if (!hidden.isEmpty()) {
            // First pass resets each private group: position to its reserved slot or the origin,
            // size to 220 by 140, local overrides cleared, and groups without a layout slot
            // (layoutSlot below 0) also lose their reserve rectangle.
            for (var group : output.groups) {
                if (privateGroups.contains(group.id)) {
                    group.x = group.layoutSlot >= 0 ? group.reserveX : 0;
                    group.y = group.layoutSlot >= 0 ? group.reserveY : 0;
                    group.width = 220;
                    group.height = 140;
                    group.localX = null;
                    group.localY = null;
                    group.localWidth = null;
                    group.localHeight = null;
                    if (group.layoutSlot < 0) {
                        group.reserveX = 0;
                        group.reserveY = 0;
                        group.reserveWidth = 0;
                        group.reserveHeight = 0;
                    }
                }
            }
            // Runs as a separate loop so every private group has been reset before
            // GroupLayout.bounds measures any of them; the computed rectangle then replaces the
            // group's position and size.
            for (var group : output.groups) {
                if (privateGroups.contains(group.id)) {
                    var bounds = GroupLayout.bounds(output, group, GroupLayout::nodeHeight);
                    group.x = bounds.x();
                    group.y = bounds.y();
                    group.width = bounds.width();
                    group.height = bounds.height();
                }
            }
        }
        return output;
    }

    /** Lets a non-owner add public nodes without accidentally reusing hidden security IDs. */
    public static Program remapHiddenCollisions(Program previous, Program submitted, Predicate<Program.Node> hidden) {
        var result = copy(submitted);
        // secured holds the IDs of hidden security and player-list nodes in the stored graph; used
        // collects every ID from both graphs so a replacement collides with neither.
        var secured = new HashSet<Integer>();
        var used = new HashSet<Integer>();
        for (var node : previous.nodes) {
            used.add(node.id);
            if ((SecurityNodes.isSecurity(node) || PlayerAccessNodes.isList(node)) && hidden.test(node)) {
                secured.add(node.id);
            }
        }
        for (var node : result.nodes) {
            used.add(node.id);
        }
        var map = new HashMap<Integer, Integer>();
        // Only submitted nodes sitting on a hidden node's ID are renumbered; all others keep their
        // IDs.
        for (var node : result.nodes) {
            if (!secured.contains(node.id)) {
                continue;
            }
            // A submitted security or player-list node on a hidden ID counts as an edit of that
            // private node rather than a new node, and is refused.
            if (SecurityNodes.isSecurity(node) || PlayerAccessNodes.isList(node)) {
                throw new IllegalArgumentException("Only the security owner may edit this private node");
            }
            // Two submitted nodes sharing one hidden ID cannot both be mapped, so the second one
            // is rejected.
            if (map.containsKey(node.id)) {
                throw new IllegalArgumentException("Duplicate graph node ID");
            }
            // Takes the smallest non-negative unused ID: with stored IDs 0, 1 and hidden 3, and
            // submitted IDs 2 and 3, used is {0, 1, 2, 3}, so the colliding node becomes 4.
            var replacement = 0;
            while (used.contains(replacement)) {
                replacement++;
            }
            // Reserved at once so a later colliding node gets a different ID.
            used.add(replacement);
            map.put(node.id, replacement);
            node.id = replacement;
        }
        // Nothing was renumbered, so no references need rewriting.
        if (map.isEmpty()) {
            return result;
        }
        // References are rewritten through the map in connections, edges, each node's side,
        // routing and destination fields, group members and bindings; IDs not in the map stay
        // unchanged.
        result.connections.replaceAll(edge -> new Program.Connection(
                map.getOrDefault(edge.from(), edge.from()), edge.output(),
                map.getOrDefault(edge.to(), edge.to()), edge.input()));
        result.edges.replaceAll(edge -> new Program.Edge(
                map.getOrDefault(edge.filter(), edge.filter()),
                map.getOrDefault(edge.move(), edge.move())));
        for (var node : result.nodes) {
            node.sourceSideNode = map.getOrDefault(node.sourceSideNode, node.sourceSideNode);
            node.routingNode = map.getOrDefault(node.routingNode, node.routingNode);
            for (var destination : node.destinations) {
                destination.sideNode = map.getOrDefault(destination.sideNode, destination.sideNode);
                destination.keepNode = map.getOrDefault(destination.keepNode, destination.keepNode);
            }
        }
        for (var group : result.groups) {
            group.members.replaceAll(id -> map.getOrDefault(id, id));
            for (var binding : group.bindings) {
                binding.nodeId = map.getOrDefault(binding.nodeId, binding.nodeId);
            }
        }
        return result;
    }

    /**
     * Throws if the submission reuses a hidden node's ID or drops a node that a protected
     * connection or edge still needs.
     */
    public static Program preserve(Program previous, Program submitted, Predicate<Program.Node> hidden) {
        Program output = copy(submitted);
        var ids = new HashSet<Integer>();
        for (Program.Node node : previous.nodes) {
            if ((SecurityNodes.isSecurity(node) || PlayerAccessNodes.isList(node)) && hidden.test(node)) {
                // A submitted node already on a hidden node's ID makes the save fail instead of
                // overwriting or duplicating it; otherwise the hidden node is added back as a JSON
                // copy.
                if (output.node(node.id) != null) {
                    throw new IllegalArgumentException("Graph changed; refresh before saving");
                }
                ids.add(node.id);
                output.nodes.add(Program.JSON.fromJson(Program.JSON.toJson(node), Program.Node.class));
            }
        }
        // Protected nodes were just added, so the endpoint check in effect tests whether the
        // other, visible endpoint survived the submission; a connection is re-added only if an
        // equal one is not already present.
        for (Program.Connection edge : previous.connections) {
            if (ids.contains(edge.from()) || ids.contains(edge.to())) {
                // Both endpoints must still exist so a save cannot drop a protected relationship.
                if (output.node(edge.from()) == null || output.node(edge.to()) == null) {
                    throw new IllegalArgumentException("Cannot remove a protected graph relationship");
                }
                if (!output.connections.contains(edge)) {
                    output.connections.add(edge);
                }
            }
        }
        // Edges follow the same rule as connections, using their filter and move node IDs.
        for (Program.Edge edge : previous.edges) {
            if (ids.contains(edge.filter()) || ids.contains(edge.move())) {
                if (output.node(edge.filter()) == null || output.node(edge.move()) == null) {
                    throw new IllegalArgumentException("Cannot remove a protected graph relationship");
                }
                if (!output.edges.contains(edge)) {
                    output.edges.add(edge);
                }
            }
        }
        // Recreates the filtered view of previous with the protected IDs hidden; this is the
        // baseline against which submitted group geometry is compared.
        var visible = filter(previous, node -> !ids.contains(node.id));
        // Same private-group detection and ancestor propagation as filter, computed on the stored
        // graph.
        var privateGroups = new HashSet<String>();
        for (var group : previous.groups) {
            if (group.members.stream().anyMatch(ids::contains)) {
                privateGroups.add(group.id);
            }
        }
        boolean changed;
        do {
            changed = false;
            for (var group : previous.groups) {
                if (privateGroups.contains(group.id) && !group.parentId.isEmpty()) {
                    changed |= privateGroups.add(group.parentId);
                }
            }
        } while (changed);
        for (var old : previous.groups) {
            if (!privateGroups.contains(old.id)) continue;
            var fresh = output.groups.stream().filter(group -> group.id.equals(old.id)).findFirst().orElse(null);
            var shown = visible.groups.stream().filter(group -> group.id.equals(old.id)).findFirst().orElse(null);
            // Only groups present in both the submission and the rebuilt view are adjusted, by
            // applying the submitted change relative to the view to the stored geometry: old.x
            // 500, shown.x 300 and fresh.x 320 give 520, clamped to plus or minus 100000.
            if (fresh != null && shown != null) {
                fresh.x = Math.clamp(old.x + fresh.x - shown.x, -100000, 100000);
                fresh.y = Math.clamp(old.y + fresh.y - shown.y, -100000, 100000);
                // Width and height may grow by the submitted change but never end below the stored
                // size, then are clamped: old width 600, shown 220 and fresh 200 give max(600,
                // 580) = 600.
                fresh.width = Math.clamp(Math.max(old.width, old.width + fresh.width - shown.width), 80, 10000);
                fresh.height = Math.clamp(Math.max(old.height, old.height + fresh.height - shown.height), 60, 10000);
                // A local override left equal to the shown value reverts to the stored one; a
                // changed value is kept.
                if (Objects.equals(fresh.localX, shown.localX)) fresh.localX = old.localX;
                if (Objects.equals(fresh.localY, shown.localY)) fresh.localY = old.localY;
                if (Objects.equals(fresh.localWidth, shown.localWidth)) fresh.localWidth = old.localWidth;
                if (Objects.equals(fresh.localHeight, shown.localHeight)) fresh.localHeight = old.localHeight;
            }
        }
        // Restores protected membership: a group missing from the submission is recreated with
        // only its protected members and bindings; otherwise missing protected members are
        // appended and copies of the stored protected bindings are added.
        for (var old : previous.groups) {
            var protectedMembers = old.members.stream().filter(ids::contains).toList();
            if (protectedMembers.isEmpty()) continue;
            var fresh = output.groups.stream().filter(group -> group.id.equals(old.id)).findFirst().orElse(null);
            if (fresh == null) {
                // Recreate the missing group with only its protected members and bindings.
                fresh = Program.JSON.fromJson(Program.JSON.toJson(old), Program.Group.class);
                fresh.members.removeIf(id -> !ids.contains(id));
                fresh.bindings.removeIf(binding -> !ids.contains(binding.nodeId));
                output.groups.add(fresh);
                continue;
            }
            for (var id : protectedMembers) {
                if (!fresh.members.contains(id)) {
                    fresh.members.add(id);
                }
            }
            for (var binding : old.bindings) {
                if (ids.contains(binding.nodeId)) {
                    fresh.bindings.add(Program.JSON.fromJson(Program.JSON.toJson(binding), Program.Binding.class));
                }
            }
        }
        return output;
    }
}

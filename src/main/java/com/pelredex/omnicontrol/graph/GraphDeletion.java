/*
 * Deletes nodes or groups and keeps every reference consistent. nodes() first records
 * "deviceKey|typeId" suppressions for machine and device-local nodes, so that the next Device
 * Group refresh does not recreate them. It then removes the nodes, their links, memberships and
 * bindings, and resets node references to -1; unlike DeviceScopes.retire, it does not call
 * validate. group() either ungroups, moving child groups up to the parent, or deletes the members
 * through nodes(). Device Groups can only be deleted with their contents: the key is suppressed,
 * then DeviceScopes.retire removes the group.
 */
package com.pelredex.omnicontrol.graph;

import java.util.List;
import java.util.Set;

/** Deletion operations with explicit group membership semantics. */
public final class GraphDeletion {
    private GraphDeletion() {}

    public static void nodes(Program graph, Set<Integer> ids) {
        // Record deleted machine nodes so the next Device Group refresh does
        // not recreate them.
        for (Program.Node node : graph.nodes) {
            if (!ids.contains(node.id)) continue;
            // The owner key comes first, then localDevice; the resulting string is the one
            // DeviceScopes.protect accepts as a new suppression.
            String key = node.systemDeviceKey.isEmpty() ? node.localDevice : node.systemDeviceKey;
            // Nodes tied to no device record nothing.
            if (key.isEmpty() || node.typeId == null) continue;
            String intent = key + "|" + node.typeId;
            if (!graph.suppressedMachineNodes.contains(intent))
                graph.suppressedMachineNodes.add(intent);
        }
        // The removal order matches DeviceScopes.retire: nodes, connections, edges, then group
        // contents.
        graph.nodes.removeIf(node -> ids.contains(node.id));
        graph.connections.removeIf(connection -> ids.contains(connection.from()) || ids.contains(connection.to()));
        graph.edges.removeIf(edge -> ids.contains(edge.filter()) || ids.contains(edge.move()));
        for (Program.Group group : graph.groups) {
            group.members.removeIf(ids::contains);
            group.bindings.removeIf(binding -> ids.contains(binding.nodeId));
        }
        for (Program.Node node : graph.nodes) {
            if (ids.contains(node.sourceSideNode)) node.sourceSideNode = -1;
            if (ids.contains(node.routingNode)) node.routingNode = -1;
            for (Program.Destination destination : node.destinations) {
                if (ids.contains(destination.sideNode)) destination.sideNode = -1;
                if (ids.contains(destination.keepNode)) destination.keepNode = -1;
            }
        }
    }

    /** Ungroup moves child groups to the parent; deleting contents requires no nested groups. */
    public static void group(Program graph, Program.Group group, boolean contents) {
        // The group must be in the list by equals, or nothing is changed.
        if (!graph.groups.contains(group)) throw new IllegalArgumentException("Unknown Group");
        if (group.systemDevice) {
            // A Device Group cannot be ungrouped, only deleted with its contents.
            if (!contents) throw new IllegalArgumentException(
                    "Use Delete Group + Contents for a Device Group");
            // Record the deletion so reconciliation does not recreate the group.
            if (!graph.suppressedDeviceGroups.contains(group.deviceKey))
                graph.suppressedDeviceGroups.add(group.deviceKey);
            // The suppression is added before retire, so later reconcile passes skip this device.
            DeviceScopes.retire(graph, group.deviceKey); return; }
        List<Program.Group> childGroups = graph.groups.stream().filter(g -> g.parentId.equals(group.id)).toList();
        // Checked before any removal, so a rejected call leaves the graph unchanged.
        if (contents && !childGroups.isEmpty()) {
            throw new IllegalArgumentException("Ungroup nested machines before deleting contents");
        }
        if (contents) {
            // Passes a copy, because nodes() removes entries from group.members while checking
            // them.
            nodes(graph, Set.copyOf(group.members));
        }
        // Children move up one level and keep their own contents.
        for (Program.Group child : childGroups) child.parentId = group.parentId;
        graph.groups.remove(group);
    }
}

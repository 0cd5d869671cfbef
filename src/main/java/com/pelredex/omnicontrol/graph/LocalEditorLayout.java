/*
 * Converts a program between its canonical layout and a local editor view centred on one device's
 * system group. open copies the canonical program and, for nodes and groups that LocalGraphIndex
 * counts as local, uses stored local coordinates or else canonical coordinates minus the device
 * group's origin, then expands the device group and its ancestors. canonical reverses an edit: it
 * records the view positions of local items as local coordinates, restores canonical geometry from
 * the previous program, and places items that did not exist before near the device group. With a
 * null context both methods return a plain copy.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;
import com.pelredex.omnicontrol.security.PlayerAccessNodes;
import com.pelredex.omnicontrol.security.SecurityNodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Projects a local view from the canonical layout and maps an edited view back onto it. */
public final class LocalEditorLayout {
    private LocalEditorLayout() {}

    /**
     * Finds the system-device group whose device key matches, or null, in which case the callers
     * use origin 0,0.
     */
    private static Program.Group root(Program graph, String key) {
        return graph.groups.stream().filter(group -> group.systemDevice && group.deviceKey.equals(key)).findFirst().orElse(null);
    }

    public static Program open(Program canonical, LocalNodeContext.View context) {
        Program view = canonical.copy();
        if (context == null) return view;
        LocalGraphIndex index = new LocalGraphIndex(view, context);
        Program.Group root = root(canonical, context.key());
        // The device group's canonical position is the origin of local coordinates, so a node at
        // canonical (300, 140) under a group at (200, 100) opens at (100, 40) unless it has a
        // stored local position.
        int ox = root == null ? 0 : root.x; int oy = root == null ? 0 : root.y;
        for (Program.Node node : view.nodes) if (index.includes(node)) {
            node.x = node.localX == null ? node.x - ox : node.localX;
            node.y = node.localY == null ? node.y - oy : node.localY;
        }
        for (Program.Group group : view.groups) if (index.group(group)) {
            // System device groups are only expanded, never moved or resized, so they keep their
            // canonical geometry in the view.
            if (group.systemDevice) { group.collapsed = false; continue; }
            group.x = group.localX == null ? group.x - ox : group.localX;
            group.y = group.localY == null ? group.y - oy : group.localY;
            if (group.localWidth != null) group.width = group.localWidth;
            if (group.localHeight != null) group.height = group.localHeight;
        }
        // Expand the device group and every group above it.
        Program.Group cursor = root(view, context.key());
        // The walk ends when a parent id matches no group in the view.
        while (cursor != null) {
            cursor.collapsed = false;
            String parent = cursor.parentId;
            cursor = view.groups.stream().filter(candidate -> candidate.id.equals(parent)).findFirst().orElse(null);
        }
        return view;
    }

    /**
     * Membership is indexed from the edited view, so it reflects the user's latest connections and
     * groups, while the origin comes from the previous canonical program.
     */
    public static Program canonical(Program view, Program previous, LocalNodeContext.View context) {
        Program saved = view.copy();
        if (context == null) return saved;
        LocalGraphIndex index = new LocalGraphIndex(view, context);
        Program.Group root = root(previous, context.key());
        int ox = root == null ? 0 : root.x; int oy = root == null ? 0 : root.y;
        Set<Integer> placed = new HashSet<>();
        for (Program.Node node : saved.nodes) {
            Program.Node old = previous.node(node.id);
            // Local nodes keep the view position as their local coordinates before their canonical
            // coordinates are restored.
            if (index.includes(node)) { node.localX = node.x; node.localY = node.y; }
            // Existing nodes take back their previous canonical position, so moving them in the
            // local view does not move them in the canonical layout.
            if (old != null) { node.x = old.x; node.y = old.y; continue; }
            // A new node scans slots 200 apart, starting at (ox+20, oy+40), until it overlaps no
            // obstacle; obstacles are the previous positions of existing nodes and the final
            // positions of new nodes already placed.
            int x = ox + 20; int y = oy + 40; boolean occupied;
            do {
                occupied = false;
                for (Program.Node other : saved.nodes) {
                    // Security nodes and player access list nodes are not obstacles, so a new node
                    // may be placed on top of them.
                    if (other == node || SecurityNodes.isSecurity(other) || PlayerAccessNodes.isList(other)) continue;
                    Program.Node obstacle = previous.node(other.id);
                    if (obstacle == null && placed.contains(other.id)) obstacle = other;
                    // Nodes are treated as 180 wide, with a 20 unit margin below each; any overlap
                    // moves the candidate one slot right and restarts the scan.
                    if (obstacle == null || x >= obstacle.x + 180 || x + 180 <= obstacle.x || y >= obstacle.y + GroupLayout.nodeHeight(obstacle) + 20 || y + GroupLayout.nodeHeight(node) + 20 <= obstacle.y) continue;
                    occupied = true; x += 200;
                    // With ox 0 the slots are x 20, 220, 420, 620 and 820; the next step to 1020
                    // wraps back to 20, one row of 180 lower.
                    if (x > ox + 820) { x = ox + 20; y += 180; }
                    break;
                }
            } while (occupied && y < 99000);
            node.x = Math.clamp(x, -100000, 100000); node.y = Math.clamp(y, -100000, 100000); placed.add(node.id);
        }
        List<Program.Group> created = new ArrayList<>();
        for (Program.Group group : saved.groups) {
            Program.Group old = previous.groups.stream().filter(candidate -> candidate.id.equals(group.id)).findFirst().orElse(null);
            if (!group.systemDevice && index.group(group)) { group.localX = group.x; group.localY = group.y;
                group.localWidth = group.width; group.localHeight = group.height; }
            // New groups get a temporary position and are sized from their members only after
            // every node and group has been settled.
            if (old == null) { group.x = ox + 20; group.y = oy + 40; created.add(group); continue; }
            group.x = old.x; group.y = old.y; group.width = old.width; group.height = old.height;
            group.layoutManaged = old.layoutManaged; group.layoutSlot = old.layoutSlot;
            group.reserveWidth = old.reserveWidth; group.reserveHeight = old.reserveHeight;
            group.reserveX = old.reserveX; group.reserveY = old.reserveY;
            // Local non-device groups keep the collapse state from the view.
            if (!group.systemDevice && index.group(group)) continue;
            group.collapsed = old.collapsed;
        }
        // Bounds are computed from saved, whose node positions are canonical by this point.
        for (Program.Group group : created) {
            GroupLayout.Bounds bounds = GroupLayout.bounds(saved, group,
                    GroupLayout::nodeHeight);
            group.x = bounds.x(); group.y = bounds.y();
            group.width = bounds.width(); group.height = bounds.height();
        }
        return saved;
    }
}

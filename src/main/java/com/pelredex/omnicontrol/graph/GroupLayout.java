/*
 * Computes group frames on the node graph from the positions and heights of member nodes and
 * nested child groups, and writes them back into the groups. There are two strategies: bounds fits
 * a tight frame around the contents plus margins, while expandedBounds starts from the stored
 * frame and only grows it. Both recurse into child groups, found by matching parentId, and carry
 * the set of group ids on the current recursion path so that a parent loop ends instead of
 * recursing forever. fit and expand apply a strategy to all groups or to a filtered set and report
 * whether any frame changed.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** Calcul des cadres de groupes (avec groupes enfants) à partir des nœuds membres. */
public final class GroupLayout {
    /**
     * Fixed width assumed for every node when measuring extents; collapsed child groups are also
     * counted at this width with a height of 28.
     */
    private static final int NODE_WIDTH = 160;
    // Géométrie d'un nœud : en-tête 40 + 16 par rangée de pins.
    private static final int HEADER_HEIGHT = 40;
    private static final int PIN_ROW = 16;
    /**
     * Margins around contents are 20 on each side, 36 above and 20 below; MIN_WIDTH and MIN_HEIGHT
     * floor only the result of bounds.
     */
    private static final int MARGIN_X = 20;
    private static final int MARGIN_TOP = 36;
    private static final int MARGIN_BOTTOM = 20;
    private static final int MIN_WIDTH = 220;
    private static final int MIN_HEIGHT = 140;

    private GroupLayout() {}

    public record Bounds(int x, int y, int width, int height) {}

    /**
     * Height is the header plus one row per pin pair, using whichever side has more pins, with at
     * least one row. Nodes with a blank typeId count pins from NodeCatalog, others from
     * NodeWorksRegistry ports. Example: 3 inputs and 1 output give 40 + 3*16 = 88, and a node with
     * no pins gives 56.
     */
    public static int nodeHeight(Program.Node node) {
        long inputs;
        long outputs;
        if (node.typeId == null || node.typeId.isBlank()) {
            List<NodeCatalog.Pin> pins = NodeCatalog.pins(node);
            inputs = pins.stream().filter(pin -> pin.direction() == Program.PinDirection.IN).count();
            outputs = pins.size() - inputs;
        } else {
            List<PortDefinition> definitions = NodeWorksRegistry.ports(node);
            inputs = definitions.stream().filter(port -> port.direction() == Program.PinDirection.IN).count();
            outputs = definitions.size() - inputs;
        }
        return HEADER_HEIGHT + (int) Math.max(1, Math.max(inputs, outputs)) * PIN_ROW;
    }

    /**
     * The public entry starts with an empty path set; heightOf lets callers supply node heights,
     * for instance nodeHeight.
     */
    public static Bounds bounds(Program graph, Program.Group group, ToIntFunction<Program.Node> heightOf) {
        return bounds(graph, group, heightOf, new HashSet<>());
    }

    private static Bounds bounds(Program graph, Program.Group group, ToIntFunction<Program.Node> heightOf,
            Set<String> path) {
        // A group already on the current path means its parent chain loops back, so its stored
        // frame is returned and the recursion stops.
        if (!path.add(group.id)) {
            return new Bounds(group.x, group.y, group.width, group.height);
        }
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        // Member ids that no longer resolve to a node are skipped.
        for (int id : group.members) {
            var node = graph.node(id);
            if (node == null) {
                continue;
            }
            left = Math.min(left, node.x);
            top = Math.min(top, node.y);
            right = Math.max(right, node.x + NODE_WIDTH);
            bottom = Math.max(bottom, node.y + heightOf.applyAsInt(node));
        }
        for (Program.Group child : graph.groups) {
            if (!group.id.equals(child.parentId)) {
                continue;
            }
            Bounds inner = bounds(graph, child, heightOf, path);
            // A collapsed child only occupies a NODE_WIDTH by 28 box at its computed origin.
            Bounds b = child.collapsed ? new Bounds(inner.x, inner.y, NODE_WIDTH, 28) : inner;
            left = Math.min(left, b.x);
            top = Math.min(top, b.y);
            right = Math.max(right, b.x + b.width);
            bottom = Math.max(bottom, b.y + b.height);
        }
        // Removing the id after the children keeps the set limited to the current path, so only
        // real ancestors trigger the loop guard.
        path.remove(group.id);
        // A start value here means no member node and no child group was found, so the stored
        // frame is kept.
        if (left == Integer.MAX_VALUE) {
            return new Bounds(group.x, group.y, group.width, group.height);
        }
        // Height adds 56 (2*20+16), which equals the 36 top margin plus the 20 bottom margin.
        // Example: one node at (100,50) with height 72 gives x 80, y 14, width 160+40=200 raised
        // to 220, and height 72+56=128 raised to 140.
        return new Bounds(
                Math.clamp(left - MARGIN_X, -100000, 100000),
                Math.clamp(top - MARGIN_TOP, -100000, 100000),
                Math.clamp(right - left + MARGIN_X * 2, MIN_WIDTH, 10000),
                Math.clamp(bottom - top + MARGIN_BOTTOM * 2 + 16, MIN_HEIGHT, 10000));
    }

    public static Bounds expandedBounds(Program graph, Program.Group group, ToIntFunction<Program.Node> heightOf) {
        return expandedBounds(graph, group, heightOf, new HashSet<>());
    }

    /**
     * Unlike bounds, margins are added around each member and child, and a collapsed child
     * contributes its stored x and y rather than a recomputed origin. Example: frame (0,0,200,100)
     * and a node at (190,10) of height 56 give left 0, top -26, right 370, bottom 100, so the
     * result is (0,-26,370,126).
     */
    private static Bounds expandedBounds(Program graph, Program.Group group,
            ToIntFunction<Program.Node> heightOf, Set<String> path) {
        if (!path.add(group.id)) {
            return new Bounds(group.x, group.y, group.width, group.height);
        }
        // Part du cadre actuel, qui ne peut que s'agrandir.
        int left = group.x;
        int top = group.y;
        int right = group.x + group.width;
        int bottom = group.y + group.height;

        for (int id : group.members) {
            var node = graph.node(id);
            if (node == null) {
                continue;
            }
            left = Math.min(left, node.x - MARGIN_X);
            top = Math.min(top, node.y - MARGIN_TOP);
            right = Math.max(right, node.x + NODE_WIDTH + MARGIN_X);
            bottom = Math.max(bottom, node.y + heightOf.applyAsInt(node) + MARGIN_BOTTOM);
        }
        for (var child : graph.groups) {
            if (!group.id.equals(child.parentId)) {
                continue;
            }
            Bounds frame = child.collapsed
                    ? new Bounds(child.x, child.y, NODE_WIDTH, 28)
                    : expandedBounds(graph, child, heightOf, path);
            left = Math.min(left, frame.x - MARGIN_X);
            top = Math.min(top, frame.y - MARGIN_TOP);
            right = Math.max(right, frame.x + frame.width + MARGIN_X);
            bottom = Math.max(bottom, frame.y + frame.height + MARGIN_BOTTOM);
        }

        path.remove(group.id);
        // Only the 80 by 60 floors apply here, lower than the minimums used by bounds.
        return new Bounds(
                Math.clamp(left, -100000, 100000), Math.clamp(top, -100000, 100000),
                Math.clamp(right - left, 80, 10000), Math.clamp(bottom - top, 60, 10000));
    }

    /**
     * Recalcule les cadres des groupes ; retourne true si l'un d'eux a changé.
     * Avec {@code preserveAnchors}, les cadres ne font que s'agrandir.
     */
    public static boolean fit(Program graph, ToIntFunction<Program.Node> heightOf, boolean preserveAnchors) {
        // Anchor-preserving fits delegate to expand over all groups, so no frame shrinks.
        if (preserveAnchors) {
            return expand(graph, heightOf, group -> true);
        }
        boolean changed = false;
        for (Program.Group g : graph.groups) {
            Bounds b = bounds(graph, g, heightOf);
            int x = preserveAnchors ? Math.min(g.x, b.x) : b.x;
            int y = preserveAnchors ? Math.min(g.y, b.y) : b.y;
            // Width and height are measured from the right and bottom edges of b back to x and y,
            // with only the 80 by 60 floor.
            int w = Math.clamp(b.x + b.width - x, 80, 10000);
            int h = Math.clamp(b.y + b.height - y, 60, 10000);
            // A group is written and counted as changed only when one of its four values differs.
            if (g.x != x || g.y != y || g.width != w || g.height != h) {
                g.x = x; g.y = y; g.width = w; g.height = h;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Agrandit les cadres retenus pour contenir leurs membres, en commençant
     * par les descendants afin que l'expansion d'un enfant agrandisse le parent.
     */
    public static boolean expand(Program graph, ToIntFunction<Program.Node> heightOf,
            Predicate<Program.Group> include) {
        // Groups are sorted deepest first by ancestor count, so descendants are written before the
        // ancestors whose recursion starts from their frames; List.sort is stable, so groups of
        // equal depth keep their list order.
        List<Program.Group> ordered = new ArrayList<>(graph.groups);
        ordered.sort(Comparator.comparingInt((Program.Group g) -> depth(graph, g)).reversed());
        boolean changed = false;
        for (var group : ordered) {
            // Excluded groups are not written, but their frames still count when an included
            // ancestor recurses into them.
            if (!include.test(group)) {
                continue;
            }
            Bounds b = expandedBounds(graph, group, heightOf);
            if (group.x != b.x || group.y != b.y || group.width != b.width || group.height != b.height) {
                group.x = b.x;
                group.y = b.y;
                group.width = b.width;
                group.height = b.height;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Counts ancestors by following parentId until it hits an empty id, an unknown group or an id
     * already seen; a root group has depth 0.
     */
    private static int depth(Program graph, Program.Group group) {
        int result = 0;
        var seen = new java.util.HashSet<String>();
        String parent = group.parentId;
        while (!parent.isEmpty() && seen.add(parent)) {
            String id = parent;
            var found = graph.groups.stream().filter(candidate -> candidate.id.equals(id)).findFirst().orElse(null);
            if (found == null) break;
            result++;
            parent = found.parentId;
        }
        return result;
    }

    /** Marque un cadre et tous ses descendants comme disposés à la main. */
    public static void markManual(Program graph, Program.Group manual) {
        // Collects the group and all its descendants in repeated passes until a pass adds nothing,
        // which works in any order of graph.groups and ends because each id is added at most once.
        var affected = new java.util.HashSet<String>();
        affected.add(manual.id);
        boolean grew;
        do {
            grew = false;
            for (var group : graph.groups) {
                if (affected.contains(group.parentId)) {
                    grew |= affected.add(group.id);
                }
            }
        } while (grew);
        for (var group : graph.groups) {
            if (affected.contains(group.id)) {
                // Only the collected groups are switched off; other groups keep their flag.
                group.layoutManaged = false;
            }
        }
    }
}

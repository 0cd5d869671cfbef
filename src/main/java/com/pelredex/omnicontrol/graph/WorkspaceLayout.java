/*
 * Places system-device groups into columns of PER_COLUMN slots, each group with a reserve
 * rectangle that can extend past its own frame. Decisions read the graph returned by
 * SecurityService.exportGraph, while changes are written to the matching groups in the Program by
 * id. initialize gives slots to visible device groups that lack one. allocate additionally finds a
 * free position for a new group below its column peers. update grows frames and reserves to fit
 * content, then pushes later managed groups in a column down past an earlier overflowing reserve.
 * problemGroups reports top-level reserves that leave the bounds or overlap other content.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.security.SecurityService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Column/row slots for device groups with a persistent layout reserve. */
public final class WorkspaceLayout {
    /**
     * Column is layoutSlot / PER_COLUMN, so slot 7 is in column 1.
     */
    public static final int PER_COLUMN = 5, MIN_WIDTH = 640, MIN_HEIGHT = 400, GAP = 64;
    private WorkspaceLayout() {}
    /**
     * Rectangles closer than GAP count as overlapping: a right edge at 100 against a left edge at
     * 150 overlaps because 100 + 64 > 150.
     */
    private record Rect(int x, int y, int right, int bottom) { boolean overlaps(Rect b) { return x < b.right + GAP && right + GAP > b.x && y < b.bottom + GAP && bottom + GAP > b.y; } }

    /**
     * Rounds 7/4 of the size up, then applies the minimum and a 20,000 cap. Width 400 gives 700;
     * height 200 gives 350, raised to 400.
     */
    private static int reserve(int size, int minimum) { return Math.clamp(Math.max(minimum, (size * 7 + 3) / 4), minimum, 20_000); }
    private static Program.Group group(Program p, String id) { return p.groups.stream().filter(g -> g.id.equals(id)).findFirst().orElse(null); }
    private static Rect frame(Program.Group g) { return new Rect(g.x, g.y, g.x + g.width, g.y + g.height); }
    /**
     * The envelope is the union of the visible frame and the reserve.
     */
    private static Rect envelope(Program.Group g) { return new Rect(Math.min(g.x, g.reserveX), Math.min(g.y, g.reserveY), Math.max(g.x + g.width, g.reserveX + g.reserveWidth), Math.max(g.y + g.height, g.reserveY + g.reserveHeight)); }

    private static boolean inside(Program p, Program.Group child, String ancestor) {
        Set<String> seen = new HashSet<>();
        // Walks the parent chain; seen stops on a cycle. A group counts as inside itself.
        for (Program.Group cursor = child; cursor != null && seen.add(cursor.id); cursor = group(p, cursor.parentId)) {
            if (cursor.id.equals(ancestor)) return true;
        }
        return false;
    }

    /** Assigns slots and reserved frames to visible device groups that have none yet. */
    public static boolean initialize(Program p) {
        Program visible = SecurityService.exportGraph(p);
        boolean changed = false;
        // The next slot follows the highest slot across all groups, including hidden ones.
        int next = p.groups.stream().mapToInt(g -> g.layoutSlot).max().orElse(-1) + 1;
        for (Program.Group g : p.groups) {
            if (!g.systemDevice || g.layoutSlot >= 0) continue;
            Program.Group publicGroup = group(visible, g.id);
            if (publicGroup == null) continue; // Groups hidden from the exported graph are skipped.
            g.layoutSlot = next++;
            // Unmanaged groups are never moved by update's relocation pass.
            g.layoutManaged = false;
            g.reserveX = publicGroup.x; g.reserveY = publicGroup.y;
            g.reserveWidth = reserve(publicGroup.width, MIN_WIDTH); g.reserveHeight = reserve(publicGroup.height, MIN_HEIGHT);
            changed = true;
        }
        return changed;
    }

    /** Reserves a slot and a free frame for a newly created group. */
    public static void allocate(Program p, Program.Group created) {
        // Existing device groups get their slots first, so the new slot number is computed after
        // theirs.
        initialize(p);
        Program visible = SecurityService.exportGraph(p);
        created.layoutSlot = p.groups.stream().mapToInt(g -> g.layoutSlot).max().orElse(-1) + 1;
        created.layoutManaged = true;
        created.reserveWidth = reserve(created.width, MIN_WIDTH); created.reserveHeight = reserve(created.height, MIN_HEIGHT);
        int column = created.layoutSlot / PER_COLUMN;
        List<Program.Group> peers = visible.groups.stream().filter(g -> g.systemDevice && g.layoutSlot >= 0 && g.layoutSlot / PER_COLUMN == column).sorted(Comparator.comparingInt(g -> g.layoutSlot)).toList();
        // Without peers, the column starts at x = 40; with peers, it reuses the lowest-slot peer's
        // reserve x.
        int x = peers.isEmpty() ? 40 : peers.getFirst().reserveX;
        int y = 90;
        // The first group of a new column starts to the right of every earlier column's envelope,
        // plus GAP.
        if (peers.isEmpty() && column > 0) for (Program.Group g : visible.groups) if (g.systemDevice && g.layoutSlot >= 0 && g.layoutSlot / PER_COLUMN < column) x = Math.max(x, envelope(g).right + GAP);
        // The new group starts below the lowest peer envelope, plus GAP.
        for (Program.Group peer : peers) y = Math.max(y, envelope(peer).bottom + GAP);
        created.reserveX = x; created.x = x; created.reserveY = y; created.y = y;
        int clear = clearY(visible, created, y, Set.of());
        // clearY returns -1 when bounds or attempts run out; the message numbers columns from 1.
        if (clear < 0) throw new IllegalArgumentException("No free reserved machine workspace in column " + (column + 1));
        created.reserveY = clear; created.y = clear;
    }

    /**
     * Top-level groups become obstacles, except ignored groups and those in the moving group's
     * ancestor chain or nested in it. Slotted device groups count by envelope, other groups by
     * frame. Ungrouped nodes count as 180-wide boxes. Members of every group, ignored ones
     * included, are excluded from the node boxes.
     */
    private static List<Rect> obstacles(Program visible, Program.Group moving, Set<String> ignored) {
        List<Rect> result = new ArrayList<>(); Set<Integer> grouped = new HashSet<>();
        for (Program.Group g : visible.groups) {
            grouped.addAll(g.members);
            if (ignored.contains(g.id) || inside(visible, g, moving.id) || inside(visible, moving, g.id)) continue;
            if (g.parentId.isEmpty()) result.add(g.systemDevice && g.layoutSlot >= 0 ? envelope(g) : frame(g));
        }
        for (Program.Node n : visible.nodes) if (!grouped.contains(n.id)) result.add(new Rect(n.x, n.y, n.x + 180, n.y + GroupLayout.nodeHeight(n)));
        return result;
    }

    private static int clearY(Program visible, Program.Group moving, int start, Set<String> ignored) {
        List<Rect> obstacles = obstacles(visible, moving, ignored); Rect base = envelope(moving); int y = start;
        for (int attempt = 0; attempt < 512; attempt++) {
            int dy = y - moving.y;
            Rect candidate = new Rect(base.x, base.y + dy, base.right, base.bottom + dy);
            int next = y;
            if (candidate.right > 100_000 || candidate.bottom > 100_000) return -1;
            // Adding (moving.y - base.y) converts the envelope target back to a frame y. If the
            // reserve starts 20 above the frame and the obstacle bottom is 500, next is 584, which
            // puts the envelope top at 564 = 500 + GAP.
            for (Rect obstacle : obstacles) if (candidate.overlaps(obstacle)) next = Math.max(next, obstacle.bottom + GAP + (moving.y - base.y));
            // When no obstacle pushes further, the position is clear.
            if (next == y) return y;
            y = next;
        }
        return -1;
    }

    private static void translate(Program p, Program.Group root, int dy) {
        Set<Integer> nodes = new HashSet<>();
        // Root and every nested group move together, including device reserves and member nodes,
        // clamped to ±100,000.
        for (Program.Group g : p.groups) if (inside(p, g, root.id)) {
            g.y = Math.clamp(g.y + dy, -100_000, 100_000);
            if (g.systemDevice) g.reserveY = Math.clamp(g.reserveY + dy, -100_000, 100_000);
            nodes.addAll(g.members);
        }
        for (Program.Node n : p.nodes) if (nodes.contains(n.id)) n.y = Math.clamp(n.y + dy, -100_000, 100_000);
    }

    /** Returns whether the Program was modified. Automatic relocation never shrinks a reserve. */
    public static boolean update(Program p) {
        boolean changed = initialize(p);
        Program visible = SecurityService.exportGraph(p);
        // Stored frames are merged with the frames produced by GroupLayout.expand on the visible
        // copy.
        GroupLayout.expand(visible, GroupLayout::nodeHeight, g -> true);
        Map<Integer, Integer> overflow = new HashMap<>();
        for (Program.Group publicGroup : visible.groups) {
            Program.Group g = group(p, publicGroup.id); if (g == null) continue;
            // The frame becomes the union of both frames, clamped to 80..10,000 wide and
            // 60..10,000 high.
            int left = Math.min(g.x, publicGroup.x), top = Math.min(g.y, publicGroup.y);
            int width = Math.clamp(Math.max(g.x + g.width, publicGroup.x + publicGroup.width) - left, 80, 10_000);
            int height = Math.clamp(Math.max(g.y + g.height, publicGroup.y + publicGroup.height) - top, 60, 10_000);
            if (g.x != left || g.y != top || g.width != width || g.height != height) { g.x = left; g.y = top; g.width = width; g.height = height; changed = true; }
            if (!g.systemDevice || g.layoutSlot < 0) continue;
            // The needed reserve runs from the reserve origin to the fitted frame's right and
            // bottom edges, clamped to 0..20,000.
            int neededW = Math.clamp(publicGroup.x + publicGroup.width - g.reserveX, 0, 20_000), neededH = Math.clamp(publicGroup.y + publicGroup.height - g.reserveY, 0, 20_000);
            // overflow keeps the lowest overflowing slot per column; reserves only grow here.
            if (neededW > g.reserveWidth || neededH > g.reserveHeight) { overflow.merge(g.layoutSlot / PER_COLUMN, g.layoutSlot, Math::min); g.reserveWidth = Math.max(g.reserveWidth, neededW); g.reserveHeight = Math.max(g.reserveHeight, neededH); changed = true; }
            // Copying the grown reserves to the visible copy makes the later envelope checks use
            // them.
            publicGroup.reserveWidth = g.reserveWidth; publicGroup.reserveHeight = g.reserveHeight;
        }
        List<Program.Group> ordered = visible.groups.stream().filter(g -> g.systemDevice && g.layoutSlot >= 0).sorted(Comparator.comparingInt(g -> g.layoutSlot)).toList();
        for (Program.Group candidate : ordered) {
            // Only managed top-level groups slotted after the column's first overflow are
            // relocated.
            Integer first = overflow.get(candidate.layoutSlot / PER_COLUMN); if (first == null || candidate.layoutSlot <= first || !candidate.layoutManaged || !candidate.parentId.isEmpty()) continue;
            int next = candidate.y;
            for (Program.Group before : ordered) if (before.layoutSlot < candidate.layoutSlot && before.layoutSlot / PER_COLUMN == candidate.layoutSlot / PER_COLUMN && envelope(candidate).overlaps(envelope(before))) next = Math.max(next, envelope(before).bottom + GAP + (candidate.y - envelope(candidate).y));
            if (next == candidate.y) continue;
            Set<String> later = new HashSet<>();
            // Later managed peers are excluded as obstacles because they are relocated in their
            // own turn.
            for (Program.Group peer : ordered) if (peer.layoutManaged && peer.parentId.isEmpty() && peer.layoutSlot > candidate.layoutSlot && peer.layoutSlot / PER_COLUMN == candidate.layoutSlot / PER_COLUMN) later.add(peer.id);
            int y = clearY(visible, candidate, next, later); if (y < 0) continue;
            // Both graphs are shifted so later candidates see this group's new position.
            int dy = y - candidate.y; translate(p, group(p, candidate.id), dy); translate(visible, candidate, dy); changed = true;
        }
        // A second fit pass merges frames again after the moves.
        Program fitted = SecurityService.exportGraph(p); GroupLayout.expand(fitted, GroupLayout::nodeHeight, g -> true);
        for (Program.Group pub : fitted.groups) { Program.Group g = group(p, pub.id); int left = Math.min(g.x, pub.x), top = Math.min(g.y, pub.y), w = Math.clamp(Math.max(g.x + g.width, pub.x + pub.width) - left, 80, 10_000), h = Math.clamp(Math.max(g.y + g.height, pub.y + pub.height) - top, 60, 10_000); if (g.x != left || g.y != top || g.width != w || g.height != h) { g.x = left; g.y = top; g.width = w; g.height = h; changed = true; } }
        return changed;
    }

    /**
     * Messages come in the same order as problemGroups.
     */
    public static List<String> problems(Program graph) { return List.copyOf(problemGroups(graph).values()); }

    public static Map<String, String> problemGroups(Program graph) {
        Program visible = SecurityService.exportGraph(graph); Map<String, String> result = new LinkedHashMap<>();
        for (Program.Group g : visible.groups) {
            if (!g.systemDevice || g.layoutSlot < 0 || !g.parentId.isEmpty()) continue;
            // Out-of-bounds groups are reported without the overlap check; the first overlap found
            // is enough otherwise.
            Rect bounds = envelope(g); if (bounds.x < -100_000 || bounds.y < -100_000 || bounds.right > 100_000 || bounds.bottom > 100_000) { result.put(g.id, "Reserved workspace exceeds editor bounds; move this workspace manually"); continue; }
            for (Rect other : obstacles(visible, g, Set.of())) if (envelope(g).overlaps(other)) { result.put(g.id, "Reserved workspace overlaps other content; move the conflicting group manually"); break; }
        }
        return Collections.unmodifiableMap(result);
    }
}

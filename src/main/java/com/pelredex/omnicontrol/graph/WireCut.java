/*
 * Provides the geometry for a bulk wire cut and removes the chosen connections from a Program.
 * clip trims a segment to a rectangle, and intersects tests a cut stroke against a wire segment.
 * disconnect deletes connections and clears the MOVE-node fields and filter edges that mirror
 * them.
 */
package com.pelredex.omnicontrol.graph;

import java.util.Collection;
import java.util.Optional;

/** Bulk-cut geometry and graph edge deletion. */
public final class WireCut {
    public record Segment(double ax, double ay, double bx, double by) {}

    /** Liang-Barsky clipping of a segment against a rectangle. */
    public static Optional<Segment> clip(Segment s, double left, double top, double right, double bottom) {
        // Entry and exit parameters along the segment, starting at the full span 0 to 1.
        double[] t = {0, 1};
        double vx = s.bx - s.ax, vy = s.by - s.ay;
        // Checks the left, right, top and bottom edges in turn. p is the direction component
        // signed toward the outside, and q is the distance from the start to that edge. For
        // example, (0,0)-(10,0) clipped to left 2 and right 8 gives t = 0.2..0.8, which is
        // (2,0)-(8,0).
        if (!boundary(-vx, s.ax - left, t) || !boundary(vx, right - s.ax, t)
                || !boundary(-vy, s.ay - top, t) || !boundary(vy, bottom - s.ay, t)) return Optional.empty();
        return Optional.of(new Segment(s.ax + vx * t[0], s.ay + vy * t[0], s.ax + vx * t[1], s.ay + vy * t[1]));
    }

    private static boolean boundary(double p, double q, double[] t) {
        // A segment parallel to this edge lies either wholly inside it (q >= 0) or wholly outside
        // it.
        if (p == 0) return q >= 0;
        double r = q / p;
        if (p < 0) {
            // Here the segment enters through this edge; entering after the current exit leaves
            // nothing visible.
            if (r > t[1]) return false;
            t[0] = Math.max(t[0], r);
        } else {
            // Here the segment leaves through this edge; leaving before the current entry leaves
            // nothing visible.
            if (r < t[0]) return false;
            t[1] = Math.min(t[1], r);
        }
        return true;
    }

    public static void disconnect(Program graph, Collection<Program.Connection> links) {
        for (Program.Connection c : links) {
            graph.connections.remove(c);
            // Only MOVE targets keep side, routing, keep and filter references that need clearing.
            Program.Node n = graph.node(c.to()); if (n == null || n.kind != Program.Kind.MOVE) continue;
            if (c.input().equals("filter")) graph.edges.removeIf(e -> e.move() == c.to() && e.filter() == c.from());
            // Each reference is reset to -1 only if it still names the cut source, so a reference
            // since pointed at another node survives.
            if (c.input().equals("source_side") && n.sourceSideNode == c.from()) n.sourceSideNode = -1;
            if (c.input().equals("routing") && n.routingNode == c.from()) n.routingNode = -1;
            for (Program.Destination d : n.destinations) {
                if (c.input().equals("dest_" + d.id + "_side") && d.sideNode == c.from()) d.sideNode = -1;
                if (c.input().equals("dest_" + d.id + "_keep") && d.keepNode == c.from()) d.keepNode = -1;
            }
        }
    }

    private WireCut() {}

    /** Segments cross, or an endpoint lies within tolerance of the other segment. */
    public static boolean intersects(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, double tolerance) {
        // A cut stroke shorter than 3 units never counts as an intersection.
        if (Math.hypot(bx - ax, by - ay) < 3.0) return false;
        // a and b give the sides of C and D relative to line AB; c and d give the sides of A and B
        // relative to line CD.
        double a = cross(ax, ay, bx, by, cx, cy), b = cross(ax, ay, bx, by, dx, dy), c = cross(cx, cy, dx, dy, ax, ay), d = cross(cx, cy, dx, dy, bx, by);
        // Strictly opposite signs on both lines mean a proper crossing; touching or collinear
        // cases fall through to the distance test.
        if (((a > 0 && b < 0) || (a < 0 && b > 0)) && ((c > 0 && d < 0) || (c < 0 && d > 0))) return true;
        return Math.min(Math.min(distance(ax, ay, cx, cy, dx, dy), distance(bx, by, cx, cy, dx, dy)), Math.min(distance(cx, cy, ax, ay, bx, by), distance(dx, dy, ax, ay, bx, by))) <= tolerance;
    }

    private static double cross(double ax, double ay, double bx, double by, double x, double y) { return (bx - ax) * (y - ay) - (by - ay) * (x - ax); }

    private static double distance(double x, double y, double ax, double ay, double bx, double by) {
        double vx = bx - ax, vy = by - ay, length = vx * vx + vy * vy;
        // The projection is clamped to 0..1 so the distance is measured to the segment, not the
        // infinite line. A zero-length segment uses its start point. For example, point (5,3)
        // against (0,0)-(10,0) gives t = 0.5 and distance 3.
        double t = length == 0 ? 0 : Math.clamp(((x - ax) * vx + (y - ay) * vy) / length, 0, 1);
        return Math.hypot(x - ax - t * vx, y - ay - t * vy);
    }
}

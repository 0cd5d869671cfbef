/*
 * Finds which parts of a box's six faces are not covered by neighbouring boxes and returns them as
 * rectangles in each face's own 0..1 coordinates. It also clips vertex polygons to such a
 * rectangle. exposed carves each face by subtracting every touching box's footprint through
 * subtract. clip then trims a polygon to one returned Rect, one edge at a time.
 */
package com.pelredex.omnicontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class CableCoverGeometry {
    /**
     * Tolerance for touching planes and for discarding slivers.
     */
    private static final double EPS = 1e-7;

    /**
     * A rectangle in a face's two in-plane axes, u0..u1 by v0..v1.
     */
    public record Rect(double u0, double v0, double u1, double v1) {
        public double area() {
            return (u1 - u0) * (v1 - v0);
        }
    }

    public record Patch(Direction face, Rect rect) {
    }

    private CableCoverGeometry() {
    }

    /**
     * The index used by min and max: X is 0, Y is 1, Z is 2.
     */
    public static int axis(Direction face) {
        return switch (face.getAxis()) {
            case X -> 0;
            case Y -> 1;
            case Z -> 2;
        };
    }

    public static double min(AABB b, int a) {
        return a == 0 ? b.minX : a == 1 ? b.minY : b.minZ;
    }

    public static double max(AABB b, int a) {
        return a == 0 ? b.maxX : a == 1 ? b.maxY : b.maxZ;
    }

    // Вычитает перекрытие из прямоугольника: сначала боковые полосы во всю высоту,
    // затем нижний и верхний остатки центральной полосы; без перекрытия возвращает исходный.
    public static List<Rect> subtract(Rect r, Rect cover) {
        // Example: r = (0,0,1,1) and cover = (0.25,0.25,0.5,2) overlap at u 0.25..0.5, v 0.25..1.
        // This gives strips (0,0,0.25,1) and (0.5,0,1,1) and bottom (0.25,0,0.5,0.25). The top has
        // zero height and is dropped. The pieces never overlap.
        double u0 = Math.max(r.u0, cover.u0);
        double v0 = Math.max(r.v0, cover.v0);
        double u1 = Math.min(r.u1, cover.u1);
        double v1 = Math.min(r.v1, cover.v1);
        if (u1 - u0 <= EPS || v1 - v0 <= EPS) {
            return List.of(r);
        }

        var result = new ArrayList<Rect>(4);
        add(result, r.u0, r.v0, u0, r.v1);
        add(result, u1, r.v0, r.u1, r.v1);
        add(result, u0, r.v0, u1, v0);
        add(result, u0, v1, u1, r.v1);
        return result;
    }

    private static void add(List<Rect> list, double u0, double v0, double u1, double v1) {
        if (u1 - u0 > EPS && v1 - v0 > EPS) {
            list.add(new Rect(u0, v0, u1, v1));
        }
    }

    /**
     * For each face, u and v are the next two axes in cyclic order, so an X face uses Y and Z. A
     * neighbour occludes a positive face when it starts at or behind the plane and reaches past
     * it, so boxes lying only inside this one do not count. Fragments are rescaled to the box: u
     * 0.75..1 on a box spanning 0.5..1 becomes 0.5..1.
     */
    public static List<Patch> exposed(AABB box, Collection<AABB> occupied) {
        var result = new ArrayList<Patch>();
        for (Direction face : Direction.values()) {
            int axis = axis(face);
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
            double plane = positive ? max(box, axis) : min(box, axis);

            List<Rect> fragments = List.of(new Rect(
                    min(box, u), min(box, v), max(box, u), max(box, v)));
            for (AABB other : occupied) {
                boolean touches = positive
                        ? min(other, axis) <= plane + EPS && max(other, axis) > plane + EPS
                        : max(other, axis) >= plane - EPS && min(other, axis) < plane - EPS;
                if (!touches) {
                    continue;
                }
                Rect occlusion = new Rect(min(other, u), min(other, v), max(other, u), max(other, v));
                fragments = fragments.stream()
                        .flatMap(part -> subtract(part, occlusion).stream())
                        .toList();
                // The face is fully covered, so no further box can change the result.
                if (fragments.isEmpty()) {
                    break;
                }
            }

            for (Rect r : fragments) {
                result.add(new Patch(face, new Rect(
                        (r.u0 - min(box, u)) / (max(box, u) - min(box, u)),
                        (r.v0 - min(box, v)) / (max(box, v) - min(box, v)),
                        (r.u1 - min(box, u)) / (max(box, u) - min(box, u)),
                        (r.v1 - min(box, v)) / (max(box, v) - min(box, v)))));
            }
        }
        return List.copyOf(result);
    }

    /**
     * u and v index into each float[] vertex. The four half-planes are u ≥ u0, u ≤ u1, v ≥ v0 and
     * v ≤ v1, applied in that order.
     */
    public static List<float[]> clip(List<float[]> polygon, int u, int v, Rect r) {
        List<float[]> p = clipPlane(polygon, u, r.u0, true);
        p = clipPlane(p, u, r.u1, false);
        p = clipPlane(p, v, r.v0, true);
        return clipPlane(p, v, r.v1, false);
    }

    /**
     * Runs one Sutherland–Hodgman pass, starting with the edge from the last vertex to the first.
     * Where an edge crosses the line, every vertex component is interpolated into a new point;
     * inside vertices are kept.
     */
    private static List<float[]> clipPlane(List<float[]> polygon, int axis, double edge, boolean above) {
        if (polygon.isEmpty()) {
            return polygon;
        }
        ArrayList<float[]> result = new ArrayList<>();
        float[] previous = polygon.getLast();
        boolean wasInside = above ? previous[axis] >= edge - EPS : previous[axis] <= edge + EPS;
        for (float[] current : polygon) {
            boolean inside = above ? current[axis] >= edge - EPS : current[axis] <= edge + EPS;
            if (inside != wasInside) {
                // Example: previous at 0, current at 1 and edge 0.25 give t = 0.25.
                double t = (edge - previous[axis]) / (current[axis] - previous[axis]);
                float[] intersection = new float[current.length];
                for (int i = 0; i < intersection.length; i++) {
                    intersection[i] = (float) (previous[i] + t * (current[i] - previous[i]));
                }
                // Snaps the clipped coordinate exactly onto the edge so that float rounding cannot
                // leave it just outside.
                intersection[axis] = (float) edge;
                result.add(intersection);
            }
            if (inside) {
                result.add(current);
            }
            previous = current;
            wasInside = inside;
        }
        return result;
    }
}

/*
 * Maps graph units to screen pixels as origin + pan + graph × zoom / 100, where zoom is a
 * percentage (40 to 200), and graph() inverts this up to rounding. Example: screen(50, 10, 5, 150)
 * = 90 and graph(90, 10, 5, 150) = 50. The hit tests work on screen values.
 */
package com.pelredex.omnicontrol.graph;

/** Pure workspace geometry for converting between screen and graph coordinates. */
public final class GraphCoordinates {
    public static final int MIN_ZOOM = 40;
    public static final int MAX_ZOOM = 200;

    private GraphCoordinates() {}

    public static int screen(int graph, int origin, int pan, int zoom) {
        return origin + pan + (int) Math.round(graph * zoom / 100.0);
    }

    public static int graph(double screen, int origin, int pan, int zoom) {
        return (int) Math.round((screen - origin - pan) * 100.0 / zoom);
    }

    public static int size(int graph, int zoom) {
        return (int) Math.round(graph * zoom / 100.0);
    }

    public static int anchoredPan(double mouse, int origin, int oldPan,
                                  int oldZoom, int newZoom) {
        double point = (mouse - origin - oldPan) * 100.0 / oldZoom;
        return (int) Math.round(mouse - origin - point * newZoom / 100.0);
    }

    public static boolean pinHit(double mouseX, double mouseY, int pinX, int pinY) {
        // Default hit radius of 7 pixels.
        return pinHit(mouseX, mouseY, pinX, pinY, 7);
    }

    public static boolean pinHit(double mouseX, double mouseY, int pinX, int pinY, int radius) {
        // Tests a square box, not a circle.
        return Math.abs(mouseX - pinX) <= radius && Math.abs(mouseY - pinY) <= radius;
    }

    public static boolean nodeHit(double mouseX, double mouseY, int x, int y,
                                  int width, int height, int margin) {
        return mouseX >= x - margin && mouseX <= x + width + margin
                && mouseY >= y && mouseY <= y + height;
    }
}

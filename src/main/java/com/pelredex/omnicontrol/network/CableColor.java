/*
 * Eight cable colours, each holding an opaque ARGB value, with CYAN as the default.
 */
package com.pelredex.omnicontrol.network;

public enum CableColor {
    RED(0xFFE54E4E), ORANGE(0xFFED923B), YELLOW(0xFFF0D65E), GREEN(0xFF55C76B),
    CYAN(0xFF55D9DC), BLUE(0xFF5985EC), PURPLE(0xFFB274E8), WHITE(0xFFE9EDF4);
    public static final CableColor DEFAULT = CYAN;
    public final int rgb;
    CableColor(int rgb) { this.rgb = rgb; }
}

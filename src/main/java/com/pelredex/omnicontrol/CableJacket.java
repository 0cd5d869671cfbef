/*
 * Ten jacket colours, each with a packed 0xRRGGBB value. GRAY connects to every colour; any other
 * colour connects only to itself.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.network.CableColor;

import java.util.Locale;

/**
 * Abstract cable jacket identity.
 */
public enum CableJacket {
    BLACK(0x151719),
    RED(0x9D2828),
    ORANGE(0xC96819),
    YELLOW(0xC3A22E),
    GREEN(0x3E782F),
    CYAN(0x227B86),
    BLUE(0x304C99),
    PURPLE(0x753B98),
    WHITE(0xC8CBD0),
    GRAY(0x60666C);

    public final int rgb;
    CableJacket(int rgb) { this.rgb = rgb; }

    public boolean connects(CableJacket other) {
        return this == other || this == GRAY || other == GRAY;
    }

    /**
     * Maps by constant name, so a CableColor name missing here makes valueOf throw
     * IllegalArgumentException.
     */
    public static CableJacket from(CableColor color) { return valueOf(color.name()); }
    public String id() { return name().toLowerCase(Locale.ROOT); }
}

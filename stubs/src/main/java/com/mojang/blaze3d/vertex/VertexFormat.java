// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat (host type): only what OmniControl calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elements;

    public VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    public enum Mode {
        LINES,
        QUADS
    }
}

// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat (host type): only what OmniControl calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    /**
     * These formats carry element names only, with no byte sizes or offsets as Minecraft's formats
     * have.
     */
    public static final VertexFormat BLOCK = new VertexFormat(List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat(List.of("Position", "Color", "UV2"));
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(List.of("Position", "Color", "Normal"));
}

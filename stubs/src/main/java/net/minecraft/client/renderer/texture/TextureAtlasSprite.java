// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite (host type): only what OmniControl calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A named rectangle of the block atlas: u0..u1, v0..v1. */
public class TextureAtlasSprite {
    private final ResourceLocation name;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** u and v are fractions 0..1 of the sprite. */
    public float getU(float u) {
        return u0 + (u1 - u0) * u;
    }

    public float getV(float v) {
        return v0 + (v1 - v0) * v;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name='" + name + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}

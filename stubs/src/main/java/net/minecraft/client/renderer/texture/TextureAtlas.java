// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas (host type): only what OmniControl calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
}
